/*
 * Tests for the single-tag screen ViewDeviceActivity, reached through the drawer's device
 * management list: recolouring a tag, moving it to another kid, deleting it, and showing its
 * battery reading. setUp logs one user into the fake backend with two kids, one wearing a tag and
 * one without, and starts MainActivity. Helpers from ManagementScreens open screens, confirm
 * dialogs and read a kid back from the server. Each change is checked both on the server through
 * kidOnServer and in MainActivity's own kid objects through kid, and writes are awaited with
 * Backend.waitFor because they complete asynchronously.
 */
package com.zendara.beacon.activity;

import static com.zendara.beacon.activity.ManagementScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zendara.beacon.AppDriver;
import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaKidMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagementTest {

    static final String MOTHER = "+8613800001031";
    static final String MIA_TAG = "AA:BB:CC:DD:EE:01";

    MainActivity main;
    /**
     * The second kid's server id; the tag screen's button for moving a tag to this kid is found by
     * it as a view tag string.
     */
    int leo;

    @Before
    public void setUp() {
        Backend.start();
        AppDriver.startDevice();
        Backend.login(AppDriver.app(), MOTHER);
        addKid("Mia", "mother", MIA_TAG);
        leo = addKid("Leo", "mother", null);
        main = start(MOTHER, 2);
    }

    @After
    public void tearDown() {
        stop(main);
        Backend.stop();
    }

    /** Drawer, device management, the first tag in Mia's row. */
    private ViewDeviceActivity openMiasTag() {
        MyDeviceManagementActivity devices = openFromDrawer(main, R.id.menu_device_management, MyDeviceManagementActivity.class);
        View mia = row((ListView) devices.findViewById(R.id.listView), 0);
        // Row 0 must be the tagged kid before its first tag's name is clicked.
        assertEquals("Mia", ((TextView) mia.findViewById(R.id.name)).getText().toString());
        View tag = ((ViewGroup) mia.findViewById(R.id.horizontalScrollView)).getChildAt(0);
        tag.findViewById(R.id.name).performClick();
        return open(devices, ViewDeviceActivity.class);
    }

    private IdaKidInfo kid(String name) {
        // Searches MainActivity's kid list by name, so it sees the app's in-memory objects;
        // returns null when no kid matches.
        for (IdaKidInfo k : main.getKidsOfMine()) {
            if (k.getName().equals(name)) return k;
        }
        return null;
    }

    @Test
    public void aTagIsRecoloured() {
        ViewDeviceActivity tag = openMiasTag();
        assertEquals(MIA_TAG, ((TextView) tag.findViewById(R.id.macaddress)).getText().toString());

        tag.findViewById(R.id.type3).performClick();
        // type3 must give colour 2 on the server and in the app's object.
        Backend.waitFor(() -> kidOnServer("Mia").getDeviceList().get(0).getColor() == 2);
        assertEquals(2, kid("Mia").getDeviceList().get(0).getColor());
    }

    @Test
    public void aTagMovesToAnotherKid() {
        ViewDeviceActivity tag = openMiasTag();

        // The move needs a confirmation before it is sent.
        tag.findViewById(R.id.horizontalScrollView).findViewWithTag(String.valueOf(leo)).performClick();
        confirm();
        Backend.waitFor(() -> kid("Leo").getDeviceList().size() == 1);

        assertEquals(0, kidOnServer("Mia").getDeviceList().size());
        assertEquals(MIA_TAG, kidOnServer("Leo").getDeviceList().get(0).getMacaddress());
        assertEquals(0, kid("Mia").getDeviceList().size());
        // With its only tag gone, the first kid is in NO_KEEPER mode locally, and the tag screen's
        // bound tip names the new kid.
        assertEquals(IdaKidMode.NO_KEEPER, kid("Mia").getMode());
        assertTrue(((TextView) tag.findViewById(R.id.bound_tip)).getText().toString().contains("Leo"));

        // recoloured after the move, the tag stays with Leo
        tag.findViewById(R.id.type3).performClick();
        // The colour change after the move must update the tag under its new kid and not put it
        // back under the old one.
        Backend.waitFor(() -> kidOnServer("Leo").getDeviceList().size() == 1
                && kidOnServer("Leo").getDeviceList().get(0).getColor() == 2);
        assertEquals(0, kidOnServer("Mia").getDeviceList().size());
    }

    @Test
    public void aMovedTagKeepsItsColour() {
        ViewDeviceActivity tag = openMiasTag();
        tag.findViewById(R.id.type2).performClick();
        Backend.waitFor(() -> kidOnServer("Mia").getDeviceList().get(0).getColor() == 1);

        tag.findViewById(R.id.horizontalScrollView).findViewWithTag(String.valueOf(leo)).performClick();
        confirm();
        Backend.waitFor(() -> kid("Leo").getDeviceList().size() == 1);
        // The colour set before the move, 1 from type2, is still on the tag after the move.
        assertEquals(1, kidOnServer("Leo").getDeviceList().get(0).getColor());
    }

    @Test
    public void aColourTheServerMissesIsPutBack() {
        ViewDeviceActivity tag = openMiasTag();
        // With the backend stopped, the colour request fails; the screen shows server_error and
        // the local colour is set back to 0.
        Backend.stop();
        tag.findViewById(R.id.type3).performClick();
        Backend.waitFor(() -> tag.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, kid("Mia").getDeviceList().get(0).getColor());
    }

    @Test
    public void aTagIsDeleted() {
        ViewDeviceActivity tag = openMiasTag();

        tag.findViewById(R.id.del).performClick();
        confirm();
        // The screen finishes once the confirmed delete has gone through, and both the server and
        // the app lose the tag.
        Backend.waitFor(() -> tag.isFinishing());

        assertEquals(0, kidOnServer("Mia").getDeviceList().size());
        assertEquals(0, kid("Mia").getDeviceList().size());
    }

    @Test
    public void aSightedTagWithoutABatteryReadingShowsNone() {
        IdaDeviceInfo dev = kid("Mia").getDeviceList().get(0);
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        // The registered scan callbacks are copied into a new list before being called, so a
        // callback that adds or removes scan callbacks does not alter the list being iterated.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
                shadowOf(radio).getLeScanCallbacks())) {
            // Each callback hears the tag at RSSI -60 with a record giving transmit power -59.
            callback.onLeScan(radio.getRemoteDevice(MIA_TAG), -60, iBeaconRecord(-59));
        }
        Backend.waitFor(() -> dev.isFound());

        ViewDeviceActivity tag = openMiasTag();
        // The sighting marks the tag found, but its power stays -1, and the powerLine view is
        // hidden.
        assertEquals(-1, dev.getPower());
        assertEquals(View.INVISIBLE, tag.findViewById(R.id.powerLine).getVisibility());
    }

    @Test
    public void aBatteryReadingIsShownUpToAHundred() {
        kid("Mia").getDeviceList().get(0).setPower(130); // as a tag's reading is kept when sighted
        ViewDeviceActivity tag = openMiasTag();
        assertEquals(View.VISIBLE, tag.findViewById(R.id.powerLine).getVisibility());
        // A reading of 130 is shown capped at 100%.
        assertEquals("100%", ((TextView) tag.findViewById(R.id.powerTx)).getText().toString());
    }

    // advertising data as a tag sends it: flags, then Apple's iBeacon frame, padded to 62 bytes
    static byte[] iBeaconRecord(int txPower) {
        // The values are written as ints so entries above 0x7f need no casts; txPower & 0xff turns
        // a negative power such as -59 into its two's-complement byte value.
        int[] head = {
                0x02, 0x01, 0x06,
                0x1a, 0xff, 0x4c, 0x00, 0x02, 0x15,
                0xe2, 0xc5, 0x6d, 0xb5, 0xdf, 0xfb, 0x48, 0xd2, 0xb0, 0x60, 0xd0, 0xf5, 0xa7, 0x10, 0x96, 0xe0,
                0x01, 0x2c,
                0x80, 0x07,
                txPower & 0xff };
        byte[] record = new byte[62];
        for (int i = 0; i < head.length; i++) {
            // The cast to byte keeps the low eight bits of each entry; bytes after the header stay
            // zero up to the 62-byte length.
            record[i] = (byte) head[i];
        }
        return record;
    }
}
