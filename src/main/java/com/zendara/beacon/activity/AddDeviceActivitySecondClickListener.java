/*
 * Click handler that sends any tap to PrepareDeviceActivity.nav2AddDevice, which opens
 * AddDeviceActivity and closes that activity.
 */
package com.zendara.beacon.activity;

import android.view.View;

class AddDeviceActivitySecondClickListener implements android.view.View.OnClickListener {
    final PrepareDeviceActivity activity;

    AddDeviceActivitySecondClickListener(PrepareDeviceActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
    	activity.nav2AddDevice();
    }
}
