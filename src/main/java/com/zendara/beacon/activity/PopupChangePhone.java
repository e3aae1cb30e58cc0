package com.zendara.beacon.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.zendara.beacon.R;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import java.util.HashMap;

/**
 * Moves the account to a new phone number (country code and number, as the login takes them).
 * The app logs in with the phone as the password, so on success the login follows the new phone.
 */
public class PopupChangePhone extends BaseActivity {

	private EditText mEditTextCountryCode;
	private EditText mEditTextPhone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_change_phone);

		StringBuilder code = new StringBuilder();
		StringBuilder name = new StringBuilder();
		BaseApplication.getInstance().getDefaultCountryCode(code, name);
		mEditTextCountryCode = (EditText) findViewById(R.id.country_code);
		mEditTextCountryCode.setText(code);
		mEditTextPhone = (EditText) findViewById(R.id.phone_number);

		Button ok = (Button) findViewById(R.id.ok);
		setViewEvent(ok, ConstantTable.EVENT_NEXT);

		Button cancel = (Button) findViewById(R.id.cancel);
		setViewEvent(cancel, ConstantTable.EVENT_BACK);
	}

	@Override
	public void viewClick(String tag) {
		if (tag != null) {
			if (tag.equals(ConstantTable.EVENT_NEXT)) {
				changePhone();
			} else if (tag.equals(ConstantTable.EVENT_BACK)) {
				finish();
			}
		}
	}

	private void changePhone() {
		// Only the number must be non-empty, as on the login screen.
		if (mEditTextPhone.getText().toString().trim().length() < 1) {
			showTip(getStringFromValues(R.string.login_phone_required_tip));
			return;
		}
		// Joined the same way LoginActivity builds the phone, so the new login name has the same
		// form.
		final String newPhone = mEditTextCountryCode.getText().toString().trim()
				+ mEditTextPhone.getText().toString().trim();
		showNoCancelLoading();
		NetServiceHelper.changePhone(this, new NetServiceHelper.asyHttpResponseCallback() {
			@Override
			public void callBack(int nType, Object obj) {
				hideNoCancelLoading();
				HashMap map = (HashMap) obj;
				if (nType == 1 && map != null && map.containsKey("code")) {
					if (NetServiceHelper.getInt(map.get("code")) == 1) {
						// The login data change before finish, so later requests use the new phone
						// and host.
						login2NewPhone(newPhone);
						showTip(getStringFromValues(R.string.change_phone_suc_tip));
						finish();
					} else {
						showTip(NetServiceHelper.getString(map.get("msg")));
					}
				} else {
					showTip(getStringFromValues(R.string.server_error));
				}
			}
		}, newPhone);
	}

	/**
	 * The name and password of the login are the phone; the server host goes by its country code.
	 */
	private void login2NewPhone(String newPhone) {
		NetServiceHelper.userName = newPhone;
		NetServiceHelper.userPwd = newPhone;
		NetServiceHelper.updateServerHost(newPhone);
		SharedPreferences sp = getSharedPreferences(ConstantTable.SPNAME_LOGIN_INFO, MODE_PRIVATE);
		// Only the name is stored. The stored id and picture stay, and the next start reads this
		// name as both name and password.
		sp.edit().putString("name", newPhone).commit();
	}

	@Override
	public void alertClick() {
	}

	@Override
	public void backButtonCkick() {
		finish();
	}
}
