package com.zendara.beacon.service.sos;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zendara.beacon.R;
import com.zendara.beacon.util.framework.NotificationUtil;

import java.util.List;

/**
 * Foreground-watch service: a background thread wakes every 10 minutes and posts a reminder
 * notification once the app has stayed out of the foreground long enough.
 */
public class AppStatusService extends Service {
	private String PACKAGE_NAME = "com.zendara.beacon";
	private ActivityManager activityManager;
	private volatile int mNLoop4Background = 0;
	private Thread mLoop = null;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private AppStatusBinder mBinder = new AppStatusBinder();

	public class AppStatusBinder extends Binder {
		public AppStatusService getService() {
			return AppStatusService.this;
		}
	}

	/**
	 * Restarts the background count, so the next reminder needs a full twelve background polls
	 * again.
	 */
	public void lanchFromBack() {
		mNLoop4Background = 0;
		Log.e("TAG", "lanchFromBack................");
	}

	/**
	 * Starts the polling thread once; later calls (another bind or start command) keep it, and
	 * onDestroy ends it.
	 */
	public void runLoog() {
		// 用于管理手机的应用
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		PACKAGE_NAME = getPackageName();
		if (mLoop != null) {
			return;
		}
		mLoop = new Thread() {  // new一个子类的对象,并且执行run方法   
			@Override
			public void run() {
				try {
					while (true) {
						Thread.sleep(1000 * 60 * 10);// 让一个线程暂停10分钟,然后继续
						checkAppStatus();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		mLoop.start();
	}

	/**
	 * One poll of the loop above: counts a background poll and posts the reminder on the twelfth.
	 */
	void checkAppStatus() {
		if (!isAppOnForeground()) {
			mNLoop4Background++;
			// Twelve 10-minute polls in the background is 120 minutes; resetting
			// to 10 below means the reminder repeats every further two polls, i.e.
			// every 20 minutes.
			if (mNLoop4Background == 12) { //  2 hours
				NotificationUtil.getInstance()
						.showNotification(
								AppStatusService.this,
								getResources()
										.getString(
												R.string.app_backgroud_title),
								getResources()
										.getString(
												R.string.app_backgroud_tip));
				// Keeps the counter below 12 so the equality check fires again
				// after two more background polls rather than never.
				mNLoop4Background = 10;
			}
		} else {
			// Any foreground poll restarts the two-hour count from zero.
			mNLoop4Background = 0;
		}
	}

	public int onStartCommand(android.content.Intent intent, int flags,
			int startId) {
		runLoog();
		return super.onStartCommand(intent, flags, startId);
	};

	@Override
	public void onDestroy() {
		// the sleeping thread ends on the interrupt
		if (mLoop != null) {
			mLoop.interrupt();
		}
		super.onDestroy();
	}

	// 判断app在前台还是后台
	private boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device 当前运行的应用程序的一个清单
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// A null process list counts as background, which advances the counter.
		if (appProcesses == null) //判断当前的运行的应用程序不为空
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			//判断当前程序的名字
			if (appProcess.processName.equals(PACKAGE_NAME)
					//The relative importance level that the system places on this process.
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
