/*
 * Click handler that opens AddKidGuidlineActivity from the held PrepareDevice4GuidlineActivity,
 * then finishes that activity so it is not left underneath.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.view.View;

class AddKidClickListener implements android.view.View.OnClickListener {
    final PrepareDevice4GuidlineActivity activity;

    AddKidClickListener(PrepareDevice4GuidlineActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        Intent intent = new Intent(activity, AddKidGuidlineActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
