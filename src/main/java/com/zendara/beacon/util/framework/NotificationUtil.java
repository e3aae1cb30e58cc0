/*
 * Builds and posts a status-bar notification with a sound taken from the app's raw resources, a
 * vibration pattern and auto-cancel, whose tap opens either MainActivity or an activity the caller
 * names. getInstance returns one lazily created shared instance. Both showNotification methods
 * build everything locally on each call and post under notification id 0, so each call replaces
 * whatever notification an earlier call left showing.
 */
package com.zendara.beacon.util.framework;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zendara.beacon.R;
import com.zendara.beacon.activity.MainActivity;

/**
 * 
 * 显示notifation帮助类 .
 *
 */
public class NotificationUtil {
	/**
	 * These fields are never read; both showNotification methods use locals instead.
	 */
	private Notification mNotification;
	private NotificationManager mNotificationManager;

	/**
	 * Shared instance, created on the first getInstance call and returned unchanged afterwards.
	 */
	private static NotificationUtil settings;

	private NotificationUtil() {
	}

	public static NotificationUtil getInstance() {
		if (settings == null) {
			settings = new NotificationUtil();
		}
		return settings;
	}

	/**
	 * 显示通知（使用指定声音提示）
	 * 
	 * @param context
	 * @param strTitle
	 * @param strMsg
	 */
	public void showNotification(Context context, String strTitle,
			String strMsg) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 定义Notification的各种属性
		Notification notification = new Notification(R.drawable.wx_icon, strTitle,
				System.currentTimeMillis());
		// 设置定义的声音
		notification.sound = Uri.parse("android.resource://"
				+ context.getPackageName() + "/" + R.raw.cs);
		// DEFAULT_SOUND is not added here, so the sound set just above is the one that plays.
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// 设置振动提示（效果需要真机测试）
		notification.vibrate = new long[] { 0, 100, 200, 300 };
		// 点击后自动取消通知
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// 设置后可显示通知消息的时间
		notification.when = System.currentTimeMillis();
		// 设置PendingIntent
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT means a matching PendingIntent that already
		// exists is updated rather than duplicated.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, strTitle, strMsg,
				contentIntent);
		// The fixed id 0 means a new notification replaces the previous one instead of stacking
		// beside it.
		notificationManager.notify(0, notification);
	}

	/**
	 * 显示通知（使用指定声音提示）
	 * 
	 * @param context
	 * @param strTitle
	 * @param strMsg
	 * @param startActivity
	 */
	public void showNotification(Context context, String strTitle,
			String strMsg, Class<?> startActivity) {
		// Same steps as the other overload; only the activity opened on tap differs.
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 定义Notification的各种属性
		Notification notification = new Notification(R.drawable.wx_icon, strTitle,
				System.currentTimeMillis());
		// 设置定义的声音
		notification.sound = Uri.parse("android.resource://"
				+ context.getPackageName() + "/" + R.raw.cs);
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// 设置振动提示（效果需要真机测试）
		notification.vibrate = new long[] { 0, 100, 200, 300 };
		// 点击后自动取消通知
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// 设置后可显示通知消息的时间
		notification.when = System.currentTimeMillis();
		// 设置PendingIntent
		Intent notificationIntent = new Intent(context, startActivity);
		// The tap opens startActivity, which must be an Activity subclass for getActivity to
		// launch it.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, strTitle, strMsg,
				contentIntent);
		// Shares id 0 with the other overload, so calls to either method replace each other's
		// notification.
		notificationManager.notify(0, notification);
	}
}
