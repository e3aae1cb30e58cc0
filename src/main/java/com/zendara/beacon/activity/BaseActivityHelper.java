package com.zendara.beacon.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.zendara.beacon.activity.customerview.DialogClickHelp;
import com.zendara.beacon.activity.customerview.LoadingView;
import com.zendara.beacon.activity.customerview.NoCancelLoadingView;

/**
 * Toasts, dialogs and loading views shared by BaseActivity and BaseFragmentActivity.
 */
class BaseActivityHelper {
	/** A view whose tag is set to this does nothing on click. */
	static final String TAG_IGNORE = "ignore";

	private final Activity activity;
	private final LoadingView loadingView = new LoadingView();
	private final NoCancelLoadingView noCancelLoadingView = new NoCancelLoadingView();
	/**
	 * These flags make a hide without a prior show do nothing.
	 */
	private boolean loadingShown = false;
	private boolean noCancelLoadingShown = false;

	BaseActivityHelper(Activity activity) {
		this.activity = activity;
	}

	/** The tag is kept on the view, so a later setTag or setViewEvent changes what a click sends. */
	static void setViewEvent(View v, String tag, View.OnClickListener listener) {
		// The listener is the screen itself; the tag is what tells the clicks apart.
		v.setTag(tag);
		v.setOnClickListener(listener);
	}

	/** The tag a click on v reports, or null when the view is muted with "ignore". */
	static String clickTag(View v) {
		Object tag = v.getTag();
		if (TAG_IGNORE.equals(tag)) {
			return null;
		}
		// A tag that is not a String throws ClassCastException here.
		return (String) tag;
	}

	void showTip(String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	void showLongTip(String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
	}

	void showAlert(String title, String msg, final DialogClickHelp onOk) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, clickOf(onOk))
				.show();
	}

	/** cancelText/okText null means the system's Cancel/OK. Cancel only closes the dialog. */
	void showConfirm(String msg, String cancelText, String okText, DialogClickHelp onOk) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(msg);
		if (okText == null) {
			builder.setPositiveButton(android.R.string.ok, clickOf(onOk));
		} else {
			builder.setPositiveButton(okText, clickOf(onOk));
		}
		if (cancelText == null) {
			// A null listener only dismisses the dialog.
			builder.setNegativeButton(android.R.string.cancel, null);
		} else {
			builder.setNegativeButton(cancelText, null);
		}
		builder.show();
	}

	/** One button and no way around it: back and outside taps do not close the dialog. */
	void showOneButton(String msg, String okText, DialogClickHelp onOk) {
		new AlertDialog.Builder(activity)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(okText, clickOf(onOk))
				.show();
	}

	/**
	 * A null onOk only closes the dialog.
	 */
	private static DialogInterface.OnClickListener clickOf(final DialogClickHelp onOk) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onOk != null) {
					onOk.onClick();
				}
			}
		};
	}

	void showLoading() {
		loadingView.show(activity);
		// Two shows need only one hide, because the flag is a plain boolean.
		loadingShown = true;
	}

	void hideLoading() {
		if (loadingShown) {
			loadingView.hide();
			loadingShown = false;
		}
	}

	/** tip null shows the default loading text. */
	void showNoCancelLoading(String tip) {
		if (tip == null) {
			noCancelLoadingView.noCancelShow(activity);
		} else {
			noCancelLoadingView.noCancelShow(activity, tip);
		}
		noCancelLoadingShown = true;
	}

	void hideNoCancelLoading() {
		if (noCancelLoadingShown) {
			noCancelLoadingView.hide();
			noCancelLoadingShown = false;
		}
	}
}
