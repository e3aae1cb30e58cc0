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
	 * These fields are never read; both showNotification methods use locals of the same names
	 * instead.
	 */
	private Notification mNotification;
	private NotificationManager mNotificationManager;

	private static NotificationUtil settings;

	private NotificationUtil() {
	}

	public static NotificationUtil getInstance() {
		// Lazy singleton with no locking, so the first calls should come from one thread or two
		// instances could be made.
		if (settings == null) {
			settings = new NotificationUtil();
		}
		return settings;
	}

	/**
	 * 显示通知（使用指定声音提示）
	 * 
	 * @param mContext
	 * @param strTitle
	 * @param strMsg
	 */
	public void showNotification(Context mContext, String strTitle,
			String strMsg) {
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 定义Notification的各种属性
		Notification mNotification = new Notification(R.drawable.wx_icon, strTitle,
				System.currentTimeMillis());
		// 设置定义的声音
		mNotification.sound = Uri.parse("android.resource://"
				+ mContext.getPackageName() + "/" + R.raw.cs);
		// DEFAULT_VIBRATE tells the system to use its own vibration, so it can take over from the
		// custom pattern set below.
		mNotification.defaults |= Notification.DEFAULT_VIBRATE;
		// 设置振动提示（效果需要真机测试）
		mNotification.vibrate = new long[] { 0, 100, 200, 300 };
		// 点击后自动取消通知
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		// 设置后可显示通知消息的时间
		mNotification.when = System.currentTimeMillis();
		// 设置PendingIntent
		Intent notificationIntent = new Intent(mContext, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the latest extras
		// overwrite earlier ones.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.setLatestEventInfo(mContext, strTitle, strMsg,
				contentIntent);
		// Id 0 is shared by both overloads, so each new notification replaces the one still
		// showing.
		mNotificationManager.notify(0, mNotification);
	}

	/**
	 * 显示通知（使用指定声音提示）
	 * 
	 * @param mContext
	 * @param strTitle
	 * @param strMsg
	 * @param startActivity
	 */
	public void showNotification(Context mContext, String strTitle,
			String strMsg, Class<?> startActivity) {
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 定义Notification的各种属性
		Notification mNotification = new Notification(R.drawable.wx_icon, strTitle,
				System.currentTimeMillis());
		// 设置定义的声音
		mNotification.sound = Uri.parse("android.resource://"
				+ mContext.getPackageName() + "/" + R.raw.cs);
		mNotification.defaults |= Notification.DEFAULT_VIBRATE;
		// 设置振动提示（效果需要真机测试）
		mNotification.vibrate = new long[] { 0, 100, 200, 300 };
		// 点击后自动取消通知
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		// 设置后可显示通知消息的时间
		mNotification.when = System.currentTimeMillis();
		// 设置PendingIntent
		Intent notificationIntent = new Intent(mContext, startActivity);
		// Same id and request code as the other overload, so a tap opens whichever activity was
		// posted last.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.setLatestEventInfo(mContext, strTitle, strMsg,
				contentIntent);
		mNotificationManager.notify(0, mNotification);
	}
}
