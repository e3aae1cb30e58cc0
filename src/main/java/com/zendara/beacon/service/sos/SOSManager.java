package com.zendara.beacon.service.sos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Starts the SOS search service now and then again at a fixed period.
 */
public class SOSManager {

	// poll period of the SOS service in seconds
	public static final int SECONDES = 60;
	// length of one BLE scan, in milliseconds (passed to BLEManger.setScanPeriod)
	public static final int BLE_SCANNING_MILLIS = 3000;

	public static void startSOSService(Context context, int seconds, Class<?> cls, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		// The same class and action with request code 0 give the same PendingIntent, so a second
		// call replaces the alarm rather than adding one.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// First run is now. ELAPSED_REALTIME alarms do not wake a sleeping device.
		long triggerAtTime = SystemClock.elapsedRealtime();
		// Multiplied as long, so large seconds values cannot overflow int.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, seconds * 1000L, pendingIntent);
	}
}
