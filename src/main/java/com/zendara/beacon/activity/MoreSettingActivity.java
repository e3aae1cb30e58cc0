/*
 * Shows the "more settings" menu and sends the user to the screen behind each row. Each row is
 * registered with setViewEvent under a tag, and viewClick compares the incoming tag against those
 * same tags to pick a navi2 helper. Most helpers open the target screen and finish this one. The
 * change-phone popup is the exception and leaves this screen open underneath. Change account first
 * asks for confirmation, then logs the user out through the MainActivity static instance and opens
 * the login screen.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.DialogClickHelp;
import com.zendara.beacon.util.ConstantTable;

public class MoreSettingActivity extends BaseActivity {
	private LinearLayout	mLinearLayout4Back			= null;
	private LinearLayout	mLinearLayout4Change_phone	= null;
	private LinearLayout	mLinearLayout4Change_account= null;
	private LinearLayout	mLinearLayout4Change_language=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_setting);
		initView();
	}

	private void initView() {
		mLinearLayout4Back = (LinearLayout) findViewById(R.id.btn_back);
		setViewEvent(mLinearLayout4Back, ConstantTable.EVENT_BACK);

		mLinearLayout4Change_phone = (LinearLayout) findViewById(R.id.change_phone);
		setViewEvent(mLinearLayout4Change_phone, ConstantTable.EVENT_LOGOUT);

		mLinearLayout4Change_account = (LinearLayout) findViewById(R.id.change_account);
		setViewEvent(mLinearLayout4Change_account, ConstantTable.EVENT_CHANGE_ACCOUNT);

		mLinearLayout4Change_language = (LinearLayout) findViewById(R.id.change_language);
		setViewEvent(mLinearLayout4Change_language, ConstantTable.EVENT_CHANGE_LANGUAGE);

		// These last three rows are not kept in fields because only their tag registration
		// matters, so one local is reused for all of them. Two of them use literal tags, which
		// viewClick must match string for string.
		View row = findViewById(R.id.change_sensitivity);
		setViewEvent(row, ConstantTable.EVENT_CHANGE_SENSITIVITY);
		
		row = findViewById(R.id.too_far_setting);
		setViewEvent(row, "too_far_setting");
		
		row = findViewById(R.id.locationmodel_setting);
		setViewEvent(row, "locationmodel_setting");
	}

	@Override
	public void viewClick(String tag) {
		// A null tag, or a tag not listed below, does nothing.
		if(tag != null){
			if(tag.equals(ConstantTable.EVENT_BACK)){
				finish();
			}else if(tag.equals(ConstantTable.EVENT_LOGOUT)){
				navi2Logout();
			}else if(tag.equals(ConstantTable.EVENT_CHANGE_ACCOUNT)){
				navi2Changeaccount();
			}else if(tag.equals(ConstantTable.EVENT_CHANGE_LANGUAGE)){
				navi2changeLanguage();
			}else if(tag.equals(ConstantTable.EVENT_CHANGE_SENSITIVITY)){
				navi2ChangeSensitivity();
			}else if(tag.equals("locationmodel_setting")){
				navi2ChangeLocaltionModeSetting();
			}else if(tag.equals("too_far_setting")){
				navi2ChangeToofarSetting();
			}

		}
	}
	
	/**
	 * This helper and the next three all call finish() after startActivity. Back from the target
	 * screen therefore skips this menu.
	 */
	private void navi2ChangeLocaltionModeSetting(){
		Intent it = new Intent(MoreSettingActivity.this,ChangeLocaltionModeActivity.class);
		startActivity(it);
		finish();
	}
	
	private void navi2ChangeToofarSetting(){
		Intent it = new Intent(MoreSettingActivity.this,TooFarSettingActivity.class);
		startActivity(it);
		finish();
	}

	private void navi2ChangeSensitivity(){
		Intent it = new Intent(MoreSettingActivity.this,SensitivitySettingActivity.class);
		startActivity(it);
		finish();
	}

	private void navi2changeLanguage(){
		Intent it = new Intent(MoreSettingActivity.this,ChangeLanguageActivity.class);
		startActivity(it);
		finish();
	}

	@Override
	public void alertClick() {}

	/**
	 * The dialog text is the change_account string with "?" appended. Only the confirm callback
	 * goes on to log out.
	 */
	public void navi2Changeaccount(){
		showConfirmEX(getStringFromValues(R.string.change_account) + "?", new DialogClickHelp() {
			@Override
			public void onClick() {
				navi2LogoutMain();
			}
		});
	}

	public void navi2Logout(){
		navi2ChangePhone();
	}

	/**
	 * Unlike the other targets, this one does not finish, so the menu stays underneath the popup.
	 */
	private void navi2ChangePhone(){
		Intent it = new Intent(MoreSettingActivity.this,PopupChangePhone.class);
		startActivity(it);
	}

	/**
	 * If the MainActivity instance is gone, nothing is logged out or opened. Only an error is
	 * written to the log, and this screen stays open.
	 */
	private void navi2LogoutMain(){
		if(MainActivity.mainActivity != null){
			MainActivity.mainActivity.logoutUser();
			Intent it = new Intent(MoreSettingActivity.this,LoginActivity.class);
			startActivity(it);
			finish();
		}else{
			Log.e("TAG", "Something Wrong...");
		}
	}

	@Override
	public void backButtonCkick() {
		finish();
	}
}
