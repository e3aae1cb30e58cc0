/*
 * Checks the background SOS search from end to end. A kid with a bound tag gets an open SOS, and a
 * repeating alarm starts SOSService. The service's Bluetooth LE scan sees the tag's advertisement,
 * and the sighting shows up as a clue on the kid's SOS when read back through NetServiceHelper.
 * The helpers run in a fixed order: lostKidWithTag logs in and prepares the backend, wakeTheSearch
 * (or the main screen) starts the service, scanning waits for its scan, and clues polls the
 * result. The static login fields of NetServiceHelper are shared state: whichever user they name
 * when a request is sent is the user that request acts for.
 */
package com.zendara.beacon.service.sos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.activity.AddDeviceActivityTest;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaSOSClueInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SOSServiceTest {

    /**
     * PHONE is the account that keeps the lost kid, STRANGER is a second account that keeps no
     * kid, and TAG is the address the kid's tag advertises.
     */
    private static final String PHONE = "+8613800001041";
    private static final String TAG = "AA:BB:CC:DD:EE:41";
    private static final String STRANGER = "+8613800001042";

    @Before
    public void setUp() {
        Backend.start();
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    /**
     * The main screen itself must schedule the repeating alarm, and firing it must start
     * SOSService with its ACTION. The started service's scan, not the main screen's own, must then
     * report the tag with this phone as the founder.
     */
    @Test
    public void theMainScreenStartsTheSearchThatReportsAnSOSKidsTag() {
        IdaKidInfo kid = lostKidWithTag();
        AppDriver.startLoggedIn(PHONE);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) AppDriver.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The repeat interval is SOSManager.SECONDES converted to milliseconds, so a value of 30
        // would give 30000.
        assertEquals(SOSManager.SECONDES * 1000L, alarm.interval);
        // Clears the services recorded while the app started, so the next started service read
        // below is the one the alarm requested.
        shadowOf(AppDriver.app()).clearStartedServices();
        alarms.fireAlarm(alarm);
        Intent started = shadowOf(AppDriver.app()).getNextStartedService();
        assertEquals(SOSService.class.getName(), started.getComponent().getClassName());
        assertEquals(SOSService.ACTION, started.getAction());

        // The main screen may already hold LE scan callbacks, so the count is taken first and the
        // wait below looks for one more callback rather than for any callback at all.
        int mainScans = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size();
        // Robolectric only records the start request, so here the service is created from the
        // alarm's intent and given start id 1.
        Robolectric.buildService(SOSService.class, started).create().startCommand(0, 1);
        Backend.waitFor(() -> shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size() > mainScans);
        // Advertises TAG with a signal strength of -70 dBm through the AddDeviceActivityTest
        // helper.
        AddDeviceActivityTest.advertise(TAG, -70);
        // Clues are fetched from the backend anew on each check, so this waits until the service's
        // report has arrived and there is exactly one.
        Backend.waitFor(() -> clues(kid).size() == 1);
        assertEquals(PHONE, clues(kid).get(0).getFounder());
    }

    /**
     * One poll that sees the tag several times within a scan period must yield one clue, and the
     * next alarm-driven poll must yield one more.
     */
    @Test
    public void eachPollReportsTheTagOnce() {
        IdaKidInfo kid = lostKidWithTag();
        // the alarm wakes the app with only the stored login
        AppDriver.app().getSharedPreferences(ConstantTable.SPNAME_LOGIN_INFO, Context.MODE_PRIVATE).edit()
                .putString("name", PHONE).putInt("id", NetServiceHelper.userId).commit();
        // The id is copied into the preferences before it is cleared. With the in-memory id gone,
        // the service can act only through the name and id just written to the login preferences.
        NetServiceHelper.userId = -1;
        ServiceController<SOSService> service = wakeTheSearch();

        // Two sightings, at -70 and -65, fall in the same scan period before it ends, and the wait
        // below expects a single clue from them.
        AddDeviceActivityTest.advertise(TAG, -70);
        AddDeviceActivityTest.advertise(TAG, -65);
        AddDeviceActivityTest.endScanPeriod();
        Backend.waitFor(() -> clues(kid).size() == 1);

        // the next poll
        ShadowAlarmManager alarms = alarms();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The same service instance gets the next command with start id 2, as a repeat of the
        // alarm would deliver.
        service.startCommand(0, 2);
        // Waits for the new poll's scan before advertising, so the sighting falls into this poll.
        scanning();
        AddDeviceActivityTest.advertise(TAG, -66);
        // A second clue exists only if the new poll reported the tag again.
        Backend.waitFor(() -> clues(kid).size() == 2);
    }

    /**
     * A phone whose user keeps none of the lost kids still reports a sighting of a lost kid's tag,
     * filed under its own phone, and the keeper then sees it.
     */
    @Test
    public void aStrangersPhoneReportsTheTagToTheKidsKeepers() {
        IdaKidInfo kid = lostKidWithTag();
        // Saves the keeper's user id, set when lostKidWithTag logged in, before STRANGER's login
        // replaces it.
        int keeper = NetServiceHelper.userId;
        Backend.login(AppDriver.app(), STRANGER); // keeps none of the lost kids
        wakeTheSearch();
        AddDeviceActivityTest.advertise(TAG, -70);

        // the keeper's phone
        NetServiceHelper.userName = PHONE;
        NetServiceHelper.userPwd = PHONE;
        NetServiceHelper.userId = keeper;
        Backend.waitFor(() -> clues(kid).size() == 1);
        // The founder must be the stranger's phone, not the keeper who is now logged in.
        assertEquals(STRANGER, clues(kid).get(0).getFounder());
    }

    /** A kid of PHONE who wears TAG and is lost: the SOS is open on the backend. */
    private static IdaKidInfo lostKidWithTag() {
        Backend.login(AppDriver.app(), PHONE);
        IdaKidInfo kid = AddDeviceActivityTest.addKid("Lea");
        IdaDeviceInfo tag = new IdaDeviceInfo(-1, TAG, "cap");
        tag.setBindingKid(kid);
        Backend.Answer bound = new Backend.Answer();
        NetServiceHelper.sendCreateMyDeviceRequest(AppDriver.app(), bound, tag);
        // Code 1 means the tag was newly bound. A tag already bound to another kid answers 201
        // instead, as NetServiceHelperTest checks, and would fail here.
        assertEquals(1, ((Map) bound.await().obj).get("code"));
        Backend.Answer raise = new Backend.Answer();
        NetServiceHelper.sendSOSCreateRequestByKid(AppDriver.app(), raise, kid, "");
        // Code 1 means a new SOS was opened. A kid whose SOS is already open answers 201.
        assertEquals(1, ((Map) raise.await().obj).get("code"));
        return kid;
    }

    /** The alarm that SOSManager sets starts the service, which asks the backend and scans for the tags. */
    private static ServiceController<SOSService> wakeTheSearch() {
        // Schedules the alarm directly rather than through the main screen, fires it, and runs the
        // service from the intent it recorded, with start id 1.
        AppDriver.startDevice();
        SOSManager.startSOSService(AppDriver.app(), SOSManager.SECONDES, SOSService.class, SOSService.ACTION);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // The controller is returned so that a test can send later start commands to this same
        // service.
        ServiceController<SOSService> service = Robolectric.buildService(SOSService.class,
                shadowOf(AppDriver.app()).getNextStartedService()).create().startCommand(0, 1);
        scanning();
        return service;
    }

    /**
     * Looks the shadow up afresh on each call. Firing an alarm through it sends that alarm's
     * pending intent.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppDriver.app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Until the service has asked the backend for the lost kids and scans for their tags. */
    private static void scanning() {
        // Passes as soon as any LE scan callback is registered, so it can spot a new scan only
        // when no other scan is running. The main-screen test counts callbacks instead.
        Backend.waitFor(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    /**
     * Lists the current login's own kids (mykid) and asks for the SOS clues of the first one, so
     * the result depends on which user the static login fields name when it runs. Each call sends
     * both requests anew, which lets waitFor poll it.
     */
    @SuppressWarnings("unchecked")
    private static List<IdaSOSClueInfo> clues(IdaKidInfo kid) {
        Backend.Answer list = new Backend.Answer();
        NetServiceHelper.getKidList(AppDriver.app(), list);
        IdaKidInfo listed = ((List<IdaKidInfo>) ((Map) list.await().obj).get("mykid")).get(0);
        Backend.Answer clues = new Backend.Answer();
        NetServiceHelper.getSOSClues(AppDriver.app(), clues, listed);
        return (List<IdaSOSClueInfo>) clues.await().obj;
    }
}
