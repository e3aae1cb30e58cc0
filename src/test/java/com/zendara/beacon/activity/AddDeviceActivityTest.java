/*
 * Robolectric tests of the add-tag flow against the loopback backend. Each test signs a phone up
 * through Backend, creates a kid, starts the app with AppDriver and reaches AddDeviceActivity
 * through PrepareDeviceActivity. advertise then delivers fake LE advertisements from a separate
 * thread, and endScanPeriod advances the main looper clock by one scan period. Results are checked
 * through the button text, toasts, the main screen's kids and a fresh kid list from the backend.
 * The backend is restarted around every test, which also clears NetServiceHelper's login fields.
 */
package com.zendara.beacon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void theNearestTagIsAddedToTheKid() {
        MainActivity main = startWithKid("+8613800001001", "Lea");
        IdaKidInfo kid = main.getKidsOfMine().get(0);
        AddDeviceActivity add = openAddDevice(main, kid);

        ((EditText) add.findViewById(R.id.name)).setText("backpack");
        // The first click starts the scan; a second click after a tag is chosen sends the add
        // request.
        add.findViewById(R.id.btn_scanning).performClick();
        // All three tags are above RSSI_THRESHOLD. The second is strongest at +8, against +3 and
        // +5, and it is the one expected to be added.
        advertise("AA:BB:CC:DD:EE:01", ConstantTable.RSSI_THRESHOLD + 3);
        advertise("AA:BB:CC:DD:EE:02", ConstantTable.RSSI_THRESHOLD + 8);
        advertise("AA:BB:CC:DD:EE:03", ConstantTable.RSSI_THRESHOLD + 5);
        // The choice is made when the period ends, so the button text is checked only after that.
        endScanPeriod();
        Button button = (Button) add.findViewById(R.id.btn_scanning);
        assertEquals(add.getString(R.string.add_ex), button.getText().toString());
        assertEquals(add.getString(R.string.liudou_available),
                ((TextView) add.findViewById(R.id.liudou_tip)).getText().toString());

        // The add request goes to the backend asynchronously; waiting until the screen finishes
        // means the answer has been handled.
        button.performClick();
        // the add screen starts its next page, then closes; the main screen's e-mail reminder may open meanwhile
        Backend.waitFor(add::isFinishing);
        Intent next = MainActivityTest.nextStarted(add, AfterAddDevicePageActivity.class);
        assertEquals(AfterAddDevicePageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(add.isFinishing());
        // the main screen's kid now carries the tag, and so does the backend's
        assertSame(kid, main.getKidByMac("AA:BB:CC:DD:EE:02"));
        // backendDevices asks the backend again on each call, so these checks read stored data
        // rather than the app's copy.
        assertEquals("AA:BB:CC:DD:EE:02", backendDevices(kid).get(0).getMacaddress());
        assertEquals("backpack", backendDevices(kid).get(0).getName());

        AfterAddDevicePageActivity after = Robolectric.buildActivity(AfterAddDevicePageActivity.class, next).setup().get();
        assertEquals("Lea" + after.getString(R.string.add_dev_suc),
                ((TextView) after.findViewById(R.id.add_dev_suc_tip)).getText().toString());
        after.findViewById(R.id.finish).performClick();
        // The finish button starts the statistics popup for a result, so the intent is taken from
        // the for-result queue.
        Intent stats = shadowOf(after).getNextStartedActivityForResult().intent;
        PopupKidStatisticInfo popup = Robolectric.buildActivity(PopupKidStatisticInfo.class, stats).setup().get();
        // One kid and one keeper are expected, since this account has only Lea and no one else
        // shares her.
        assertEquals("1" + popup.getString(R.string.kid_unit),
                ((TextView) popup.findViewById(R.id.kimo_num)).getText().toString());
        assertEquals("1" + popup.getString(R.string.keeper_unit),
                ((TextView) popup.findViewById(R.id.keeper_num)).getText().toString());

        popup.findViewById(R.id.finish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        // The popup's result is handed back by hand, and only then is the page expected to close.
        shadowOf(after).receiveResult(stats, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        assertTrue(after.isFinishing());
    }

    @Test
    public void aTagOfAnotherAccountIsRefused() {
        // another parent's kid wears the tag
        Backend.login(AppDriver.app(), "+8613800001002");
        // addKid uses whatever NetServiceHelper login is current, so this kid belongs to the first
        // phone.
        IdaKidInfo other = addKid("Tom");
        IdaDeviceInfo tag = new IdaDeviceInfo(-1, "AA:BB:CC:DD:EE:09", "cap");
        tag.setBindingKid(other);
        Backend.Answer bound = new Backend.Answer();
        NetServiceHelper.sendCreateMyDeviceRequest(AppDriver.app(), bound, tag);
        // The test requires code 1 in the backend's answer, confirming the tag is bound to the
        // other account before the second account scans.
        assertEquals(1, ((Map) bound.await().obj).get("code"));

        // Logging in with a different phone replaces the login fields, so the add request comes
        // from an account that does not own the tag.
        MainActivity main = startWithKid("+8613800001003", "Lea");
        IdaKidInfo kid = main.getKidsOfMine().get(0);
        AddDeviceActivity add = openAddDevice(main, kid);
        ((EditText) add.findViewById(R.id.name)).setText("backpack");
        add.findViewById(R.id.btn_scanning).performClick();
        advertise("AA:BB:CC:DD:EE:09", ConstantTable.RSSI_THRESHOLD + 5);
        endScanPeriod();
        add.findViewById(R.id.btn_scanning).performClick();
        // The refusal arrives as a toast once the backend has answered, so the test waits for any
        // toast to appear.
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(add.getString(R.string.device_already_usedby_other), ShadowToast.getTextOfLatestToast());
        assertEquals(add.getString(R.string.re_scanning),
                ((Button) add.findViewById(R.id.btn_scanning)).getText().toString());
        // the add screen stays (the main screen's own e-mail reminder may open meanwhile)
        assertFalse(add.isFinishing());
        // The tag is absent both from the local kid and from the backend.
        assertTrue(kid.getDeviceList().isEmpty());
        assertTrue(backendDevices(kid).isEmpty());
    }

    @Test
    public void aTagOfMyOtherKidNamesThatKid() {
        // The same phone is used again in startWithKid, so the account ends up with two kids: Tom,
        // who wears the tag, and Lea.
        Backend.login(AppDriver.app(), "+8613800001006");
        IdaKidInfo tom = addKid("Tom");
        IdaDeviceInfo tag = new IdaDeviceInfo(-1, "AA:BB:CC:DD:EE:06", "cap");
        tag.setBindingKid(tom);
        Backend.Answer bound = new Backend.Answer();
        NetServiceHelper.sendCreateMyDeviceRequest(AppDriver.app(), bound, tag);
        bound.await();
        MainActivity main = startWithKid("+8613800001006", "Lea");
        // startWithKid waits only for the first kid, and both are needed here.
        Backend.waitFor(() -> main.getKidsOfMine().size() == 2);
        // The order in which the backend returns the kids is not assumed, so Lea is found by name.
        IdaKidInfo lea = main.getKidsOfMine().get(0).getName().equals("Lea")
                ? main.getKidsOfMine().get(0) : main.getKidsOfMine().get(1);

        AddDeviceActivity add = openAddDevice(main, lea);
        ((EditText) add.findViewById(R.id.name)).setText("backpack");
        add.findViewById(R.id.btn_scanning).performClick();
        advertise("AA:BB:CC:DD:EE:06", ConstantTable.RSSI_THRESHOLD + 5);
        endScanPeriod();
        add.findViewById(R.id.btn_scanning).performClick();
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The toast names the kid who already wears the tag.
        assertEquals(add.getString(R.string.device_already_exit) + "Tom", ShadowToast.getTextOfLatestToast());
        assertTrue(backendDevices(lea).isEmpty());
    }

    @Test
    public void aWeakTagIsTakenOnlyOnceTheThresholdIsLowered() {
        MainActivity main = startWithKid("+8613800001004", "Lea");
        AddDeviceActivity add = openAddDevice(main, main.getKidsOfMine().get(0));
        Button button = (Button) add.findViewById(R.id.btn_scanning);
        add.findViewById(R.id.btn_scanning).performClick();

        // first pass: above L2 but below the first threshold
        advertise("AA:BB:CC:DD:EE:04", ConstantTable.RSSI_THRESHOLD_L2 + 2);
        endScanPeriod();
        // One period with only a tag below the first threshold keeps the search going instead of
        // taking the tag.
        assertEquals(add.getString(R.string.scanning_ongoing_tip), button.getText().toString());
        // second pass, at L2
        advertise("AA:BB:CC:DD:EE:04", ConstantTable.RSSI_THRESHOLD_L2 + 2);
        endScanPeriod();
        assertEquals(add.getString(R.string.add_ex), button.getText().toString());
    }

    @Test
    public void sixEmptyPassesEndTheSearch() {
        MainActivity main = startWithKid("+8613800001005", "Lea");
        AddDeviceActivity add = openAddDevice(main, main.getKidsOfMine().get(0));
        Button button = (Button) add.findViewById(R.id.btn_scanning);
        button.performClick();
        // Passes 1 to 5 each hear only a tag below RSSI_THRESHOLD_L3, which counts as hearing
        // nothing, and the search goes on. The sixth period at 765 passes with no advertisement
        // and ends it.
        for (int pass = 1; pass < 6; pass++) {
            advertise("AA:BB:CC:DD:EE:05", ConstantTable.RSSI_THRESHOLD_L3 - 1);
            endScanPeriod();
            assertEquals(add.getString(R.string.scanning_ongoing_tip), button.getText().toString());
        }
        endScanPeriod();
        assertEquals(add.getString(R.string.scanning_more), button.getText().toString());
        // the search is over: a tap starts a new one
        button.performClick();
        assertEquals(add.getString(R.string.scanning_ongoing_tip), button.getText().toString());
    }

    @Test
    public void theAddPagesOutliveARotation() {
        MainActivity main = startWithKid("+8613800001007", "Lea");
        // The kid is placed in the session directly and the screen is built without an intent.
        // recreate() then checks that the screen still works after being destroyed and rebuilt.
        localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, main.getKidsOfMine().get(0));
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().recreate().get();
        ((EditText) add.findViewById(R.id.name)).setText("backpack");
        add.findViewById(R.id.btn_scanning).performClick();
        advertise("AA:BB:CC:DD:EE:07", ConstantTable.RSSI_THRESHOLD + 5);
        endScanPeriod();
        add.findViewById(R.id.btn_scanning).performClick();
        // peek leaves the intent queued, so getNextStartedActivity can still take it below.
        Backend.waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);

        AfterAddDevicePageActivity after = Robolectric.buildActivity(AfterAddDevicePageActivity.class,
                shadowOf(add).getNextStartedActivity()).setup().recreate().get();
        assertEquals("Lea" + after.getString(R.string.add_dev_suc),
                ((TextView) after.findViewById(R.id.add_dev_suc_tip)).getText().toString());
    }

    /** Adds a kid for the phone on the backend, then starts the app, whose main screen loads the kid. */
    static MainActivity startWithKid(String phone, String name) {
        // The login has to come first, because addKid sends its request as the logged-in account.
        Backend.login(AppDriver.app(), phone);
        addKid(name);
        MainActivity main = AppDriver.startLoggedIn(phone);
        // The main screen loads kids from the backend asynchronously, so the looper is run until
        // at least one has arrived.
        Backend.waitFor(() -> main.getKidsOfMine().size() > 0);
        return main;
    }

    /**
     * The kid's id is taken from the backend's kid_id answer. The kid is only created on the
     * backend, not added to any screen.
     */
    public static IdaKidInfo addKid(String name) {
        IdaKidInfo kid = new IdaKidInfo();
        kid.setName(name);
        kid.setRelation("mother");
        Backend.Answer add = new Backend.Answer();
        NetServiceHelper.sendUpdateKid(AppDriver.app(), "", kid, "a", add);
        kid.setId((Integer) ((Map) add.await().obj).get("kid_id"));
        return kid;
    }

    /** The screen a new kid leads to: the kid in the session, PrepareDeviceActivity, then AddDeviceActivity. */
    private static AddDeviceActivity openAddDevice(MainActivity main, IdaKidInfo kid) {
        // PrepareDeviceActivity reads the kid from the session under this key.
        localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);
        PrepareDeviceActivity prepare = Robolectric.buildActivity(PrepareDeviceActivity.class).setup().get();
        // Prepare is expected to finish at once and forward to the add screen.
        assertTrue(prepare.isFinishing());
        Intent next = shadowOf(prepare).getNextStartedActivity();
        assertEquals(AddDeviceActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AddDeviceActivity.class, next).setup().get();
    }

    @SuppressWarnings("unchecked")
    static List<IdaDeviceInfo> backendDevices(IdaKidInfo kid) {
        Backend.Answer list = new Backend.Answer();
        NetServiceHelper.getKidList(AppDriver.app(), list);
        for (IdaKidInfo k : (List<IdaKidInfo>) ((Map) list.await().obj).get("mykid")) {
            if (k.getId() == kid.getId()) {
                return k.getDeviceList();
            }
        }
        throw new AssertionError("the backend has no kid " + kid.getId());
    }

    /** An iBeacon advertisement with a measured power of -59 dBm. */
    public static byte[] iBeaconRecord() {
        int[] head = {
                0x02, 0x01, 0x06,
                0x1a, 0xff, 0x4c, 0x00, 0x02, 0x15,
                0xe2, 0xc5, 0x6d, 0xb5, 0xdf, 0xfb, 0x48, 0xd2, 0xb0, 0x60, 0xd0, 0xf5, 0xa7, 0x10, 0x96, 0xe0,
                0x00, 0x01, 0x00, 0x02, 0xc5 };
        // The head fills the first 30 of the 62 bytes; the rest stay zero.
        byte[] record = new byte[62];
        for (int i = 0; i < head.length; i++) {
            // Values above 0x7f wrap when cast to byte, for example 0xff becomes -1.
            record[i] = (byte) head[i];
        }
        return record;
    }

    /** Hands one advertisement to the registered LE scan callbacks from a binder thread, as the radio does. */
    public static void advertise(String mac, int rssi) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // The callbacks are copied before the thread starts, so the list is not read while the app
        // adds or removes callbacks.
        List<BluetoothAdapter.LeScanCallback> callbacks = new ArrayList<BluetoothAdapter.LeScanCallback>(
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        // The callbacks run off the main thread and the thread is joined. Idling the looper
        // afterwards runs whatever the callbacks posted to the main thread.
        Thread binder = new Thread(() -> {
            for (BluetoothAdapter.LeScanCallback cb : callbacks) {
                cb.onLeScan(device, rssi, iBeaconRecord());
            }
        });
        binder.start();
        try {
            binder.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets one 3-second scan period run out. */
    public static void endScanPeriod() {
        // Advancing the shadow main looper's clock by 3000 ms runs every delayed task due in that
        // time, including the task that closes the scan period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }
}
