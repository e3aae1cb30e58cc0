/*
 * Gives each screen one BaseActivityHelper, created in onCreate, that every show and hide call
 * goes through, and registers the screen with BaseApplication. setContentView also applies the
 * app's fonts to the new layout. Subclasses only implement the three callbacks.
 */
package com.zendara.beacon.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.zendara.beacon.activity.customerview.DialogClickHelp;

/**
 * Base of the app's screens. Clicks on views bound with setViewEvent arrive as viewClick(tag), the
 * back key as backButtonCkick(), and the OK of showAlert as alertClick().
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

	private BaseActivityHelper mHelper;

	public abstract void viewClick(String tag);

	public abstract void alertClick();

	public abstract void backButtonCkick();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mHelper exists only after onCreate, so the show and hide methods need onCreate to have
		// run first.
		mHelper = new BaseActivityHelper(this);
		BaseApplication.getInstance().addActivity(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Runs after the layout is inflated, so the fonts reach the views just created.
		BaseApplication.getInstance().updateFonts(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButtonCkick();
			// Returning true consumes the key, so the back key closes the screen only when
			// backButtonCkick calls finish.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// A view tagged "ignore" gives null and never reaches viewClick, and so does a view whose
		// tag is null.
		String tag = BaseActivityHelper.clickTag(v);
		if (tag != null) {
			viewClick(tag);
		}
	}

	public void setViewEvent(View v, String tag) {
		BaseActivityHelper.setViewEvent(v, tag, this);
	}

	public String getStringFromValues(int resId) {
		return getResources().getString(resId);
	}

	public void showTip(String msg) {
		mHelper.showTip(msg);
	}

	public void showLongTip(String msg) {
		mHelper.showLongTip(msg);
	}

	public void showAlert(String title, String msg) {
		mHelper.showAlert(title, msg, new DialogClickHelp() {
			@Override
			public void onClick() {
				alertClick();
			}
		});
	}

	public void showConfirmEX(String msg, DialogClickHelp onOk) {
		// Null texts make the helper use the system Cancel and OK labels.
		mHelper.showConfirm(msg, null, null, onOk);
	}

	public void showConfirmEX(String msg, String cancelText, String okText, DialogClickHelp onOk) {
		mHelper.showConfirm(msg, cancelText, okText, onOk);
	}

	public void showConfirmStyle2(String msg, String okText, DialogClickHelp onOk) {
		// A single-button dialog that the back key and outside taps cannot close.
		mHelper.showOneButton(msg, okText, onOk);
	}

	public void showLoading() {
		mHelper.showLoading();
	}

	public void hideLoading() {
		mHelper.hideLoading();
	}

	public void showNoCancelLoading() {
		mHelper.showNoCancelLoading(null);
	}

	public void showNoCancelLoading(String tip) {
		mHelper.showNoCancelLoading(tip);
	}

	public void hideNoCancelLoading() {
		// Hiding when nothing is shown does nothing, so calling it twice is harmless.
		mHelper.hideNoCancelLoading();
	}
}
