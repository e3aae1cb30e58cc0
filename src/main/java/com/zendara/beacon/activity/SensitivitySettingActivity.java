/*
 * Lists three RSSI sensitivity choices and marks the current one by showing only its check button.
 * Tapping a row first asks for confirmation. After that, the choice is written into the shared
 * static fields of ConstantTable, the averaging time is recomputed from its baseline, and the main
 * activity is asked to store it.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.DialogClickHelp;
import com.zendara.beacon.util.ConstantTable;

public class SensitivitySettingActivity extends	  BaseActivity {

	private Button mButtonSlow;
	private Button mButtonNormal;
	private Button mButtonFast;
	
	/**
	 * These are offsets added to RSSI_MAX_AVG_TIME_BASELINE: HIGHT makes the averaging time 15000
	 * shorter than the baseline, and LOW makes it 15000 longer.
	 */
	private int NORMAL 	= 0;
	private int HIGHT 	= -15000;
	private int LOW 		= 15000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensitivity_setting);
		
		mButtonSlow 	= (Button)findViewById(R.id.zh_btn);
		mButtonNormal 	= (Button)findViewById(R.id.zh_rtw_btn);
		mButtonFast 	= (Button)findViewById(R.id.en_btn);
		
		setViewEvent(findViewById(R.id.btn_back), ConstantTable.EVENT_BACK);
		
		// The row tags "l", "n" and "h" come back through viewClick as LOW, NORMAL and HIGHT.
		setViewEvent(findViewById(R.id.zh), "l");
		
		setViewEvent(findViewById(R.id.zh_rtw), "n");
		
		setViewEvent(findViewById(R.id.en), "h");
		
		updateCheckButton();
	}
	
	/**
	 * All three check marks are hidden first, so at most one is visible afterwards; a
	 * RSSI_SENSITIVITY value that matches none of the three leaves all of them hidden.
	 */
	private void updateCheckButton()
	{
		mButtonFast.setVisibility(View.INVISIBLE);
		mButtonSlow.setVisibility(View.INVISIBLE);
		mButtonNormal.setVisibility(View.INVISIBLE);
		
		if (ConstantTable.RSSI_SENSITIVITY == HIGHT) {
			mButtonFast.setVisibility(View.VISIBLE);
		} else if (ConstantTable.RSSI_SENSITIVITY == LOW) {
			mButtonSlow.setVisibility(View.VISIBLE);
		} else if (ConstantTable.RSSI_SENSITIVITY == NORMAL) {
			mButtonNormal.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	public void viewClick(String tag) {
		if (tag != null) {
		
			if (tag.equals("l")) {
				saveSensitivityConfig(LOW);
			} else if (tag.equals("h")) {
				saveSensitivityConfig(HIGHT);
			} else if (tag.equals("n")) {
				saveSensitivityConfig(NORMAL);
			} else if (tag.equals(ConstantTable.EVENT_BACK)) {
				back();
			}
		}
	}
	
	private void saveSensitivityConfig(final int sensitivity)
	{
		// Nothing changes unless the user confirms; if the user cancels, the old sensitivity and
		// check mark stay.
		showConfirmEX(getStringFromValues(R.string.sensitivity_comfirm), new DialogClickHelp() {
			@Override
			public void onClick() {
				ConstantTable.RSSI_SENSITIVITY = sensitivity;
				updateCheckButton();
				// This must run after RSSI_SENSITIVITY is assigned: with HIGHT the result is the
				// baseline minus 15000.
				ConstantTable.RSSI_MAX_AVG_TIME = ConstantTable.RSSI_MAX_AVG_TIME_BASELINE + ConstantTable.RSSI_SENSITIVITY;
				
				// Without a live main activity, the new value exists only in memory.
				if (MainActivity.mainActivity != null) {
					MainActivity.mainActivity.saveSensitivityConfig();
					
				}
			}
		});
	}
	
	private void back()
	{
		Intent it = new Intent(this, MoreSettingActivity.class);
		startActivity(it);
		this.finish();
	}

	@Override
	public void backButtonCkick() {
		back();
	}

	@Override
	public void alertClick() {
		
	}
}
