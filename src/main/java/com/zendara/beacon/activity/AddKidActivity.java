package com.zendara.beacon.activity;

import android.content.Intent;

import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;

/**
 * Adds a kid from the main screen: the same form and upload as AddKidGuidlineActivity, but the new
 * kid joins MainActivity's lists and the plain add-device flow follows.
 */
public class AddKidActivity extends AddKidGuidlineActivity {

    @Override
    protected void nav2addDeviceGuidline(IdaKidInfo kid) {
        // MainActivity.addKid adds the current user as primary keeper itself, so the one the form
        // put in is dropped first.
        kid.getPrimaryKeepers().clear();
        MainActivity.mainActivity.addKid(kid);

        localSession session = localSession.getSession();
        session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);

        // The target reads the kid from the session entry, so the entry is put before the start.
        Intent intent = new Intent(this, PrepareDeviceActivity.class);
        startActivity(intent);
        // Finishing keeps back from returning to the filled-in form.
        this.finish();
    }
}
