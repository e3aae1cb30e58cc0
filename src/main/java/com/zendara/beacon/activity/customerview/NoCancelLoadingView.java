/*
 * Shows the same spinner dialog as LoadingView but with no cancel button and with cancelling
 * turned off, so only hide closes it. The second overload takes its message from the caller
 * instead of the loading string. hide needs a prior call to either overload and dismisses only the
 * dialog from the most recent one.
 */
package com.zendara.beacon.activity.customerview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;

import com.zendara.beacon.R;
import com.zendara.beacon.util.framework.TypefaceSpanEx;
import com.sloop.utils.fonts.FontsManager;

public class NoCancelLoadingView {
	ProgressDialog mProgressDialog = null;

	public void noCancelShow(Activity baseActivity) {
		mProgressDialog = new ProgressDialog(baseActivity);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setTitle(formatString(baseActivity.getResources()
				.getString(R.string.tip_message)));
		mProgressDialog.setMessage(formatString(baseActivity.getResources()
				.getString(R.string.loading)));
		mProgressDialog.setIndeterminate(false);
		// The back key cannot close it, so every show must be paired with hide.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	public void noCancelShow(Activity baseActivity, String tip) {
		mProgressDialog = new ProgressDialog(baseActivity);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setTitle(formatString(baseActivity.getResources()
				.getString(R.string.tip_message)));
		// The caller's text gets the same font span as the resource strings.
		mProgressDialog.setMessage(formatString(tip));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private SpannableString formatString(String text) {
		Typeface font = FontsManager.defaultTypeface;
		SpannableString spannable = new SpannableString(text);
		spannable.setSpan(new TypefaceSpanEx(font), 0, spannable.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannable;
	}

	public void hide() {
		mProgressDialog.dismiss();
	}
}
