package com.zendara.beacon.beacon.ble.radiusnetworks.ibeacon;

import android.bluetooth.BluetoothDevice;

/**
 * One sighting of an iBeacon: the advertiser's address, the frame's proximity UUID, major, minor
 * and measured TX power, and the RSSI it was received with.
 */
public class IBeacon {

	private String mac;
	private String proximityUuid;
	private int major;
	private int minor;
	private int txPower;
	private int rssi;
	private ZendaraExtra zendaraInfo = new ZendaraExtra();

	private IBeacon(String mac, String proximityUuid, int major, int minor, int txPower, int rssi) {
		this.mac = mac;
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.txPower = txPower;
		this.rssi = rssi;
	}

	/**
	 * Parses the advertising data of one LE scan result. Returns null unless it holds a
	 * manufacturer specific AD structure with Apple's company id (0x004C), type 0x02 and
	 * length 0x15: 16 bytes proximity UUID, major, minor (big endian) and the signed TX power.
	 */
	public static IBeacon fromScanData(byte[] scanRecord, int rssi, BluetoothDevice device) {
		// Walks the length-prefixed AD structures.
		if (scanRecord == null) {
			return null;
		}
		int i = 0;
		while (i < scanRecord.length) {
			int len = scanRecord[i] & 0xff;
			// Stops at a zero length or at a structure that runs past the end of the record.
			if (len == 0 || i + len >= scanRecord.length) {
				break;
			}
			// len >= 26 guarantees bytes up to i + 26, the TX power, exist.
			if ((scanRecord[i + 1] & 0xff) == 0xff && len >= 26
					&& (scanRecord[i + 2] & 0xff) == 0x4c && (scanRecord[i + 3] & 0xff) == 0x00
					&& (scanRecord[i + 4] & 0xff) == 0x02 && (scanRecord[i + 5] & 0xff) == 0x15) {
				StringBuilder uuid = new StringBuilder();
				for (int k = 0; k < 16; k++) {
					// Hyphens before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 form.
					if (k == 4 || k == 6 || k == 8 || k == 10) {
						uuid.append('-');
					}
					uuid.append(String.format("%02x", scanRecord[i + 6 + k] & 0xff));
				}
				// Big endian: bytes 0x01 0x02 give 258.
				int major = ((scanRecord[i + 22] & 0xff) << 8) | (scanRecord[i + 23] & 0xff);
				int minor = ((scanRecord[i + 24] & 0xff) << 8) | (scanRecord[i + 25] & 0xff);
				// Read as a signed byte: 0xC5 gives -59.
				int txPower = scanRecord[i + 26];
				return new IBeacon(device.getAddress(), uuid.toString(), major, minor, txPower, rssi);
			}
			i += len + 1;
		}
		return null;
	}

	/**
	 * Distance in metres estimated from the TX power measured at 1 m and the received RSSI.
	 */
	private static double calculateAccuracy(int txPower, double rssi) {
		// Both values are negative dBm. A ratio below 1 means a stronger signal than at 1 m.
		// Example: rssi -50 and txPower -59 give about 0.19; equal values give about 1.01.
		double ratio = rssi / txPower;
		if (ratio < 1.0) {
			return Math.pow(ratio, 10);
		}
		return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
	}

	public String getMac() {
		return mac;
	}

	public int getRssi() {
		return rssi;
	}

	public double getAccuracy() {
		return calculateAccuracy(txPower, rssi);
	}

	public ZendaraExtra getZendaraInfo() {
		return zendaraInfo;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getTxPower() {
		return txPower;
	}
}
