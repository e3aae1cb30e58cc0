/*
 * Click handler that sends any tap to PrepareDevice4GuidlineActivity.nav2AddDevice, which opens
 * AddDeviceGuidlineActivity and then finishes that activity.
 */
package com.zendara.beacon.activity;

import android.view.View;

class AddDeviceSecondClickListener implements android.view.View.OnClickListener {
    final PrepareDevice4GuidlineActivity activity;

    AddDeviceSecondClickListener(PrepareDevice4GuidlineActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
    	activity.nav2AddDevice();
    }
}
