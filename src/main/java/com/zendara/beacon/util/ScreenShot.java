package com.zendara.beacon.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screenshot of an activity's window, saved as a PNG in the app's pictures folder and announced to
 * the media scanner.
 */
public class ScreenShot {
	private static final String TAG = "ScreenShot";

	/** Draws the whole decor view (status area included) into a new bitmap. */
	public static Bitmap takeScreenShot(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// The decor must be laid out; a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Writes the bitmap to screenshot_&lt;millis&gt;.png in the app's external pictures folder, or in
	 * its files folder when there is no external storage. Returns the file's path, or null when it
	 * could not be written.
	 */
	public static String saveImageToPath(Context context, Bitmap bitmap) {
		// Null when external storage is unavailable.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		dir.mkdirs();
		// Named by the millisecond, so two saves within the same millisecond overwrite each other.
		File file = new File(dir, "screenshot_" + System.currentTimeMillis() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless; the quality value is ignored.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				// Closed in finally. An IOException from close also leads to null.
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "could not write " + file, e);
			return null;
		}
		return file.getAbsolutePath();
	}

	/** Asks the media scanner to add the file, so galleries show it. */
	public static void notifyToGallery(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)));
		context.sendBroadcast(intent);
	}
}
