/*
 * Tests for the device detector screen opened from the main screen's left drawer. After a scan, a
 * tag bound to one of the user's kids opens that kid's detail page and the detector finishes; a
 * tag bound to no kid leaves the detector open with a tip giving its MAC. startWithTaggedKid
 * creates a kid and binds a tag to it on the backend before MainActivity starts, then waits until
 * the main screen can look the kid up by that MAC. openDetector builds the detector from the
 * intent the drawer entry queues, and advertising and ending the scan period use
 * AddDeviceActivityTest helpers.
 */
package com.zendara.beacon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetectorActivityTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void aScannedTagNamesItsKid() {
        MainActivity main = startWithTaggedKid("+8613800001021", "Lea", "AA:BB:CC:DD:EE:21");
        DeviceDetectorActivity detector = openDetector(main);

        detector.findViewById(R.id.btn_scanning).performClick();
        AddDeviceActivityTest.advertise("AA:BB:CC:DD:EE:29", ConstantTable.RSSI_THRESHOLD + 2);
        // Two tags are heard; the unbound one is weaker at threshold plus 2, and the kid's tag at
        // threshold plus 6 must be the one that leads to the detail page.
        AddDeviceActivityTest.advertise("AA:BB:CC:DD:EE:21", ConstantTable.RSSI_THRESHOLD + 6);
        AddDeviceActivityTest.endScanPeriod();

        Intent next = shadowOf(detector).getNextStartedActivity();
        assertEquals(KidDetail4DeviceDetectorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(detector.isFinishing());
        KidDetail4DeviceDetectorActivity detail = Robolectric.buildActivity(KidDetail4DeviceDetectorActivity.class, next).setup().get();
        // The detail page shows the kid bound to the heard tag.
        assertEquals("Lea", ((EditText) detail.findViewById(R.id.editNameText)).getText().toString());
    }

    @Test
    public void aTagOfNoKidIsShownByItsMac() {
        MainActivity main = startWithTaggedKid("+8613800001022", "Lea", "AA:BB:CC:DD:EE:22");
        DeviceDetectorActivity detector = openDetector(main);

        detector.findViewById(R.id.btn_scanning).performClick();
        AddDeviceActivityTest.advertise("AA:BB:CC:DD:EE:2F", ConstantTable.RSSI_THRESHOLD + 6);
        AddDeviceActivityTest.endScanPeriod();

        // An unbound tag starts no page and leaves the detector open.
        assertNull(shadowOf(detector).getNextStartedActivity());
        assertFalse(detector.isFinishing());
        // The tip is detecting_no, a comma, the mac label and the address with no space before it.
        assertEquals(detector.getString(R.string.detecting_no) + "," + detector.getString(R.string.mac) + "AA:BB:CC:DD:EE:2F",
                ((TextView) detector.findViewById(R.id.liudou_tip)).getText().toString());
    }

    /** Adds a kid wearing a tag for the phone on the backend, then starts the app. */
    static MainActivity startWithTaggedKid(String phone, String name, String mac) {
        Backend.login(AppDriver.app(), phone);
        IdaKidInfo kid = AddDeviceActivityTest.addKid(name);
        IdaDeviceInfo tag = new IdaDeviceInfo(-1, mac, "cap");
        // The tag is bound to the kid before the create request, so the server stores it with that
        // kid; the test requires code 1.
        tag.setBindingKid(kid);
        Backend.Answer bound = new Backend.Answer();
        NetServiceHelper.sendCreateMyDeviceRequest(AppDriver.app(), bound, tag);
        assertEquals(1, ((Map) bound.await().obj).get("code"));
        MainActivity main = AppDriver.startLoggedIn(phone);
        // MainActivity loads kids asynchronously, and getKidByMac returning a kid shows the bound
        // tag has arrived.
        Backend.waitFor(() -> main.getKidByMac(mac) != null);
        return main;
    }

    /** The left drawer's device detector entry. */
    static DeviceDetectorActivity openDetector(MainActivity main) {
        // The drawer entry queues the detector intent, which is built here rather than launched.
        main.findViewById(R.id.menu_dev_detector).performClick();
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceDetectorActivity.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(DeviceDetectorActivity.class, it).setup().get();
    }
}
