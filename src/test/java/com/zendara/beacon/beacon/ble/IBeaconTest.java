/*
 * Checks parsing of raw advertising records into IBeacon objects and the distance estimate made
 * from RSSI and transmit power. Two static builders make 62-byte records, one with an iBeacon
 * frame and one without, and BLEMangerTest uses them too. The tests compare the parsed fields with
 * the bytes put in and check that the distance rises as the RSSI falls.
 */
package com.zendara.beacon.beacon.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.zendara.beacon.beacon.ble.radiusnetworks.ibeacon.IBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

// the plain Application: these tests need none of the app's start-up
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IBeaconTest {

	// advertising data as a tag sends it: flags, then Apple's iBeacon frame, padded to 62 bytes
	static byte[] iBeaconRecord(int txPower) {
		// Only the last byte varies: the transmit power is masked to one byte, so -59 is stored as
		// its two's-complement form.
		int[] head = {
				0x02, 0x01, 0x06,
				0x1a, 0xff, 0x4c, 0x00, 0x02, 0x15,
				0xe2, 0xc5, 0x6d, 0xb5, 0xdf, 0xfb, 0x48, 0xd2, 0xb0, 0x60, 0xd0, 0xf5, 0xa7, 0x10, 0x96, 0xe0,
				0x01, 0x2c, // major 300
				0x80, 0x07, // minor 32775
				txPower & 0xff };
		// The bytes after the frame stay zero, up to the 62-byte length.
		byte[] record = new byte[62];
		for (int i = 0; i < head.length; i++) {
			record[i] = (byte) head[i];
		}
		return record;
	}

	// an Eddystone-UID frame: service data, no manufacturer data
	static byte[] otherRecord() {
		int[] head = {
				0x02, 0x01, 0x06,
				0x03, 0x03, 0xaa, 0xfe,
				0x17, 0x16, 0xaa, 0xfe, 0x00, 0xe7, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
				0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10, 0x00, 0x00 };
		// Padded to 62 zero bytes like the iBeacon record, so only the content differs between the
		// two.
		byte[] record = new byte[62];
		for (int i = 0; i < head.length; i++) {
			record[i] = (byte) head[i];
		}
		return record;
	}

	@Test
	public void parsesIBeaconFrame() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("C8:FD:19:4A:20:1E");
		// The RSSI comes from the argument and the transmit power from the record, so the two can
		// be checked apart.
		IBeacon beacon = IBeacon.fromScanData(iBeaconRecord(-59), -67, device);

		assertNotNull(beacon);
		assertEquals("C8:FD:19:4A:20:1E", beacon.getMac());
		assertEquals(-67, beacon.getRssi());
		assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", beacon.getProximityUuid());
		assertEquals(300, beacon.getMajor());
		assertEquals(32775, beacon.getMinor());
		assertEquals(-59, beacon.getTxPower());
		// A plain iBeacon frame gives -1 for this field.
		assertEquals(-1, beacon.getZendaraInfo().power);
	}

	@Test
	public void distanceGrowsAsRssiFalls() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("C8:FD:19:4A:20:1E");
		// Four RSSI values around the -59 transmit power: one stronger, one equal and two weaker.
		double near = IBeacon.fromScanData(iBeaconRecord(-59), -45, device).getAccuracy();
		double oneMetre = IBeacon.fromScanData(iBeaconRecord(-59), -59, device).getAccuracy();
		double far = IBeacon.fromScanData(iBeaconRecord(-59), -80, device).getAccuracy();
		double farther = IBeacon.fromScanData(iBeaconRecord(-59), -95, device).getAccuracy();

		assertTrue(near > 0 && near < 1.0);
		// At an RSSI equal to the transmit power the ratio is 1, so the estimate is 0.89976 +
		// 0.111, about 1.01, within the 0.05 allowed.
		assertEquals(1.0, oneMetre, 0.05);
		assertTrue(far > oneMetre);
		assertTrue(farther > far);
		// 0.89976 * (80/59)^7.7095 + 0.111
		assertEquals(9.52, far, 0.01);
	}

	@Test
	public void otherAdvertisementsAreNoIBeacon() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("C8:FD:19:4A:20:1E");
		assertNull(IBeacon.fromScanData(otherRecord(), -60, device));

		// same layout, but another company id
		byte[] record = iBeaconRecord(-59);
		record[5] = 0x59;
		// The same frame with one byte changed at index 5 must also give null, so the parse checks
		// that byte and not only the frame layout.
		assertNull(IBeacon.fromScanData(record, -60, device));
	}
}
