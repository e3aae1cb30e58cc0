package com.zendara.beacon.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;

import com.zendara.beacon.R;
import com.zendara.beacon.jpush.JPushHandler;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import java.util.HashMap;

/**
 * The app's start. A stored login goes straight on to the main screen; otherwise the user agrees to
 * the declaration once, then logs in with a phone number and the code the server sends to it.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Request code for the declaration screen; onActivityResult reacts only to this one.
     */
    private static final int REQUEST_DECLARE = 10;

    private EditText mEditTextCountryCode;
    private EditText mEditTextPhone;
    private EditText mEditTextAuthCode;
    private String mCountryName = "";
    private String mCodePhone = null;
    private String mVeriCode = null;
    private boolean mRegistered = false;
    private boolean mInGuide = false;
    private Handler mLoginHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = getSharedPreferences(ConstantTable.SPNAME_LOGIN_INFO, MODE_PRIVATE);
        // A stored id other than -1 marks a finished login. -1 is also what getInt returns when
        // nothing is stored yet.
        if (sp.getInt("id", -1) != -1) {
            NetServiceHelper.userName = sp.getString("name", "");
            // The password is the stored name, which login() wrote as the phone. It fills both
            // fields the same way.
            NetServiceHelper.userPwd = NetServiceHelper.userName;
            NetServiceHelper.userId = sp.getInt("id", -1);
            NetServiceHelper.userImgURL = sp.getString("img", "");
            // The host is picked from the phone before the push state is refreshed, as login()
            // does.
            NetServiceHelper.updateServerHost(NetServiceHelper.userName);
            BaseApplication.getInstance().getJpushHandler().updateJPusSend2SeverStatusByCache();
            nav2Main();
            // Returns before setContentView, so the edit fields stay null on this path and no
            // click can reach viewClick.
            return;
        }

        setContentView(R.layout.activity_login);
        StringBuilder code = new StringBuilder();
        StringBuilder name = new StringBuilder();
        BaseApplication.getInstance().getDefaultCountryCode(code, name);
        mCountryName = name.toString();
        mEditTextCountryCode = (EditText) findViewById(R.id.country_code);
        mEditTextCountryCode.setText(code);
        mEditTextPhone = (EditText) findViewById(R.id.phone_number);
        mEditTextAuthCode = (EditText) findViewById(R.id.auth_code);
        setViewEvent(findViewById(R.id.get_auth_code), ConstantTable.EVENT_GET_AUTH_CODE);
        setViewEvent(findViewById(R.id.login), ConstantTable.EVENT_NEXT);

        // The declaration is asked for only until the flag is stored in onActivityResult.
        if (!getSharedPreferences(ConstantTable.SPNAME_SHOW_STARTUP, MODE_PRIVATE).getBoolean("declared", false)) {
            startActivityForResult(new Intent(this, DeclareActivity.class), REQUEST_DECLARE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DECLARE) {
            if (resultCode == RESULT_OK) {
                // commit() writes at once, so the flag is on disk even if the app dies right
                // after.
                getSharedPreferences(ConstantTable.SPNAME_SHOW_STARTUP, MODE_PRIVATE)
                        .edit().putBoolean("declared", true).commit();
            } else {
                // Any result but OK closes this screen. The flag stays false, so the declaration
                // is asked for again on the next start.
                finish();
            }
        }
    }

    @Override
    public void viewClick(String tag) {
        // The two parts are joined with no separator; code 44 and number 7700 give 447700.
        String phone = mEditTextCountryCode.getText().toString().trim() + mEditTextPhone.getText().toString().trim();
        // Only the number must be non-empty; an empty country code still passes.
        if (mEditTextPhone.getText().toString().trim().length() < 1) {
            showTip(getStringFromValues(R.string.login_phone_required_tip));
        } else if (tag.equals(ConstantTable.EVENT_GET_AUTH_CODE)) {
            sendAuthCode(phone);
        } else if (tag.equals(ConstantTable.EVENT_NEXT)) {
            // The code must be the one received for this same joined phone. Before any code has
            // arrived, mCodePhone is null and this check fails.
            if (!phone.equals(mCodePhone) || !mEditTextAuthCode.getText().toString().trim().equals(mVeriCode)) {
                showTip(getStringFromValues(R.string.login_code_error_tip));
            } else if (mRegistered) {
                login(phone);
            } else {
                signup(phone);
            }
        }
    }

    private void sendAuthCode(final String phone) {
        showNoCancelLoading();
        NetServiceHelper.sendAuthCode(this, phone, new NetServiceHelper.asyHttpResponseCallback() {
            @Override
            public void callBack(int nType, Object obj) {
                hideNoCancelLoading();
                HashMap<String, Object> map = (HashMap<String, Object>) obj;
                // Both keys are required. Otherwise the earlier code and phone stay as they were.
                if (nType == 1 && map != null && map.containsKey("code") && map.containsKey("res")) {
                    mCodePhone = phone;
                    mVeriCode = NetServiceHelper.getString(map.get("code"));
                    mRegistered = NetServiceHelper.getInt(map.get("res")) == 1;
                    showTip(getStringFromValues(R.string.login_code_sent_tip));
                } else {
                    showTip(getStringFromValues(R.string.server_error));
                }
            }
        });
    }

    private void signup(final String phone) {
        showNoCancelLoading();
        NetServiceHelper.sendSignupViaHttp(this, phone, phone, phone, new NetServiceHelper.asyHttpResponseCallback() {
            @Override
            public void callBack(int nType, Object obj) {
                hideNoCancelLoading();
                HashMap<String, Object> map = (HashMap<String, Object>) obj;
                if (nType == 1 && map != null && map.containsKey("code")) {
                    int code = NetServiceHelper.getInt(map.get("code"));
                    // Code 201 goes on to login just as 1 does.
                    if (code == 1 || code == 201) {
                        login(phone);
                    } else {
                        showTip(map.containsKey("msg") ? NetServiceHelper.getString(map.get("msg"))
                                : getStringFromValues(R.string.sign_up_fail_tip));
                    }
                } else {
                    showTip(getStringFromValues(R.string.server_error));
                }
            }
        });
    }

    /**
     * Logs in by registering the push id under the phone (/service/login); its answer gives the
     * user's id and sets isJPushIDSend2Server, which this screen waits for.
     */
    private void login(String phone) {
        NetServiceHelper.userName = phone;
        NetServiceHelper.userPwd = phone;
        NetServiceHelper.updateServerHost(phone);
        BaseApplication.getInstance().saveCountryCodeConfig(mEditTextCountryCode.getText().toString().trim(), mCountryName);
        JPushHandler handler = BaseApplication.getInstance().getJpushHandler();
        handler.getJPushRegID();
        handler.sendJPushID2ServerAfterVerifyCodeInput();
        showNoCancelLoading();
        // The poll goes on until the flag is true; there is no limit on the number of tries.
        mLoginHandler.post(mWaitForLogin);
    }

    private Runnable mWaitForLogin = new Runnable() {
        @Override
        public void run() {
            if (!NetServiceHelper.isJPushIDSend2Server) {
                // Checks again every 200 ms on this screen's main-thread handler.
                mLoginHandler.postDelayed(this, 200);
                return;
            }
            hideNoCancelLoading();
            // Stored before leaving, so the next start finds the id in onCreate and skips this
            // screen.
            SharedPreferences sp = getSharedPreferences(ConstantTable.SPNAME_LOGIN_INFO, MODE_PRIVATE);
            sp.edit().putString("name", NetServiceHelper.userName)
                    .putInt("id", NetServiceHelper.userId)
                    .putString("img", NetServiceHelper.userImgURL)
                    .commit();
            // A missing "first" counts as true.
            if (sp.getBoolean("first", true)) {
                // Lets onRestart go on to the main screen once the guide is closed.
                mInGuide = true;
                startActivity(new Intent(LoginActivity.this, AddKidGuidlineActivity.class));
            } else {
                nav2Main();
            }
        }
    };

    /**
     * The guide's pages each end with finish(); this screen stays beneath them and, shown again
     * after the guide, goes on to the main screen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mInGuide) {
            nav2Main();
        }
    }

    private void nav2Main() {
        // Starts MainActivity only while its static mainActivity is null; this screen finishes
        // either way.
        if (MainActivity.mainActivity == null) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    public void alertClick() {
    }

    @Override
    public void backButtonCkick() {
        finish();
    }
}
