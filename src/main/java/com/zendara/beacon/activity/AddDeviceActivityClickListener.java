/*
 * Click handler that sends any tap to PrepareDeviceActivity.nav2AddDevice, which opens
 * AddDeviceActivity and finishes that activity.
 */
package com.zendara.beacon.activity;

import android.view.View;

class AddDeviceActivityClickListener implements android.view.View.OnClickListener {
    final PrepareDeviceActivity activity;

    AddDeviceActivityClickListener(PrepareDeviceActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
    	activity.nav2AddDevice();
    }
}
