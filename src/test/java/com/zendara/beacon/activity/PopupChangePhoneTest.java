/*
 * Checks that changing the phone from the settings screen moves the login to the new number. The
 * popup is opened from MoreSettingActivity and given a local number under its preset country code.
 * Once it finishes, the in-memory credentials, the login preferences and the server must all
 * follow the new phone, while the old phone no longer logs in.
 */
package com.zendara.beacon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.zendara.beacon.Backend;
import com.zendara.beacon.R;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PopupChangePhoneTest {

    private Context ct;

    @Before
    public void setUp() {
        ct = RuntimeEnvironment.getApplication();
        Backend.start();
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void theLoginFollowsTheNewPhone() {
        int id = Backend.login(ct, "+8613800000821");
        // The settings screen reads the logged-in user's name and id from these preferences, so
        // they are written by hand the way a real login would leave them.
        ct.getSharedPreferences(ConstantTable.SPNAME_LOGIN_INFO, Context.MODE_PRIVATE).edit()
                .putString("name", "+8613800000821").putInt("id", id).commit();

        MoreSettingActivity settings = Robolectric.buildActivity(MoreSettingActivity.class).setup().get();
        settings.findViewById(R.id.change_phone).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(PopupChangePhone.class.getName(), open.getComponent().getClassName());
        PopupChangePhone popup = Robolectric.buildActivity(PopupChangePhone.class, open).setup().get();
        assertEquals("+86", ((EditText) popup.findViewById(R.id.country_code)).getText().toString());
        ((EditText) popup.findViewById(R.id.phone_number)).setText("13900000822");
        popup.findViewById(R.id.ok).performClick();
        Backend.waitFor(popup::isFinishing);

        // The new login is the country code and the local number joined: "+86" plus "13900000822"
        // gives "+8613900000822"; the password field is expected to hold the same string.
        assertEquals("+8613900000822", NetServiceHelper.userName);
        assertEquals("+8613900000822", NetServiceHelper.userPwd);
        assertEquals("+8613900000822", ct.getSharedPreferences(ConstantTable.SPNAME_LOGIN_INFO,
                Context.MODE_PRIVATE).getString("name", ""));

        // the server takes the new phone as the login of the same account
        Backend.Answer user = new Backend.Answer();
        NetServiceHelper.getUser(ct, user);
        // A code of 1 shows the server accepts the new credentials.
        assertEquals(1, ((Map) user.await().obj).get("code"));
        Backend.Answer login = new Backend.Answer();
        NetServiceHelper.sendJPushRegstration(ct, login, "reg-new-phone");
        // Registering for push under the new phone answers with the id the old phone was given, so
        // the account was renamed rather than created again.
        assertEquals(id, ((Map) login.await().obj).get("usr_id"));

        // and the old phone no longer logs in
        NetServiceHelper.userName = "+8613800000821";
        Backend.Answer old = new Backend.Answer();
        NetServiceHelper.sendJPushRegstration(ct, old, "reg-old-phone");
        // With the old phone as user name the request yields no answer object, which the test
        // takes as a failed login.
        assertNull(old.await().obj);
    }
}
