/*
 * Shows a spinning progress dialog whose title, message and cancel label come from string
 * resources, each set in FontsManager's default font. show builds a new dialog on every call and
 * keeps only that one, so hide dismisses the most recent dialog and must not run before any show.
 */
package com.zendara.beacon.activity.customerview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;

import com.zendara.beacon.R;
import com.zendara.beacon.util.framework.TypefaceSpanEx;
import com.sloop.utils.fonts.FontsManager;

public class LoadingView {
	ProgressDialog mProgressDialog = null;

	public void show(Activity baseActivity) {
		mProgressDialog = new ProgressDialog(baseActivity);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setTitle(formatString(baseActivity.getResources()
				.getString(R.string.tip_message)));
		mProgressDialog.setMessage(formatString(baseActivity.getResources()
				.getString(R.string.loading)));
		mProgressDialog.setIndeterminate(false);
		// Cancelable, so the back key can also close the dialog.
		mProgressDialog.setCancelable(true);
		// The button's listener does nothing itself; pressing the button still dismisses the
		// dialog, as AlertDialog buttons do.
		mProgressDialog.setButton(formatString(baseActivity.getResources()
				.getString(R.string.cancel)),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface,
							int whichButton) {

					}
				});
		mProgressDialog.show();
	}

	private SpannableString formatString(String text) {
		Typeface font = FontsManager.defaultTypeface;
		SpannableString spannable = new SpannableString(text);
		// One span covers the whole text, so every character uses the font.
		spannable.setSpan(new TypefaceSpanEx(font), 0, spannable.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannable;
	}

	public void hide() {
		mProgressDialog.dismiss();
	}
}
