package com.zendara.beacon.beacon.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.zendara.beacon.beacon.ble.radiusnetworks.ibeacon.IBeacon;

/**
 * Scans for iBeacons with the Bluetooth LE radio. Results and the end of each scan period are
 * delivered on the main thread.
 */
public class BLEManger {

	public interface BLEScanResultCallback {
		void onBLeScan(IBeacon beacon);
	}

	public interface BLEScanStopCallback {
		void onBLeScanStop();
	}

	private BluetoothAdapter mBluetoothAdapter = null;
	private BLEScanResultCallback mScanResultCallback;
	private BLEScanStopCallback mScanStopCallback;
	/**
	 * On the main looper, so mScanning and every callback are used on one thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private int mScanPeriod = 3000;
	private boolean mScanning = false;
	private boolean mLoop = false;

	// called by the radio on a binder thread
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Parsing happens on the binder thread; anything that is not an iBeacon is dropped
			// there.
			final IBeacon beacon = IBeacon.fromScanData(scanRecord, rssi, device);
			if (beacon == null) {
				return;
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Results posted before a stop but run after it are dropped.
					if (mScanning) {
						mScanResultCallback.onBLeScan(beacon);
					}
				}
			});
		}
	};

	// end of one scan period
	private Runnable mPeriodEnd = new Runnable() {
		@Override
		public void run() {
			if (mLoop) {
				// The scan keeps running; Android refuses too many scan starts in a short time.
				mHandler.postDelayed(mPeriodEnd, mScanPeriod);
			} else {
				stopScan();
			}
			// The state is cleared first: callers start the next scan from inside this call.
			mScanStopCallback.onBLeScanStop();
		}
	};

	public BLEManger(Context context, BLEScanResultCallback scanResultCallback,
			BLEScanStopCallback scanStopCallback) {
		mScanResultCallback = scanResultCallback;
		mScanStopCallback = scanStopCallback;
		// Without Bluetooth LE the adapter stays null. Scans then find nothing, but their periods
		// still end.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			BluetoothManager bluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager != null) {
				mBluetoothAdapter = bluetoothManager.getAdapter();
			}
		}
	}

	public boolean isInitialSuccess() {
		return mBluetoothAdapter != null;
	}

	/**
	 * Used by the next period posted, not the one already waiting.
	 */
	public void setScanPeriod(int ms) {
		mScanPeriod = ms;
	}

	/**
	 * One scan of the scan period, then onBLeScanStop. Without Bluetooth LE nothing is found,
	 * but onBLeScanStop still comes.
	 */
	public void startDiscovery() {
		// Ignored while scanning; a running loop stays a loop.
		if (mScanning) {
			return;
		}
		mLoop = false;
		startScan();
	}

	/**
	 * Scans period after period until stopBLE; onBLeScanStop marks the end of each period.
	 */
	public void startDiscoveryLoop() {
		// A single scan already running keeps going and now repeats.
		mLoop = true;
		if (!mScanning) {
			startScan();
		}
	}

	public void stopBLE() {
		mLoop = false;
		// Removes the pending period end, so onBLeScanStop does not come after stopBLE.
		mHandler.removeCallbacks(mPeriodEnd);
		stopScan();
	}

	private void startScan() {
		mScanning = true;
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
		mHandler.postDelayed(mPeriodEnd, mScanPeriod);
	}

	private void stopScan() {
		if (mScanning) {
			mScanning = false;
			if (mBluetoothAdapter != null) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	}
}
