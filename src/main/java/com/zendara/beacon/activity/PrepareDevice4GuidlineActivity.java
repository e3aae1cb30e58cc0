/*
 * Sets the prepare-device layout but goes straight on from onCreate to AddDeviceGuidlineActivity
 * and finishes, so the screen closes at once; the click listeners reuse nav2AddDevice.
 */
package com.zendara.beacon.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zendara.beacon.R;

public class PrepareDevice4GuidlineActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prepare_device);
		nav2AddDevice();
	}

	final void nav2AddDevice() {	
		Intent intent = new Intent(this, AddDeviceGuidlineActivity.class);
		startActivity(intent);
		finish();
	}	
				

}
