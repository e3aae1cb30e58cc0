/*
 * Looks for the devices the server lists and reports each one the phone's BLE scan finds. onCreate
 * publishes the instance statically and wires a BLE scanner whose results go to processBLEResult.
 * Each start request spawns a PollingThread that, once login info is available, caches the current
 * location and asks the server for the device list. The asynchronous reply replaces
 * mIdaDeviceInfoList and only then starts scanning and location monitoring, so scan results can
 * match devices only after that reply. onDestroy stops scanning and monitoring and clears the
 * static instance.
 */
package com.zendara.beacon.service.sos;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.zendara.beacon.MapController.IdaLBS.IdaLocationUtil;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.LoginActivity;
import com.zendara.beacon.beacon.ble.BLEManger;
import com.zendara.beacon.beacon.ble.radiusnetworks.ibeacon.IBeacon;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.nethelper.NetHelpHandler;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

// 后台服务
public class SOSService extends Service {

	/**
	 * Set in onCreate so other code can reach the running service statically; cleared in
	 * onDestroy.
	 */
	public static SOSService sosServiceInstance = null;
	public static final String ACTION = SOSService.class.getSimpleName();

	private BLEManger mBleManger = null;
	private ArrayList<IdaDeviceInfo> mIdaDeviceInfoList = new ArrayList<IdaDeviceInfo>();
	private ArrayList<Boolean> mIdaDeviceFound = new ArrayList<Boolean>();
	/**
	 * These stay -1 until a PollingThread run copies the location in, which happens before the
	 * server request, so every report carries that snapshot rather than a newer fix from the
	 * location monitor.
	 */
	private double mLatitude = -1;
	private double mLongitude = -1;
	private String mLocationDetail = "";

	private NotificationManager mNotificationManager;
	private Notification mNotification;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// init the net data control
		NetHelpHandler.getHandler();
		sosServiceInstance = this;
		initNotificationManager();

		NetHelpHandler.getHandler();
		// Scan results reach processBLEResult with the beacon's MAC and accuracy; nothing is
		// scanned until startBLE runs from the server reply.
		mBleManger = new BLEManger(getApplicationContext(),
				new BLEManger.BLEScanResultCallback() {
					@Override
					public void onBLeScan(IBeacon bleDev) {
						processBLEResult(bleDev.getMac(), bleDev.getAccuracy());
					}
				}, new BLEManger.BLEScanStopCallback() {
					@Override
					public void onBLeScanStop() {
						Log.w("SOSServer", "stop");
					}
				});
	}

	/**
	 * Linear search by MAC that stops at the first matching entry. The found flag lives on the
	 * IdaDeviceInfo object, so if one MAC is seen three times while that object stays in the list,
	 * sendSOSFound runs once.
	 */
	private void processBLEResult(String devMac, double dis) {
		Iterator<IdaDeviceInfo> iter = mIdaDeviceInfoList.iterator();
		while (iter.hasNext()) {
			IdaDeviceInfo dev = iter.next();
			if (devMac.equals(dev.getMacaddress())) {
				if (!dev.isFound()) {
					dev.setFound(true);
					sendFound2Server(dev, dis, mLatitude, mLongitude,
							mLocationDetail);
				}
				break;
			}
		}
	}

	private void sendFound2Server(IdaDeviceInfo dev, double dis, double lat,
			double lon, String locationDetail) {
		NetServiceHelper.sendSOSFound(this, null, dev, dis, lat, lon,
				locationDetail);
	}

	/**
	 * Every start request spawns a new PollingThread, so two starts issue two server requests and
	 * two list reloads.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		new PollingThread().start();
	}

	private void startBLE() {
		// Scanning is skipped when the manager failed to initialise, but location monitoring still
		// starts.
		if ((mBleManger != null) && (mBleManger.isInitialSuccess())) {
			mBleManger.setScanPeriod(SOSManager.BLE_SCANNING_MILLIS);
			mBleManger.startDiscovery();
		}
		IdaLocationUtil.getInstance(getBaseContext()).startMonitor();
	}

	public void stopBLE() {
		if ((mBleManger != null) && (mBleManger.isInitialSuccess())) {
			mBleManger.stopBLE();
		}
		IdaLocationUtil.getInstance(getBaseContext()).stopMonitor();
		Log.w("SOSService", "___STOP__SERVICE___");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopBLE();
		sosServiceInstance = null;
	}

	private void initNotificationManager() {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// 定义通知栏展现的内容信息
		mNotification = new Notification();
		mNotification.icon = R.drawable.ic_launcher_small;
		mNotification.tickerText = "New Message";

		mNotification.defaults |= Notification.DEFAULT_SOUND;
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
	}

	private void showNotification(String arg) {
		mNotification.when = System.currentTimeMillis();
		// 定义通知栏展现的内容信息
		Intent notificationIntent = new Intent(this, LoginActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and notify id 0
		// replaces the previous notification instead of adding another.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.setLatestEventInfo(this, "SOS", "社区紧急求助列表【" + arg + "】",
				contentIntent);
		mNotificationManager.notify(0, mNotification);
	}

	/**
	 * Restores the user from the saved login preferences; a missing id reads as -1, which
	 * hasLoginInfo treats as no user.
	 */
	private void reloadLoginInfo() {
		SharedPreferences spLogin = SOSService.this.getSharedPreferences(
				ConstantTable.SPNAME_LOGIN_INFO, MODE_PRIVATE);
		NetServiceHelper.userName = spLogin.getString("name", "");
		NetServiceHelper.userPwd = NetServiceHelper.userName;
		NetServiceHelper.userId = new Integer(spLogin.getInt("id", -1));

		NetServiceHelper.updateServerHost(NetServiceHelper.userName);
	}

	private String callSOSServer() {
		NetServiceHelper.getSOSKIDS(this, new NetServiceHelper.asyHttpResponseCallback() {
			@Override
			public void callBack(int nType, Object o) {
				// The list is cleared before the result is checked, so a failed reply, or one
				// without "devs", leaves nothing to match and BLE is not started.
				mIdaDeviceInfoList.clear();
				if (nType == 1) {
					Map<String, Object> ret = (Map<String, Object>) o;
					if (ret != null) {
						ArrayList<IdaDeviceInfo> objAry = (ArrayList<IdaDeviceInfo>) ret
								.get("devs");
						if (objAry != null) {
							mIdaDeviceInfoList.addAll(objAry);
							startBLE();
						}
					}
				}
			}
		});
		return null;
	}

	// reloads the saved login info when no user id is set
	private boolean hasLoginInfo() {
		// -1 means no user; one reload from preferences is tried, and if the id is still -1 the
		// polling run does nothing.
		if (NetServiceHelper.userId == -1) {
			reloadLoginInfo();
			if (NetServiceHelper.userId == -1) {
				return false;
			}
		}
		return true;
	}

	class PollingThread extends Thread {
		@Override
		public void run() {
			// request the SOS devices from the server with the current location
			if (hasLoginInfo()) {
				mLatitude = IdaLocationUtil.getInstance(getBaseContext())
						.getLatitude();
				mLongitude = IdaLocationUtil.getInstance(getBaseContext())
						.getLongitude();
				mLocationDetail = IdaLocationUtil.getInstance(getBaseContext())
						.getAddress();
				callSOSServer();
				Log.w("SOSService", "polling thread run!");
			}
		}
	}
}
