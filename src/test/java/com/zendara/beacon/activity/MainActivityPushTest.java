/*
 * Feeds push messages to the app and checks how the main screen and the kid object it holds react
 * while the screen runs, and which notifications appear when it does not. setUp signs up the aunt
 * and the mother, adds Mia with her tag and makes the aunt a keeper, so every push names a known
 * kid and keeper. startMain then opens the mother's main screen and returns the monitored kid, the
 * same object the pushes change. tearDown cleans app data only when a main screen was started with
 * its mBleManger field set, then stops the backend.
 */
package com.zendara.beacon.activity;

import static com.zendara.beacon.activity.MainActivityTest.AUNT;
import static com.zendara.beacon.activity.MainActivityTest.MIA_TAG;
import static com.zendara.beacon.activity.MainActivityTest.MOTHER;
import static com.zendara.beacon.activity.MainActivityTest.actAs;
import static com.zendara.beacon.activity.MainActivityTest.addKeeper;
import static com.zendara.beacon.activity.MainActivityTest.addKid;
import static com.zendara.beacon.activity.MainActivityTest.circle;
import static com.zendara.beacon.activity.MainActivityTest.nextStarted;
import static com.zendara.beacon.activity.MainActivityTest.push;
import static com.zendara.beacon.activity.MainActivityTest.signUp;
import static com.zendara.beacon.activity.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaKidMode;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Pushes reaching the main screen while it runs, and notifications while it does not. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPushTest {

    /**
     * Set only by startMain; it stays null in tests that never open the main screen.
     */
    private MainActivity main;
    /**
     * Server ids of the kid, the mother and the aunt, used in the push payloads.
     */
    private int mia;
    private int mother;
    private int aunt;

    @Before
    public void setUp() {
        Backend.start();
        AppDriver.startDevice();
        MainActivityTest.openGates();
        aunt = signUp(AUNT);
        mother = signUp(MOTHER);
        mia = addKid("Mia", "mother", MIA_TAG);
        addKeeper(mia, AUNT, "aunt", false);
    }

    @After
    public void tearDown() {
        // Skips cleanup when no main screen was opened or its mBleManger field is still null.
        if (main != null && org.robolectric.util.ReflectionHelpers.getField(main, "mBleManger") != null) {
            main.cleanAppData();
        }
        Backend.stop();
    }

    private IdaKidInfo startMain() {
        main = AppDriver.startLoggedIn(MOTHER);
        // Waits until the map view of the main screen's circle holds the one kid.
        Backend.waitFor(() -> circle(main).getKidFromMapView().size() == 1);
        // Returns the monitored kid object itself, so later checks see what the pushes change on
        // it.
        return main.getKidOfMonitored().get(0);
    }

    @Test
    public void anSOSPushPutsTheKidInSOSAndItsClosingTakesItOut() {
        IdaKidInfo kid = startMain();

        // An sos push with id 7 that names the aunt as the one who lost the kid at the park.
        push("sos", "{\"id\":7,\"kid_id\":" + mia + ",\"lost_latitude\":22.5,\"lost_longitude\":114.1,"
                + "\"lost_location\":\"park\",\"url\":\"http://sos.example/7\",\"lost_user_id\":" + aunt + "}");
        // The mode and SOS info change before push returns, but the views update later, hence the
        // waits.
        assertEquals(IdaKidMode.SOS, kid.getMode());
        assertEquals("park", kid.getSosInfo().getLocationDetail());
        Backend.waitFor(() -> main.findViewById(R.id.sos_status).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.switchView).getVisibility());
        // The SOS id is saved in the offline preferences under m_sos_id0.
        assertEquals(7, offline().getInt("m_sos_id0", -1));

        // close_sos needs only the kid id.
        push("close_sos", "{\"kid_id\":" + mia + "}");
        assertNull(kid.getSosInfo());
        Backend.waitFor(() -> main.findViewById(R.id.sos_status).getVisibility() == View.GONE);
        assertEquals(main.getString(R.string.no_watcher), text(main, R.id.textView2));
        // The saved SOS flag m_sos0 is cleared.
        assertFalse(offline().getBoolean("m_sos0", false));
    }

    @Test
    public void aWatchersPushShowsWhoSeesTheKid() {
        IdaKidInfo kid = startMain();

        // The user payload maps the kid id to the keeper id, and that to the keeper's sighting.
        push("user", "{\"" + mia + "\":{\"" + aunt + "\":{\"distance\":3.5,\"latitude\":22.5,\"longitude\":114.1,"
                + "\"location\":\"park\"}}}");
        // A sighting by another keeper puts the kid in remote mode, with that distance and place.
        assertEquals(IdaKidMode.REMOTE, kid.getMode());
        assertEquals(3.5, kid.getNearestDistance(), 1e-9);
        assertEquals("park", kid.getLocationDetail());
        // The status line joins the prefix, the aunt's relation, the postfix and, for a distance
        // of 3.5, the safe label in brackets.
        Backend.waitFor(() -> (main.getString(R.string.with_watcher_pre) + "aunt" + main.getString(R.string.with_watcher_postfix)
                + "(" + main.getString(R.string.safe) + ")").equals(text(main, R.id.textView2)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageKeeper1).getVisibility());
    }

    @Test
    public void anAlertPushFromAnotherKeeperOpensTheAlarmWithTheWayToThatKeeper() {
        startMain();

        // An alert raised by the aunt for the kids listed in the array.
        push("alert", "{\"timestamp\":\"2026-12-13 02:00:00\",\"kids\":[" + mia + "],\"alertby\":" + aunt
                + ",\"kid_name\":\"Mia\"}");
        // nextStarted finds the popup the main screen started; the popup is then built from that
        // intent.
        Intent alarm = nextStarted(main, PopupDangerousDialog.class);
        assertNotNull(alarm);
        ActivityController<PopupDangerousDialog> shown = Robolectric.buildActivity(PopupDangerousDialog.class, alarm).setup();
        PopupDangerousDialog popup = shown.get();
        assertEquals("Mia", text(popup, R.id.sos_text));
        // Opened from an alert, the popup shows the detail control and hides the SOS one.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.sos_detail).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.sos).getVisibility());

        // turned with the phone, the alarm beeps on from the new popup alone
        shown.recreate();
        // The handler and runnable are read from the first popup by reflection; after recreate,
        // that popup must have no beep pending.
        Handler beeper = ReflectionHelpers.getField(popup, "handler");
        assertFalse(beeper.hasCallbacks(ReflectionHelpers.getField(popup, "alertRunnable")));
        shown.get().finish();
    }

    @Test
    public void aSightingPushOfAKidInSOSOffersToGoAndSee() {
        startMain();
        // Puts the kid in SOS first, the state this sighting is about.
        push("sos", "{\"id\":7,\"kid_id\":" + mia + ",\"lost_location\":\"park\",\"url\":\"http://sos.example/7\"}");

        push("sos_found", "{\"id\":7,\"kid_id\":" + mia + ",\"kid_name\":\"Mia\",\"source\":\"app\","
                + "\"found_latitude\":22.6,\"found_longitude\":114.2,\"found_location\":\"mall\"}");
        // The sighting shows a dialog whose message joins the kid name, the found tip, a comma and
        // line break, and the go-and-see question.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mia" + main.getString(R.string.sos_found_kid_tip) + ",\n" + main.getString(R.string.go_to_see) + "?",
                shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted before checking for the SOS screen.
        ShadowLooper.idleMainLooper();
        assertNotNull(nextStarted(main, ViewKidStatusOfSOSActivity.class));
    }

    @Test
    public void aLogoutPushEndsTheSessionAndLeadsToTheLoginScreen() {
        startMain();

        // A logout push carries no payload.
        push("logout", null);
        // The in-memory and stored user ids both become -1.
        assertEquals(-1, NetServiceHelper.userId.intValue());
        assertEquals(-1, AppDriver.app().getSharedPreferences(ConstantTable.SPNAME_LOGIN_INFO, Context.MODE_PRIVATE).getInt("id", -1));
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.login_already), shadowOf(told).getMessage().toString());
        told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the dialog opens the login screen and clears the static main screen
        // reference.
        assertNotNull(nextStarted(main, LoginActivity.class));
        assertNull(MainActivity.mainActivity);
    }

    @Test
    public void pushesBecomeNotificationsWhileTheAppIsNotRunning() {
        // logged in, but the main screen is not running
        actAs(MOTHER, mother);
        // With the static reference null, the pushes below are shown as notifications.
        MainActivity.mainActivity = null;

        push("alert", "{\"timestamp\":\"2026-12-13 02:00:00\",\"kids\":[" + mia + "],\"alertby\":" + aunt
                + ",\"kid_name\":\"Mia\"}");
        // Each check reads the notification with id 0, so each push here must replace the one
        // before it.
        assertNotification("Mia", AppDriver.app().getString(R.string.gone));

        push("sos", "{\"kid_id\":" + mia + ",\"kid_name\":\"Mia\"}");
        assertNotification("Mia", AppDriver.app().getString(R.string.sos_invisible_tip));

        push("sos_found", "{\"id\":7,\"kid_id\":" + mia + ",\"kid_name\":\"Mia\",\"source\":\"app\"}");
        assertNotification("Mia" + AppDriver.app().getString(R.string.sos_found_kid_tip), "Mia");

        push("logout", null);
        // A logout shown as a notification still clears the user id.
        assertNotification(AppDriver.app().getString(R.string.tip), AppDriver.app().getString(R.string.login_already));
        assertEquals(-1, NetServiceHelper.userId.intValue());
    }

    @Test
    public void aPushWakingTheAppReadsTheStoredLogin() throws Exception {
        // the push starts the app's process on a newer platform: only the login an earlier run stored is there
        AppDriver.app().getApplicationInfo().targetSdkVersion = 24;
        // Writes the login preferences file directly, in the shared preferences XML form, with the
        // mother's name and id.
        java.io.File stored = new java.io.File(AppDriver.app().getDataDir(),
                "shared_prefs/" + ConstantTable.SPNAME_LOGIN_INFO + ".xml");
        stored.getParentFile().mkdirs();
        java.nio.file.Files.write(stored.toPath(), ("<map><string name=\"name\">" + MOTHER
                + "</string><int name=\"id\" value=\"" + mother + "\" /></map>").getBytes());
        // Clears the in-memory user and the main screen, so only the file can supply the login.
        NetServiceHelper.userId = -1;
        MainActivity.mainActivity = null;

        push(null, null); // a message of no type shows nothing
        // Handling even an untyped push loads the stored id.
        assertEquals(mother, NetServiceHelper.userId.intValue());
        push("logout", null);
        // The stored login is enough for a logout push to be shown as a notification.
        assertNotification(AppDriver.app().getString(R.string.tip), AppDriver.app().getString(R.string.login_already));
    }

    private void assertNotification(String title, String text) {
        // The notification with id 0 must exist, with the given title and text extras.
        NotificationManager manager = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(0);
        assertNotNull(shown);
        assertEquals(title, String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(text, String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /**
     * The offline preferences in which the main screen keeps its SOS state.
     */
    private static android.content.SharedPreferences offline() {
        return AppDriver.app().getSharedPreferences(ConstantTable.OFFLINE_SP, Context.MODE_PRIVATE);
    }
}
