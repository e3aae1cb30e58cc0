/*
 * Checks the service that reminds the user when the app has stayed in the background too long. It
 * reaches the service that the main screen bound, fakes the app's process state through the
 * ActivityManager shadow, and calls checkAppStatus directly as one poll per call, with no timer.
 * It then reads notification id 0 to see whether a reminder was posted. A further test counts live
 * threads with AppStatusService in their stack, to show that repeated starts and binding keep only
 * one polling thread and that destroying the service ends it.
 */
package com.zendara.beacon.service.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppStatusServiceTest {

    private MainActivity main;
    /**
     * The instance bound by the main screen, read from its private field, so polls act on the same
     * state the app uses.
     */
    private AppStatusService service;

    @Before
    public void setUp() {
        Backend.start();
        main = AppDriver.startLoggedIn("+8613800001051");
        // the main screen bound the service and started its 10-minute polls
        service = ReflectionHelpers.getField(main, "mBindService");
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void twoHoursInTheBackgroundBringAReminder() {
        inForeground(false);
        // Eleven background polls give no reminder, and the twelfth is the first to post one.
        poll(11);
        assertNull(reminder());
        poll(1);
        assertEquals(main.getString(R.string.app_backgroud_title),
                reminder().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(main.getString(R.string.app_backgroud_tip),
                reminder().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // then every further 20 minutes
        notifications().cancelAll();
        poll(1);
        assertNull(reminder());
        poll(1);
        assertEquals(main.getString(R.string.app_backgroud_title),
                reminder().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theAppInFrontStartsTheCountAgain() {
        inForeground(false);
        poll(11);
        // One poll in the foreground resets the count, so another eleven background polls are
        // needed before the twelfth reminds again.
        inForeground(true);
        poll(1);
        inForeground(false);
        poll(11);
        assertNull(reminder());
        poll(1);
        assertEquals(main.getString(R.string.app_backgroud_title),
                reminder().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void repeatedStartsKeepOnePollingThreadWhichEndsWithTheService() {
        long before = pollingThreads();
        ServiceController<AppStatusService> started = Robolectric.buildService(AppStatusService.class)
                .create().startCommand(0, 1);
        // The count is taken relative to threads already running, such as the one from the main
        // screen's bound service.
        Backend.waitFor(() -> pollingThreads() == before + 1);
        started.startCommand(0, 2);
        // A second start and a direct loop call must not add a thread, which the wait after
        // destroy shows by the count falling back to the earlier value.
        started.get().runLoog(); // a screen binds it too
        started.destroy();
        Backend.waitFor(() -> pollingThreads() == before);
    }

    private static long pollingThreads() {
        // A thread counts if any frame belongs to AppStatusService or to one of its nested
        // classes, whose names share that prefix.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(AppStatusService.class.getName()))).count();
    }

    private void poll(int times) {
        for (int i = 0; i < times; i++) {
            // Each call is one poll, as the service's own timer would make it.
            service.checkAppStatus();
        }
    }

    private void inForeground(boolean front) {
        // The process list holds only the app's own process, so the service sees exactly the state
        // set here.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = main.getPackageName();
        // Foreground importance means the app is in front, and cached means it is in the
        // background.
        info.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    private NotificationManager notifications() {
        return (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification reminder() {
        // The reminder is read by id 0, and after cancelAll this gives null until a new one is
        // posted.
        return shadowOf(notifications()).getNotification(0);
    }
}
