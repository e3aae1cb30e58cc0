/*
 * A single shared instance is installed by init, which also keeps the context used to write files.
 * On a crash, uncaughtException first writes the report and then calls the handler that was there
 * before. This order lets the report reach disk before the usual crash handling runs.
 */
package com.zendara.beacon.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every uncaught exception, with the app version and device data, to
 * files/crash-&lt;time&gt;.log, then passes it on to the handler that was the default before init.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		// The old handler must be read before this one is installed; reading it after would store
		// this handler and send every crash back to itself.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrashInfo(thread, ex);
		// With no earlier default handler, nothing else happens once the report is written.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Thread thread, Throwable ex) {
		Date now = new Date();
		// Names have one-second resolution; a second crash in the same second reopens the same
		// file, and FileOutputStream empties it first.
		String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + ".log";
		File file = new File(mContext.getFilesDir(), name);
		try {
			PrintWriter pw = new PrintWriter(new FileOutputStream(file));
			try {
				pw.println("time=" + now);
				pw.println("thread=" + thread.getName());
				try {
					PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
					pw.println("versionName=" + pi.versionName);
					pw.println("versionCode=" + pi.versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					pw.println("version=unknown");
				}
				pw.println("brand=" + Build.BRAND);
				pw.println("model=" + Build.MODEL);
				pw.println("device=" + Build.DEVICE);
				pw.println("manufacturer=" + Build.MANUFACTURER);
				pw.println("fingerprint=" + Build.FINGERPRINT);
				pw.println("sdk=" + Build.VERSION.SDK_INT);
				pw.println("release=" + Build.VERSION.RELEASE);
				pw.println();
				ex.printStackTrace(pw);
			} finally {
				// Closing in finally flushes whatever was printed, even if a later print throws.
				pw.close();
			}
		} catch (Exception e) {
			// Write failures are only logged, so uncaughtException still goes on to the earlier
			// handler.
			Log.e(TAG, "could not write " + file, e);
		}
	}
}
