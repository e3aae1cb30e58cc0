/*
 * Checks the login screen against a running backend: the declaration that must be agreed to first,
 * a code requested by phone and typed back, and where a login leads. A first login goes to the
 * kid-adding guide and only afterwards to the main screen. A phone whose first flag is cleared
 * goes straight to the main screen. A wrong code stays on the form with an error toast, and a
 * login stored in preferences skips the form entirely. The helpers follow the screen's order: the
 * declaration result, then the code request, then the typed code.
 */
package com.zendara.beacon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.zendara.beacon.AppDriver;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        Backend.start();
        AppDriver.startDevice();
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void aNewPhoneLogsInThroughTheForm() {
        AppDriver.app().getApplicationInfo().targetSdkVersion = 24; // a newer platform: no world-writable preferences
        // this phone has been through the guided first steps before
        AppDriver.app().getSharedPreferences(ConstantTable.SPNAME_LOGIN_INFO, Context.MODE_PRIVATE)
                .edit().putBoolean("first", false).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        agreeToTheDeclaration(login);

        // The number is typed without a country prefix; the stored user name later carries +86 in
        // front.
        requestCode(login, "13800000021");
        // The code the screen got back from the server is read from its private mVeriCode field
        // and typed in.
        typeCode(login, (String) ReflectionHelpers.getField(login, "mVeriCode"));
        login.findViewById(R.id.login).performClick();
        // The login completes asynchronously; the test waits until the screen has started another
        // activity.
        Backend.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // A successful login also sets the flag that the push id was sent.
        assertTrue(NetServiceHelper.isJPushIDSend2Server);
        assertEquals("+8613800000021", NetServiceHelper.userName);
        // The user id is stored in the login preferences, and it must be positive.
        assertEquals(NetServiceHelper.userId.intValue(), AppDriver.app()
                .getSharedPreferences(ConstantTable.SPNAME_LOGIN_INFO, Context.MODE_PRIVATE).getInt("id", -1));
        assertTrue(NetServiceHelper.userId > 0);
        // The intent the login started must be able to build a main screen.
        assertNotNull(Robolectric.buildActivity(MainActivity.class, main).setup().get());
    }

    @Test
    public void aFirstLoginGoesThroughTheGuideAndThenToTheMainScreen() {
        // Keeps the controller so the lifecycle can be driven when the guide returns.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = screen.get();
        agreeToTheDeclaration(login);
        requestCode(login, "13800000024");
        typeCode(login, (String) ReflectionHelpers.getField(login, "mVeriCode"));
        login.findViewById(R.id.login).performClick();
        Backend.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(AddKidGuidlineActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The login screen stays alive behind the guide.
        assertFalse(login.isFinishing());
        // the guide's last page finishes and shows the login screen again
        screen.pause().stop().restart().start().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void aWrongCodeStaysOnTheForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        agreeToTheDeclaration(login);
        requestCode(login, "13800000022");
        String code = (String) ReflectionHelpers.getField(login, "mVeriCode");
        // Types a code sure to differ from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        typeCode(login, code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.login).performClick();
        Backend.waitFor(() -> true);

        // The wrong code shows the error toast, starts nothing and keeps the form open.
        assertEquals(login.getString(R.string.login_code_error_tip), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void aStoredLoginGoesStraightToTheMainScreen() {
        // Backend.login returns the user id, which is stored with the name as an earlier run would
        // have stored it.
        int id = Backend.login(AppDriver.app(), "+8613800000023");
        AppDriver.app().getSharedPreferences(ConstantTable.SPNAME_LOGIN_INFO, Context.MODE_PRIVATE).edit()
                .putString("name", "+8613800000023").putInt("id", id).commit();
        // The in-memory user is cleared, so the checks below prove that LoginActivity read the
        // login back from preferences.
        NetServiceHelper.userId = -1;
        NetServiceHelper.userName = "";

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a stored login, the main screen is started during setup, with no declaration and no
        // code.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, NetServiceHelper.userId.intValue());
        assertEquals("+8613800000023", NetServiceHelper.userName);
    }

    private void agreeToTheDeclaration(LoginActivity login) {
        // The declaration is started for a result, so its intent is taken from that queue.
        Intent declare = shadowOf(login).getNextStartedActivityForResult().intent;
        // The same start is also dropped from the plain queue, so later checks see only the starts
        // that follow.
        shadowOf(login).getNextStartedActivity();
        assertEquals(DeclareActivity.class.getName(), declare.getComponent().getClassName());
        DeclareActivity declaration = Robolectric.buildActivity(DeclareActivity.class, declare).setup().get();
        declaration.findViewById(R.id.agree).performClick();
        // Agreeing sets RESULT_OK on the declaration, and that result and its intent are then
        // delivered to the login screen.
        assertEquals(Activity.RESULT_OK, shadowOf(declaration).getResultCode());
        shadowOf(login).receiveResult(declare, Activity.RESULT_OK, shadowOf(declaration).getResultIntent());
    }

    private void requestCode(LoginActivity login, String phone) {
        ((EditText) login.findViewById(R.id.phone_number)).setText(phone);
        // The code request completes asynchronously; it is done once mVeriCode is set.
        login.findViewById(R.id.get_auth_code).performClick();
        Backend.waitFor(() -> ReflectionHelpers.getField(login, "mVeriCode") != null);
    }

    private void typeCode(LoginActivity login, String code) {
        ((EditText) login.findViewById(R.id.auth_code)).setText(code);
    }
}
