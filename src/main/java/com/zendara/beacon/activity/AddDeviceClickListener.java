/*
 * Click handler that sends any tap to PrepareDevice4GuidlineActivity.nav2AddDevice, which opens
 * AddDeviceGuidlineActivity and finishes it.
 */
package com.zendara.beacon.activity;

import android.view.View;

class AddDeviceClickListener implements android.view.View.OnClickListener {
    final PrepareDevice4GuidlineActivity activity;

    AddDeviceClickListener(PrepareDevice4GuidlineActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
    	activity.nav2AddDevice();
    }
}
