/*
 * Builds the about screen: shows "V" followed by the app version, and tags five rows through
 * setViewEvent so taps reach viewClick. Back closes the screen. The upgrade row opens the download
 * URL with the current version as a query parameter. The help, shop and function rows all open the
 * website.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.R;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.Tools;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

public class AboutUSActivity extends BaseActivity{
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initView();
	}

	private LinearLayout mLinearLayout4Back;
	private LinearLayout mLinearLayout4Online_upgrade;
	private TextView 	mTextView4Version;
	
	private String mAppVersion;
	
	/**
	 * Must run after setContentView, because findViewById needs the inflated layout.
	 */
	private void initView(){
		mLinearLayout4Back = (LinearLayout) findViewById(R.id.btn_back);
		setViewEvent(mLinearLayout4Back, ConstantTable.EVENT_BACK);
		
		mLinearLayout4Online_upgrade = (LinearLayout) findViewById(R.id.online_upgrade);
		setViewEvent(mLinearLayout4Online_upgrade, ConstantTable.EVENT_NEXT);
		
		LinearLayout help = (LinearLayout) findViewById(R.id.help);
		setViewEvent(help, ConstantTable.EVENT_ONLINE);
		
		LinearLayout shop = (LinearLayout) findViewById(R.id.shop);
		setViewEvent(shop, ConstantTable.EVENT_ONLINE);
		
		LinearLayout function = (LinearLayout) findViewById(R.id.function);
		setViewEvent(function, ConstantTable.EVENT_ONLINE_FN);
		
		// The download link in viewClick reuses this value.
		mAppVersion =	Tools.getVersion(this);
		mTextView4Version = (TextView) findViewById(R.id.version);
		mTextView4Version.setText("V" + mAppVersion);
	}

	@Override
	public void viewClick(String tag) {
		if(tag != null) {
			if(tag.equals(ConstantTable.EVENT_BACK)) {
				finish();
			}else if(tag.equals(ConstantTable.EVENT_NEXT)) {
				// For a version of 1.2, the URI is APK_DOWNLOAD_URL followed by "?version=1.2".
				Uri uri = Uri.parse(NetServiceHelper.APK_DOWNLOAD_URL + "?version="+mAppVersion);   
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);  
				startActivity(intent);
			}else if(tag.equals(ConstantTable.EVENT_ONLINE) || tag.equals(ConstantTable.EVENT_ONLINE_FN)) {
				Uri uri = Uri.parse(NetServiceHelper.Website);   
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);  
				startActivity(intent);
			}
		}
	}

	@Override
	public void backButtonCkick() {
		finish();
	}

	@Override
	public void alertClick() {
	}

}
