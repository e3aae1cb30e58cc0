/*
 * Runs the BLE scan manager with a simulated Bluetooth adapter, turned on and with LE support
 * unless a test removes it. The advertise helper hands raw advertising records to the registered
 * LE scan callbacks on a separate thread and waits for it. Each test then steps the main looper's
 * clock to see when beacons are reported and when the stop callback fires. The tests cover a
 * single timed scan, scans restarted from the stop callback, a looping scan that keeps one
 * callback registered, and a device without LE.
 */
package com.zendara.beacon.beacon.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zendara.beacon.beacon.ble.radiusnetworks.ibeacon.IBeacon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// the plain Application: these tests need none of the app's start-up
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BLEMangerTest {

	/**
	 * The application context, which both the manager and the package-manager shadow use.
	 */
	private Context context;
	/**
	 * Shadow of the default adapter, used to switch it on and to read the registered LE callbacks.
	 */
	private ShadowBluetoothAdapter radio;
	private final List<IBeacon> found = new ArrayList<IBeacon>();
	/**
	 * For each reported beacon, whether it arrived on the main thread, kept in step with found.
	 */
	private final List<Boolean> foundOnMainThread = new ArrayList<Boolean>();
	/**
	 * Counts stop-callback calls, and the tests compare this count with the looper time passed.
	 */
	private int stops = 0;

	private BLEManger.BLEScanResultCallback onScan = new BLEManger.BLEScanResultCallback() {
		@Override
		public void onBLeScan(IBeacon beacon) {
			found.add(beacon);
			foundOnMainThread.add(Looper.getMainLooper().getThread() == Thread.currentThread());
		}
	};

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		radio = shadowOf(BluetoothAdapter.getDefaultAdapter());
		radio.setEnabled(true);
	}

	// hands one advertisement to every registered LE scan callback from another thread, as the radio does
	private void advertise(final String mac, final int rssi, final byte[] record) throws InterruptedException {
		final BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
		// A copy is taken so that the helper thread walks a fixed list even if the manager
		// registers or removes callbacks meanwhile.
		final List<BluetoothAdapter.LeScanCallback> callbacks =
				new ArrayList<BluetoothAdapter.LeScanCallback>(radio.getLeScanCallbacks());
		Thread binder = new Thread(new Runnable() {
			@Override
			public void run() {
				for (BluetoothAdapter.LeScanCallback cb : callbacks) {
					cb.onLeScan(device, rssi, record);
				}
			}
		});
		binder.start();
		// Joining makes sure every callback has run before the test goes on, so anything the
		// manager posts is already queued.
		binder.join();
	}

	@Test
	public void reportsBeaconOnMainThreadAndStopsAfterPeriod() throws Exception {
		BLEManger manager = new BLEManger(context, onScan, new BLEManger.BLEScanStopCallback() {
			@Override
			public void onBLeScanStop() {
				stops++;
			}
		});
		assertTrue(manager.isInitialSuccess());
		manager.setScanPeriod(3000);
		manager.startDiscovery();
		// Starting a scan registers exactly one LE callback with the adapter.
		assertEquals(1, radio.getLeScanCallbacks().size());

		advertise("C8:FD:19:4A:20:1E", -62, IBeaconTest.iBeaconRecord(-59));
		// The second record is not an iBeacon frame, so it must not be reported.
		advertise("11:22:33:44:55:66", -50, IBeaconTest.otherRecord());
		// Nothing is reported until the main looper runs, so beacons reach the listener through a
		// post to the main thread.
		assertTrue(found.isEmpty());
		ShadowLooper.idleMainLooper();

		assertEquals(1, found.size());
		// Only the iBeacon record was reported, carrying the device address and the RSSI passed to
		// the callback.
		assertEquals("C8:FD:19:4A:20:1E", found.get(0).getMac());
		assertEquals(-62, found.get(0).getRssi());
		assertTrue(foundOnMainThread.get(0));
		assertEquals(0, stops);

		// The stop comes exactly at the 3000 ms period: 2999 ms is not enough, and 1 ms more
		// brings it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
		assertEquals(0, stops);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(1, stops);
		assertTrue(radio.getLeScanCallbacks().isEmpty());

		// A plain scan stops once and does not restart by itself, so ten more seconds add no stop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, stops);
	}

	@Test
	public void nextScanCanStartFromStopCallback() throws Exception {
		// A one-element array lets the stop callback reach the manager, which is created only
		// after the callback object.
		final BLEManger[] manager = new BLEManger[1];
		manager[0] = new BLEManger(context, onScan, new BLEManger.BLEScanStopCallback() {
			@Override
			public void onBLeScanStop() {
				stops++;
				// The stop callback restarts a scan only while fewer than three stops have come,
				// which gives rounds ending at 3000, 6000 and 9000 ms.
				if (stops < 3) {
					manager[0].setScanPeriod(3000);
					manager[0].startDiscovery();
				}
			}
		});
		manager[0].setScanPeriod(3000);
		manager[0].startDiscovery();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(1, stops);
		// the second round scans again
		assertEquals(1, radio.getLeScanCallbacks().size());
		advertise("C8:FD:19:4A:20:1E", -70, IBeaconTest.iBeaconRecord(-59));
		ShadowLooper.idleMainLooper();
		assertEquals(1, found.size());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		// 6000 ms more ends the second and third rounds, and after the third stop nothing is
		// restarted, so no callback stays registered.
		assertEquals(3, stops);
		assertTrue(radio.getLeScanCallbacks().isEmpty());
	}

	@Test
	public void loopKeepsOneScanUntilStopped() throws Exception {
		BLEManger manager = new BLEManger(context, onScan, new BLEManger.BLEScanStopCallback() {
			@Override
			public void onBLeScanStop() {
				stops++;
			}
		});
		manager.setScanPeriod(3000);
		// The loop restarts scanning by itself after each period.
		manager.startDiscoveryLoop();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
		assertEquals(3, stops);
		// After three periods and three stops there is still exactly one registered callback, so
		// restarts do not pile callbacks up.
		assertEquals(1, radio.getLeScanCallbacks().size());
		advertise("C8:FD:19:4A:20:1E", -70, IBeaconTest.iBeaconRecord(-59));
		ShadowLooper.idleMainLooper();
		assertEquals(1, found.size());

		manager.stopBLE();
		// stopBLE removes the callback at once, and the next 9000 ms bring no further stop.
		assertTrue(radio.getLeScanCallbacks().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
		assertEquals(3, stops);
	}

	@Test
	public void withoutBluetoothLeStopStillComes() {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		BLEManger manager = new BLEManger(context, onScan, new BLEManger.BLEScanStopCallback() {
			@Override
			public void onBLeScanStop() {
				stops++;
			}
		});
		// Without the LE feature, setup reports failure, but a scan can still be asked for.
		assertFalse(manager.isInitialSuccess());
		manager.setScanPeriod(3000);
		manager.startDiscovery();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// Even with no scan possible, the stop callback comes after one period, so callers that
		// restart from it keep running.
		assertEquals(1, stops);
	}
}
