/*
 * Handles the keyboard action key for a group of text fields. On a Done action, when a network
 * task was supplied, it hides the keyboard, shows the activity's loading indicator and hands the
 * task to NetHelpHandler. On a Next action it moves focus to the field that follows the acting one
 * in the array. The decision rests on the field's own imeOptions rather than the actionId
 * argument.
 */
package com.zendara.beacon.util.framework;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.zendara.beacon.activity.BaseActivity;
import com.zendara.beacon.util.Validate;
import com.zendara.beacon.util.nethelper.NetHelpHandler;
import com.zendara.beacon.util.nethelper.NetHelpInterface;

/**
 * 针对多个文本框的自定义事件响应
 *
 */
public class TextViewOnEditorActionListener implements
		TextView.OnEditorActionListener {
	private TextView[] textViews;
	private BaseActivity baseActivity;
	private NetHelpInterface handlerInterface;

	/**
	 * Without a handlerInterface the Done branch never fires, so only Next navigation works.
	 */
	public TextViewOnEditorActionListener(TextView[] textViews,
			BaseActivity baseActivity) {
		this.textViews = textViews;
		this.baseActivity = baseActivity;
	}

	public TextViewOnEditorActionListener(TextView[] textViews,
			BaseActivity baseActivity, NetHelpInterface handlerInterface) {
		this.textViews = textViews;
		this.baseActivity = baseActivity;
		this.handlerInterface = handlerInterface;
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		boolean isOver = true;
		int imeAction = textView.getImeOptions();
		// A null event maps to 0, which equals ACTION_DOWN, so key-less IME actions count as a
		// press.
		int eventCode = event == null ? 0 : event.getAction();
		// imeOptions is compared whole, so a field that carries extra IME flags matches neither
		// branch.
		if (imeAction == EditorInfo.IME_ACTION_DONE && eventCode == KeyEvent.ACTION_DOWN && handlerInterface != null) {//网络请求回调
			TextViewOnEditorActionListener.closeKeyBoard(baseActivity);
			baseActivity.showLoading();
			NetHelpHandler.getHandler().start(handlerInterface);
			return isOver;
		} else if (imeAction == EditorInfo.IME_ACTION_NEXT && eventCode == KeyEvent.ACTION_DOWN) {//多个文本框
			if (Validate.isBlank(textViews)) {
				// Returning false lets the default editor-action handling run.
				return false;
			}
			// index runs one ahead of i. With three fields and the action on textViews[1], index
			// is 2 and textViews[2] gets focus. On the last field index equals length, so the loop
			// ends and false is returned.
			int index = 0;
			for (int i = 0; i < textViews.length; i++) {
				index++;
				if (textView.equals(textViews[i])) {
					if (index < textViews.length) {
						// Made focusable first because requestFocus does nothing on a view that
						// cannot take focus.
						textViews[index].setFocusable(true);
						textViews[index].requestFocus();
						return isOver;
					}
				}
			}
		}
		return isOver = false;
	}

	/**
	 * 隐藏键盘.
	 */
	public static void closeKeyBoard(BaseActivity baseActivity) {
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) baseActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard through the window token of the activity's decor view.
		if (imm != null) {
			imm.hideSoftInputFromWindow(baseActivity.getWindow().getDecorView()
					.getWindowToken(), 0);
		}
	}

}
