/*
 * Drives the main screen's side drawer against a local backend. setUp starts the backend and a
 * device, logs the mother in, adds one kid and only then starts the main screen. tearDown stops
 * that screen before the backend. The tests check that the drawer header shows the logged-in
 * number, that each menu item opens its own screen, and that logout waits for a confirmation
 * before closing the app.
 */
package com.zendara.beacon.activity;

import static com.zendara.beacon.activity.ManagementScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * The mother's phone number serves as her login and is also the text the drawer header must
     * show.
     */
    static final String MOTHER = "+8613800001051";

    MainActivity main;

    @Before
    public void setUp() {
        Backend.start();
        AppDriver.startDevice();
        Backend.login(AppDriver.app(), MOTHER);
        addKid("Mia", "mother", "AA:BB:CC:DD:EE:01");
        // The main screen starts after the kid already exists on the backend.
        main = start(MOTHER, 1);
    }

    @After
    public void tearDown() {
        stop(main);
        Backend.stop();
    }

    @Test
    public void eachItemOpensItsScreen() {
        main.findViewById(R.id.left_menu).performClick();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer opens by animation. Stepping it inside the polled condition is what lets
        // isDrawerOpen turn true.
        Backend.waitFor(() -> {
            drawer.computeScroll(); // what each frame the screen draws does
            return drawer.isDrawerOpen(Gravity.LEFT);
        });
        // The header's personal name is the logged-in phone number.
        assertEquals(MOTHER, ((TextView) main.findViewById(R.id.menu_personal_name)).getText().toString());

        // Each row pairs a menu item id with the screen class it must open, so one loop checks all
        // six items.
        Object[][] items = {
                { R.id.menu_personal, PersonalDetailActivity.class },
                { R.id.menu_kid_management, MyKidManagementActivity.class },
                { R.id.menu_device_management, MyDeviceManagementActivity.class },
                { R.id.menu_dev_detector, DeviceDetectorActivity.class },
                { R.id.menu_more_setting, MoreSettingActivity.class },
                { R.id.menu_about_us, AboutUSActivity.class } };
        for (Object[] item : items) {
            // The casts undo the Object[] typing of the table. Each screen the helper returns must
            // still be running.
            @SuppressWarnings("unchecked")
            Activity screen = openFromDrawer(main, (Integer) item[0], (Class<? extends Activity>) item[1]);
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void logoutAsksBeforeClosingTheApp() {
        main.findViewById(R.id.menu_logout).performClick();
        // Posted work on the main looper runs first, so the dialog exists before the latest one is
        // fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.exit), org.robolectric.Shadows.shadowOf(ask).getMessage().toString());

        // The negative button only dismisses the question; the main screen keeps running.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(main.isFinishing());

        main.findViewById(R.id.menu_logout).performClick();
        // A second logout click brings the question back, and this time it is confirmed through
        // the helper shared with the settings test.
        SettingsTest.closesTheApp(() -> confirm());
        assertTrue(main.isFinishing());
        // Closing the app also clears the static reference to the main screen.
        assertEquals(null, MainActivity.mainActivity);
    }
}
