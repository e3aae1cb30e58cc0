package com.zendara.beacon.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

/**
 * Plays a raw sound and vibrates for 200 ms. Each play uses its own MediaPlayer that is released
 * when the sound ends, so the manager holds nothing and may be used from any thread.
 */
public class BeepManager {
	private static final long VIBRATE_DURATION = 200L;

	private final Context mContext;
	private final int mRawResId;

	public BeepManager(Context context, int rawResId) {
		// The application context keeps no activity alive through this manager.
		mContext = context.getApplicationContext();
		mRawResId = rawResId;
	}

	public void playBeepSoundAndVibrate() {
		// create returns null when the resource cannot be played; the vibration still happens.
		MediaPlayer player = MediaPlayer.create(mContext, mRawResId);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Each player lives only until its sound ends.
					mp.release();
				}
			});
			player.start();
		}
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}
}
