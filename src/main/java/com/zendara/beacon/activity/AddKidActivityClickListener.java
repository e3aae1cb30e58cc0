/*
 * Click handler that opens AddKidActivity from the held PrepareDeviceActivity, then finishes that
 * activity so it is not left under the new screen.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.view.View;

class AddKidActivityClickListener implements android.view.View.OnClickListener {
    final PrepareDeviceActivity activity;

    AddKidActivityClickListener(PrepareDeviceActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        Intent intent = new Intent(activity, AddKidActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
