/*
 * Robolectric tests of the app's main screen. Each test signs keepers up on a local backend, adds
 * kids that wear tags and starts MainActivity logged in as one keeper. The test then drives the
 * app by feeding sightings to the LE scan callbacks, sending push broadcasts, and making clicks
 * and touches, and checks the circle of kid pictures, the status text, the stored offline flags,
 * dialogs and started screens. The helpers share NetServiceHelper's static login; actAs, report
 * and seenOnServer switch it and put it back. setUp must run before any helper, and tearDown
 * cleans up the started activities before the backend stops.
 */
package com.zendara.beacon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.CircleMenuLayout;
import com.zendara.beacon.adapter.mainKidAdapter;
import com.zendara.beacon.beacon.ble.radiusnetworks.ibeacon.IBeacon;
import com.zendara.beacon.domain.IdaDeviceInfo;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String MOTHER = "+8613800000901";
    static final String AUNT = "+8613800000902";
    /**
     * Tag addresses that addKid binds to kids and that scan hands to the scan callbacks.
     */
    static final String MIA_TAG = "AA:BB:CC:DD:EE:01";
    static final String LEO_TAG = "AA:BB:CC:DD:EE:02";

    /**
     * Set by setUp; tests change its appConfig before starting the app, and serverKid reads its
     * private kids map by reflection.
     */
    BackendServer server;
    /**
     * Every activity made by start or launch, so that tearDown can clean each one up.
     */
    final List<MainActivity> started = new ArrayList<MainActivity>();

    @Before
    public void setUp() {
        server = Backend.start();
        AppDriver.startDevice();
        // Runs after the device starts, so each test begins with every gate open.
        openGates();
    }

    /**
     * The app's timing gates are static: a request cut short by the end of an earlier test must
     * not hold them shut.
     */
    static void openGates() {
        for (String gate : new String[] { "isreportKidLocalData2ServerFinish", "gsBFinishUpdateKidStatusByRemote",
                "gsBFinishUpdateNoWatcherKidStatus", "gsBFinishUpdateICareKidWatchers",
                "gsBFinishUpdateKidStatusByLocalData" }) {
            // Sets each named static boolean on MainActivity to true by reflection.
            ReflectionHelpers.setStaticField(MainActivity.class, gate, true);
        }
    }

    @After
    public void tearDown() {
        // Activities are cleaned up here, before Backend.stop, while the server is still up.
        for (MainActivity main : started) {
            if (ReflectionHelpers.getField(main, "mBleManger") != null) { // not yet closed by the app
                main.cleanAppData();
            }
        }
        Backend.stop();
    }

    @Test
    public void theKeepersKidsShowInTheCircleAndTheList() {
        // Each signUp leaves that phone as the acting keeper, so the kids added next belong to it;
        // actAs switches back to the aunt so she can grant the mother access to Ava.
        int aunt = signUp(AUNT);
        int ava = addKid("Ava", "aunt", "AA:BB:CC:DD:EE:03");
        signUp(MOTHER);
        addKid("Mia", "mother", MIA_TAG);
        addKid("Leo", "mother", LEO_TAG);
        actAs(AUNT, aunt);
        addKeeper(ava, MOTHER, "godmother", false);

        MainActivity main = start(MOTHER);
        // At first only the mother's own two kids are in the circle; Ava joins only after her tag
        // is scanned below.
        Backend.waitFor(() -> circle(main).getKidFromMapView().size() == 2);
        // The header shows the first kid, with no watcher because no tag has been seen yet.
        assertEquals("Mia", text(main, R.id.textView));
        assertEquals(main.getString(R.string.no_watcher), text(main, R.id.textView2));

        // a tap on Leo's picture in the circle shows Leo
        circleItem(main, "Leo").performClick();
        assertEquals("Leo", text(main, R.id.textView));

        // the kid of another keeper joins once its tag is seen
        scan("AA:BB:CC:DD:EE:03", -65);
        assertEquals(3, circle(main).getKidFromMapView().size());
        // refilled with the same kids, the circle holds each of them once
        int items = circle(main).getChildCount();
        circle(main).setMenuItemFromKid(main.getKidOfMonitored());
        assertEquals(items, circle(main).getChildCount());

        // pulling the bar up shows the list, one row per kid with its status
        touch(main.findViewById(R.id.detail2list));
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_them).getVisibility());
        ListView list = (ListView) main.findViewById(R.id.mykidlist);
        // Makes the ListView lay out its rows, so getChildCount and getChildAt see them.
        shadowOf(list).populateItems();
        assertEquals(3, list.getChildCount());
        // Row 1 is Leo: the rows run Mia, Leo, then Ava, who joined last.
        assertEquals("Leo", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
        assertEquals(main.getString(R.string.no_watcher),
                ((TextView) list.getChildAt(1).findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void aChangeSoonAfterTheLastRefreshStillReachesTheKidList() {
        List<IdaKidInfo> kids = new ArrayList<IdaKidInfo>();
        mainKidAdapter adapter = new mainKidAdapter(AppDriver.app(), kids, null);
        ListView list = new ListView(AppDriver.app());
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        kids.add(new IdaKidInfo());
        // The list can reach a count of 1 only if this second notification is applied and not
        // swallowed by the first.
        adapter.notifyDataSetChanged(); // within 200 ms of the one before
        Backend.waitFor(() -> list.getCount() == 1);
    }

    @Test
    public void theLastKnownKidsShowWhenTheServerDoesNotAnswer() {
        signUp(MOTHER);
        addKid("Mia", "mother", MIA_TAG);
        addKid("Leo", "mother", LEO_TAG);
        MainActivity first = start(MOTHER);
        Backend.waitFor(() -> circle(first).getKidFromMapView().size() == 2);
        // The first activity has loaded both kids from the server before reLoadApp, which is what
        // the later launch shows without a server.
        first.reLoadApp();

        Backend.stop();
        // launch goes through the login screen with the stored login, and the backend is already
        // stopped.
        MainActivity main = launch();
        // shown from the snapshot at once, before the server has answered
        assertEquals(2, circle(main).getKidFromMapView().size());
        assertEquals("Mia", text(main, R.id.textView));
        // The offline tip comes as a toast once the request to the stopped server gives up; the
        // circle keeps both kids after that.
        Backend.waitFor(() -> main.getString(R.string.loading_offline_mode_tip).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, circle(main).getKidFromMapView().size());
    }

    @Test
    public void monitoringTurnsOffForOneKidAndOnForAll() {
        signUp(MOTHER);
        addKid("Mia", "mother", MIA_TAG);
        MainActivity main = start(MOTHER);
        Backend.waitFor(() -> circle(main).getKidFromMapView().size() == 1);

        // Turning off the shown kid shows the stopped status, tags the status button as no one
        // monitoring, and stores false under m_care0 in the offline prefs.
        main.findViewById(R.id.switchView).performClick();
        assertEquals(main.getString(R.string.stop_monitoring), text(main, R.id.textView2));
        assertEquals("EVENT_NOONE_MONITORING", main.findViewById(R.id.monitor_status).getTag());
        assertFalse(offline().getBoolean("m_care0", true));

        // With the tag set to no one monitoring, the same button asks to turn monitoring on for
        // all kids.
        main.findViewById(R.id.monitor_status).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.all_in_monitoring), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the dialog's click handler run before the checks.
        ShadowLooperIdle();
        assertEquals(main.getString(R.string.no_watcher), text(main, R.id.textView2));
        assertEquals("EVENT_HAS_MONITORING", main.findViewById(R.id.monitor_status).getTag());
        assertTrue(offline().getBoolean("m_care0", false));

        // and off for all
        main.findViewById(R.id.monitor_status).performClick();
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.no_one_monitoring), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooperIdle();
        assertEquals(main.getString(R.string.stop_monitoring), text(main, R.id.textView2));
        assertFalse(offline().getBoolean("m_care0", true));
    }

    @Test
    public void aSeenTagPutsTheKidNearAtTheAveragedDistance() {
        signUp(MOTHER);
        addKid("Mia", "mother", MIA_TAG);
        MainActivity main = start(MOTHER);
        Backend.waitFor(() -> circle(main).getKidFromMapView().size() == 1);
        IdaKidInfo mia = main.getKidOfMonitored().get(0);

        // A single sighting at once switches Mia to LOCAL mode.
        scan(MIA_TAG, -62);
        assertEquals(IdaKidMode.LOCAL, mia.getMode());
        pause(900); // the device's average is refreshed at most every 800 ms
        scan(MIA_TAG, -70);
        // The expected distance is the mean of the two per-sighting distances, each worked out
        // from the same txPower record that scan sends.
        double expected = (distance(-62) + distance(-70)) / 2;

        Backend.waitFor(() -> Math.abs(mia.getNearestDistance() - expected) < 1e-9);
        assertEquals(main.getString(R.string.with_watcher_pre) + "mother" + main.getString(R.string.with_watcher_postfix)
                + "(" + main.getString(R.string.safe) + ")", text(main, R.id.textView2));
        // A near kid who is safe does not start the vibrator.
        assertEquals(0, vibrator().getMilliseconds());
    }

    @Test
    public void aKidBeyondTheTooFarDistanceSoundsTheBeeper() {
        // the warning sound is on in the settings
        AppDriver.app().getSharedPreferences("liuwa_toofar", Context.MODE_PRIVATE).edit().putBoolean("s", true).commit();
        signUp(MOTHER);
        addKid("Mia", "mother", MIA_TAG);
        MainActivity main = start(MOTHER);
        Backend.waitFor(() -> circle(main).getKidFromMapView().size() == 1);
        IdaKidInfo mia = main.getKidOfMonitored().get(0);

        scan(MIA_TAG, -92);
        // Checks the test's premise: this signal strength alone already reads farther than the 15
        // that the wait below requires.
        assertTrue(distance(-92) > 15);
        Backend.waitFor(() -> mia.getNearestDistance() > 15 && mia.getNearestDistance() < 899);
        assertEquals(main.getString(R.string.with_watcher_pre) + "mother" + main.getString(R.string.with_watcher_postfix)
                + "(" + main.getString(R.string.too_far) + ")", text(main, R.id.textView2));
        Backend.waitFor(() -> vibrator().getMilliseconds() > 0);
    }

    @Test
    public void aLostTagSeenByAnotherKeeperLeavesTheKidWithThatKeeper() {
        // Set on the server before the app starts; with this short value, Mia's single sighting
        // lapses within the wait.
        server.appConfig.put("rssi_max_avg_time", 2);
        int aunt = signUp(AUNT);
        int mother = signUp(MOTHER);
        int mia = addKid("Mia", "mother", MIA_TAG);
        addKeeper(mia, AUNT, "aunt", false);
        MainActivity main = start(MOTHER);
        Backend.waitFor(() -> circle(main).getKidFromMapView().size() == 1);
        IdaKidInfo kid = main.getKidOfMonitored().get(0);
        scan(MIA_TAG, -62);
        assertEquals(IdaKidMode.LOCAL, kid.getMode());

        // the aunt's phone sees Mia 4 m away
        report(AUNT, aunt, mia, 4.0);

        // The aunt's report moves Mia to REMOTE mode once the mother's own sighting has lapsed.
        Backend.waitFor(() -> kid.getMode() == IdaKidMode.REMOTE);
        // The server records the mother as the keeper who lost the signal, read from its private
        // noSignalBy field.
        assertEquals(mother, (int) (Integer) ReflectionHelpers.getField(serverKid(mia), "noSignalBy"));
        assertEquals(4.0, kid.getNearestDistance(), 1e-9);
        // The aunt, who sees Mia, is now her first watcher, with the relation given in addKeeper.
        assertEquals(aunt, kid.getWatchers().get(0).getId());
        assertEquals("aunt", kid.getWatchers().get(0).getRelation());
        // No alarm screen opens, because another keeper still sees Mia.
        assertNull(nextStarted(main, PopupDangerousDialog.class));
    }

    @Test
    public void aLostTagSeenByNobodyRaisesTheAlarmAndItsSOSReachesTheServer() {
        PopupDangerousDialog popup = loseMia();

        assertEquals(View.VISIBLE, popup.findViewById(R.id.sos).getVisibility());
        popup.findViewById(R.id.sos).performClick();
        Backend.waitFor(() -> popup.isFinishing());
        Backend.Answer kids = new Backend.Answer();
        NetServiceHelper.getKidList(AppDriver.app(), kids);
        // The reply holds the kids under "mykid"; Mia is the only one.
        IdaKidInfo mia = ((List<IdaKidInfo>) ((Map) kids.await().obj).get("mykid")).get(0);
        assertNotNull(mia.getSosInfo());
        assertEquals(IdaKidMode.SOS, mia.getMode());
        // After SOS the alarm screen goes on to the help screen.
        assertEquals(PopupHelpMethod.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSafeButtonOfTheAlarmTellsTheServer() {
        PopupDangerousDialog popup = loseMia();
        // loseMia's Mia has id 1, the id that its alert push also names; losing her left a
        // noSignalSince time on the server.
        assertNotNull(ReflectionHelpers.getField(serverKid(1), "noSignalSince"));

        popup.findViewById(R.id.sos_safe).performClick();
        Backend.waitFor(() -> popup.isFinishing());
        assertNull(ReflectionHelpers.getField(serverKid(1), "noSignalSince"));
        // The safe button clears the server's lost time and leaves Mia in NO_KEEPER mode on the
        // main screen, which is reached through its static instance.
        assertEquals(IdaKidMode.NO_KEEPER, MainActivity.mainActivity.getKidOfMonitored().get(0).getMode());
    }

    @Test
    public void aSecondKeepersPhoneShowsTheKidWithTheFirstKeeperWatching() {
        // Shortens the refresh and report timers, so that the waits below end within their limits.
        fastTimers();
        int mother = signUp(MOTHER);
        int mia = addKid("Mia", "mother", MIA_TAG);
        int aunt = signUp(AUNT);
        actAs(MOTHER, mother);
        addKeeper(mia, AUNT, "aunt", false);

        // the aunt's phone sees Mia's tag and reports her
        MainActivity auntsPhone = start(AUNT);
        // Scanning again on each poll keeps the tag seen until the aunt's phone lists Mia.
        Backend.waitFor(() -> {
            scan(MIA_TAG, -62);
            return !auntsPhone.getKidOfMonitored().isEmpty();
        });
        Backend.waitFor(() -> {
            scan(MIA_TAG, -62);
            // Asks the server as the mother whether anyone sees Mia; the aunt's phone must have
            // reported her by then.
            return seenOnServer(MOTHER, mother, mia);
        });
        // The aunt's phone is shut down before the mother's phone starts on the same device.
        auntsPhone.reLoadApp();

        // the mother's phone
        MainActivity main = start(MOTHER);
        Backend.waitFor(() -> !main.getKidOfMonitored().isEmpty());
        IdaKidInfo kid = main.getKidOfMonitored().get(0);
        Backend.waitFor(() -> kid.getMode() == IdaKidMode.REMOTE);
        // The watcher shown for Mia is the aunt, so the status text below names the aunt.
        assertEquals(aunt, kid.getShowWatcher().getId());
        Backend.waitFor(() -> (main.getString(R.string.with_watcher_pre) + "aunt" + main.getString(R.string.with_watcher_postfix)
                + "(" + main.getString(R.string.safe) + ")").equals(text(main, R.id.textView2)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageKeeper1).getVisibility());

        // where the aunt's phone sees her is where the mother's phone puts her
        report(AUNT, aunt, mia, 4.0);
        // report always sends these coordinates and the location "park", so the mother's phone
        // must copy them from the server.
        Backend.waitFor(() -> kid.getLatitude() == 22.5 && kid.getLongitude() == 114.1);
        assertEquals("park", kid.getLocationDetail());
    }

    @Test
    public void theWatchersOfANearKidAreRefreshedFromTheServer() {
        fastTimers();
        int aunt = signUp(AUNT);
        int mother = signUp(MOTHER);
        int mia = addKid("Mia", "mother", MIA_TAG);
        addKeeper(mia, AUNT, "aunt", false);
        MainActivity main = start(MOTHER);
        Backend.waitFor(() -> circle(main).getKidFromMapView().size() == 1);
        IdaKidInfo kid = main.getKidOfMonitored().get(0);
        scan(MIA_TAG, -62);
        // At first only the mother herself watches Mia.
        assertEquals(1, kid.getWatchers().size());

        // the aunt's phone sees her too; the mother's phone learns of it only from the server
        report(AUNT, aunt, mia, 4.0);
        // Scanning on each poll keeps Mia near while the app fetches her watchers from the server;
        // the second keeper's picture shows once the aunt is among them.
        Backend.waitFor(() -> {
            scan(MIA_TAG, -62);
            return main.findViewById(R.id.imageKeeper2).getVisibility() == View.VISIBLE;
        });
        assertEquals(2, kid.getWatchers().size());
    }

    @Test
    public void aKeeperWithoutEMailOrOtherKeepersIsReminded() {
        signUp(MOTHER);
        addKid("Mia", "mother", MIA_TAG); // the backend lists the mother as Mia's primary keeper
        MainActivity main = start(MOTHER);
        Backend.waitFor(() -> circle(main).getKidFromMapView().size() == 1);
        // Idles 6 seconds of looper time, so work posted with a delay up to that long runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertNotNull(nextStarted(main, PopupRemindSetting.class));
    }

    @Test
    public void theServersSettingsLandInTheApp() {
        server.appConfig.put("rssi_threshold", -45);
        // The server gives this timer in seconds; the app stores it in milliseconds, so 20 becomes
        // the 20000 awaited below.
        server.appConfig.put("upload_kid_status_time", 20);
        server.appConfig.put("too_far_dis", 25);
        signUp(MOTHER);
        addKid("Mia", "mother", MIA_TAG);
        start(MOTHER);

        SharedPreferences config = AppDriver.app().getSharedPreferences(ConstantTable.APP_CONFIG_SP, Context.MODE_PRIVATE);
        Backend.waitFor(() -> config.getInt("REPORT_LOCALKID_STATUS", 0) == 20000);
        assertEquals(-45, ConstantTable.RSSI_THRESHOLD);
        assertEquals(-45, config.getInt("RSSI_THRESHOLD", 0));
        // too_far_dis 25 lands as the double 25.0 in the static field and as the int 25 in the
        // stored settings.
        assertEquals(25.0, ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_FOR_COMPARE, 1e-9);
        assertEquals(25, config.getInt("WARNING_DISTANCE_DEFAULT_VALUE_FOR_COMPARE", 0));
    }

    @Test
    public void aNewerReleaseIsOffered() {
        // Set before the app starts, so its version check sees this release.
        server.androidVersion = "1.1";
        signUp(MOTHER);
        addKid("Mia", "mother", MIA_TAG);
        MainActivity main = start(MOTHER);

        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.app_update_tip), shadowOf(offer).getMessage().toString());
        assertEquals(main.getString(R.string.app_update_now), offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(main.getString(R.string.app_update_later), offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Choosing later closes the offer and leaves the main screen running.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooperIdle();
        assertFalse(offer.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void theSameReleaseOffersNothing() {
        signUp(MOTHER);
        addKid("Mia", "mother", MIA_TAG);
        MainActivity main = start(MOTHER);
        Backend.waitFor(() -> circle(main).getKidFromMapView().size() == 1);
        // Waits 1.5 s of real time, so an offer made late would already show.
        pause(1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---------------------------------------------------------------- the phone and the server

    /**
     * Mia's tag is seen once and then lost with no other keeper near; the server's alert push
     * that follows opens the alarm.
     */
    private PopupDangerousDialog loseMia() {
        // As in aLostTagSeenByAnotherKeeperLeavesTheKidWithThatKeeper, the short value lets the
        // single sighting lapse.
        server.appConfig.put("rssi_max_avg_time", 2);
        int mother = signUp(MOTHER);
        addKid("Mia", "mother", MIA_TAG);
        MainActivity main = start(MOTHER);
        Backend.waitFor(() -> circle(main).getKidFromMapView().size() == 1);
        scan(MIA_TAG, -62);

        IdaKidInfo mia = main.getKidOfMonitored().get(0);
        // Waits until the app no longer finds Mia after her one sighting.
        Backend.waitFor(() -> !mia.isFound());
        assertEquals(mother, (int) (Integer) ReflectionHelpers.getField(serverKid(1), "noSignalBy"));
        Backend.waitFor(() -> main.getString(R.string.gone).equals(text(main, R.id.textView2)));
        // Losing the tag alone opens no alarm; the alarm opens only with the server's push sent
        // next.
        assertNull(nextStarted(main, PopupDangerousDialog.class));
        // The alert names kid 1 and the mother as the keeper who raised it, as the app's receiver
        // reads them.
        push("alert", "{\"timestamp\":\"2026-12-13 02:00:00\",\"kids\":[1],\"alertby\":" + mother
                + ",\"kid_name\":\"Mia\"}");
        Intent alarm = nextStarted(main, PopupDangerousDialog.class);
        assertNotNull(alarm);
        // The alarm screen is built from the very intent that the main screen started.
        return Robolectric.buildActivity(PopupDangerousDialog.class, alarm).setup().get();
    }

    /** The push service hands a custom message to the app's receiver. */
    static void push(String type, String extras) {
        android.app.Application app = AppDriver.app();
        // The action, package and category match the app's own receiver for custom messages; the
        // type goes as the content type.
        Intent message = new Intent(cn.jpush.android.api.JPushInterface.ACTION_MESSAGE_RECEIVED)
                .setPackage(app.getPackageName()).addCategory(app.getPackageName())
                .putExtra(cn.jpush.android.api.JPushInterface.EXTRA_CONTENT_TYPE, type);
        // Extras are added only when given, so a push can also carry none.
        if (extras != null) {
            message.putExtra(cn.jpush.android.api.JPushInterface.EXTRA_EXTRA, extras);
        }
        app.sendBroadcast(message);
        // Idles so that the receiver's work, such as starting a screen, runs before the caller
        // checks.
        ShadowLooperIdle();
    }

    /** The next screen main opened of that class (others are passed over), or null. */
    static Intent nextStarted(android.app.Activity main, Class<?> screen) {
        Intent it;
        // Each call removes intents from main's started queue; intents of other classes are
        // dropped, so later calls won't see them.
        while ((it = shadowOf(main).getNextStartedActivity()) != null) {
            // Intents without a component, such as implicit ones, are skipped.
            if (it.getComponent() != null && it.getComponent().getClassName().equals(screen.getName())) {
                return it;
            }
        }
        return null;
    }

    /** Short timers, as the server's settings and the app's stored copy of them. */
    private void fastTimers() {
        // The server's values are in seconds and the app's statics in milliseconds, so 1 here goes
        // with 1000 below.
        server.appConfig.put("upload_kid_status_time", 1);
        server.appConfig.put("update_kid_status_of_nowather_time", 1);
        server.appConfig.put("update_kid_status_of_remote_time", 1);
        server.appConfig.put("refresh_kid_local_distance_time", 1);
        ConstantTable.REFRESH_LOCALKID_DISTANCE = 1000;
        ConstantTable.REPORT_LOCALKID_STATUS = 1000;
        ConstantTable.UPDATE_NOWATCHER_KID_STATUS_TIME = 1000;
        ConstantTable.UPDATE_KIDSTATUS_IN_REMOTE_MODE = 1000;
    }

    static int signUp(String phone) {
        // Returns the new keeper's id.
        return Backend.login(AppDriver.app(), phone);
    }

    static void actAs(String phone, int id) {
        // The phone serves as both name and password, and every later request goes out as this
        // keeper.
        NetServiceHelper.userName = phone;
        NetServiceHelper.userPwd = phone;
        NetServiceHelper.userId = id;
    }

    /** The logged-in keeper adds a kid wearing a tag. */
    static int addKid(String name, String relation, String mac) {
        IdaKidInfo kid = new IdaKidInfo();
        kid.setName(name);
        kid.setRelation(relation);
        Backend.Answer add = new Backend.Answer();
        NetServiceHelper.sendUpdateKid(AppDriver.app(), "", kid, "a", add);
        // The kid's new id comes from the reply's kid_id and has to be set before the tag is bound
        // to the kid.
        kid.setId((Integer) ((Map) add.await().obj).get("kid_id"));
        IdaDeviceInfo tag = new IdaDeviceInfo(-1, mac, "tag");
        tag.setBindingKid(kid);
        Backend.Answer bind = new Backend.Answer();
        NetServiceHelper.sendCreateMyDeviceRequest(AppDriver.app(), bind, tag);
        // A code of 1 in the reply means the tag was bound.
        assertEquals(1, ((Map) bind.await().obj).get("code"));
        return kid.getId();
    }

    static void addKeeper(int kidId, String phone, String relation, boolean primary) {
        Backend.Answer add = new Backend.Answer();
        NetServiceHelper.updateKeeper(AppDriver.app(), add, kidId, phone, "a", relation,
                primary ? NetServiceHelper.MODEL_KID_METHOD_UPDATE_KEEPER_PRI : NetServiceHelper.MODEL_KID_METHOD_UPDATE_KEEPER_AUTH);
        // The reply for this request carries its result under Code.
        assertEquals(1, ((Map) add.await().obj).get("Code"));
    }

    /**
     * Another keeper's phone reports where it sees the kid, as its report thread does; the app
     * here goes on as the keeper it was.
     */
    static void report(String phone, int id, int kidId, double distance) {
        // Saves the app's own login, to put it back after sending as the other keeper.
        String name = NetServiceHelper.userName;
        int me = NetServiceHelper.userId;
        HashMap<String, Object> where = new HashMap<String, Object>();
        where.put("distance", distance);
        where.put("device", "android");
        where.put("device_id", "1");
        where.put("location", "park");
        where.put("latitude", 22.5);
        where.put("longitude", 114.1);
        where.put("uploaded_by", phone);
        where.put("uploaded_by_id", id);
        HashMap<String, HashMap> data = new HashMap<String, HashMap>();
        // The data maps each kid id, as a string, to where it is seen; here there is one kid.
        data.put(String.valueOf(kidId), where);
        Backend.Answer sent = new Backend.Answer();
        actAs(phone, id);
        NetServiceHelper.sendRequest_KidLocalData2ServerRegularly(AppDriver.app(), data, sent);
        // The login is put back right after sending, before the reply is awaited, so the app's own
        // requests keep going out as its keeper.
        actAs(name, me);
        assertEquals(1, ((Map) sent.await().obj).get("code"));
    }

    /** Whether a keeper asking the server learns that someone sees the kid. */
    static boolean seenOnServer(String phone, int id, int kidId) {
        String name = NetServiceHelper.userName;
        int me = NetServiceHelper.userId;
        // Asks as the given keeper and then restores the login, the same way report does.
        actAs(phone, id);
        Backend.Answer locs = new Backend.Answer();
        NetServiceHelper.getKidsStatus(AppDriver.app(), locs, String.valueOf(kidId), "15");
        actAs(name, me);
        // True when the reply's dis map has an entry for the kid's id.
        return ((Map) ((Map) locs.await().obj).get("dis")).containsKey(kidId);
    }

    Object serverKid(int kidId) {
        // Reads the backend's private kids map, keyed by kid id, by reflection.
        return ((Map) ReflectionHelpers.getField(server, "kids")).get(kidId);
    }

    MainActivity start(String phone) {
        // Recorded in started so that tearDown can clean it up.
        MainActivity main = AppDriver.startLoggedIn(phone);
        started.add(main);
        return main;
    }

    /** The app started from its launcher with the login it keeps. */
    MainActivity launch() {
        // Starts the device afresh, as a new launch of the app would.
        AppDriver.startDevice();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login screen forwards to the main screen, which is built from the intent it started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        started.add(main);
        return main;
    }

    /** The radio hands a sighting of the tag to the app's LE scan callback. */
    static void scan(String mac, int rssi) {
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        // Walks a copy of the callbacks, so a callback that starts or stops scanning during the
        // loop does not change the list being walked.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
                shadowOf(radio).getLeScanCallbacks())) {
            // Every sighting carries the same record, with a txPower of -59, so only the rssi
            // varies between scans.
            callback.onLeScan(radio.getRemoteDevice(mac), rssi, iBeaconRecord(-59));
        }
        ShadowLooperIdle();
    }

    static double distance(int rssi) {
        // Uses the record that scan sends, so for a given rssi this is the accuracy of a single
        // sighting of that tag.
        return IBeacon.fromScanData(iBeaconRecord(-59), rssi,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MIA_TAG)).getAccuracy();
    }

    // advertising data as a tag sends it: flags, then Apple's iBeacon frame, padded to 62 bytes
    static byte[] iBeaconRecord(int txPower) {
        int[] head = {
                0x02, 0x01, 0x06,
                0x1a, 0xff, 0x4c, 0x00, 0x02, 0x15,
                0xe2, 0xc5, 0x6d, 0xb5, 0xdf, 0xfb, 0x48, 0xd2, 0xb0, 0x60, 0xd0, 0xf5, 0xa7, 0x10, 0x96, 0xe0,
                0x01, 0x2c,
                0x80, 0x07,
                txPower & 0xff };
        // Bytes after the frame stay zero as padding.
        byte[] record = new byte[62];
        for (int i = 0; i < head.length; i++) {
            record[i] = (byte) head[i];
        }
        return record;
    }

    static void pause(long ms) {
        // Waits in real time and not in looper time, for timers that go by the clock.
        long end = System.currentTimeMillis() + ms;
        Backend.waitFor(() -> System.currentTimeMillis() >= end);
    }

    static void ShadowLooperIdle() {
        // Runs the tasks due now on the main looper.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    static void touch(View v) {
        long now = SystemClock.uptimeMillis();
        // Down at (5,5), then up at the same point 50 ms later, which is a plain tap.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooperIdle();
    }

    static CircleMenuLayout circle(MainActivity main) {
        return (CircleMenuLayout) main.findViewById(R.id.id_menulayout);
    }

    static View circleItem(MainActivity main, String name) {
        // Finds the picture whose mapped kid has the name; fails the test if no kid has it.
        for (Map.Entry<View, IdaKidInfo> e : circle(main).getKidFromMapView().entrySet()) {
            if (e.getValue().getName().equals(name)) {
                return e.getKey();
            }
        }
        throw new AssertionError(name + " is not in the circle");
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static SharedPreferences offline() {
        // The prefs in which the app keeps its per-kid monitoring flags, such as m_care0.
        return AppDriver.app().getSharedPreferences(ConstantTable.OFFLINE_SP, Context.MODE_PRIVATE);
    }

    static org.robolectric.shadows.ShadowVibrator vibrator() {
        // The shadow records how long the app has made the phone vibrate; it reads 0 when nothing
        // has vibrated.
        return shadowOf((Vibrator) AppDriver.app().getSystemService(Context.VIBRATOR_SERVICE));
    }
}
