/*
 * Builds the add-keeper form, then sends one updateKeeper request. onCreate fills the relation
 * table, takes the kid and flag out of the session, and binds the back, relation and add views.
 * The relation text is set from PopupRelationSelector's result in onActivityResult. addKeeper
 * joins country code and number, picks the primary or authorised method from where the relation
 * sits in the table, and sends the request. On success the new keeper is added to the kid's
 * matching list before the screen closes; code 404 opens PopupCreateUser instead, and any other
 * reply shows a tip and keeps the form open.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaUserInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import java.util.HashMap;

/**
 * Adds a keeper to a kid by the keeper's phone number and relation. The kid arrives through the
 * session; with the finish-page flag set, AfterAddKeeperPageActivity follows.
 */
public class AddKeeperActivity extends BaseActivity {

	private IdaKidInfo mIdaKidInfo;
	private boolean mShowFinishPage;
	private EditText mEditText4CountryCode;
	private EditText mEditText4Phone;
	private TextView mTextView4Relation;
	private String[] relations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same order as the delete code: entries past PRIMARY_MAX_IDX count as slave keepers.
		relations = new String[] { getStringFromValues(R.string.grandpa),
				getStringFromValues(R.string.grandma),
				getStringFromValues(R.string.father),
				getStringFromValues(R.string.mother),
				getStringFromValues(R.string.uncle),
				getStringFromValues(R.string.aunt),
				getStringFromValues(R.string.teacher),
				getStringFromValues(R.string.friends) };
		loadSession();
		setContentView(R.layout.activity_add_keeper);
		initView();
	}

	private void loadSession() {
		localSession session = localSession.getSession();
		// Both entries are removed, so a stale flag never reaches a later caller.
		mIdaKidInfo = (IdaKidInfo) session.get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
		Boolean show = (Boolean) session.get(ConstantTable.VIEW_SHOW_KEEPER_FINISH_PAGE);
		// A missing entry gives null, which counts as false, so the finish page is shown only when
		// a caller stored Boolean.TRUE.
		mShowFinishPage = show != null && show.booleanValue();
		session.remove(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
		session.remove(ConstantTable.VIEW_SHOW_KEEPER_FINISH_PAGE);
	}

	private void initView() {
		LinearLayout back = (LinearLayout) findViewById(R.id.btn_back);
		setViewEvent(back, ConstantTable.EVENT_BACK);

		mEditText4CountryCode = (EditText) findViewById(R.id.country_code);
		StringBuilder code = new StringBuilder();
		StringBuilder name = new StringBuilder();
		// Both builders are filled, but only the code is used; the country name is dropped.
		BaseApplication.getInstance().getDefaultCountryCode(code, name);
		mEditText4CountryCode.setText(code.toString());

		mEditText4Phone = (EditText) findViewById(R.id.phone_number);

		mTextView4Relation = (TextView) findViewById(R.id.relationTextView);
		LinearLayout selRelation = (LinearLayout) findViewById(R.id.selRelation);
		setViewEvent(selRelation, ConstantTable.EVENT_SELECTION);

		Button add = (Button) findViewById(R.id.add);
		setViewEvent(add, ConstantTable.EVENT_NEXT);
	}

	@Override
	public void viewClick(String tag) {
		if (tag != null) {
			if (tag.equals(ConstantTable.EVENT_NEXT)) {
				addKeeper();
			} else if (tag.equals(ConstantTable.EVENT_SELECTION)) {
				nav2SelectionRelation();
			} else if (tag.equals(ConstantTable.EVENT_BACK)) {
				finish();
			}
		}
	}

	private void nav2SelectionRelation() {
		localSession session = localSession.getSession();
		// The relation text shown now is left in the session under "relation_sel" before the
		// selector opens.
		session.put("relation_sel", mTextView4Relation.getText().toString());

		Intent intent = new Intent();
		intent.setClass(this, PopupRelationSelector.class);
		startActivityForResult(intent, ConstantTable.RESULT_REQUEST_RELATION);
	}

	private void addKeeper() {
		String number = mEditText4Phone.getText().toString();
		if (number.length() < 1) {
			showTip(getStringFromValues(R.string.keeper_phone_required_tip));
			return;
		}
		// The login of an account is its phone number with the country code in front.
		String phone = mEditText4CountryCode.getText().toString() + number;
		String relation = mTextView4Relation.getText().toString();
		String method = NetServiceHelper.MODEL_KID_METHOD_UPDATE_KEEPER_PRI;
		// A relation at index i is sent with the AUTH method only when i > PRIMARY_MAX_IDX. A text
		// that matches no entry, such as an unchosen empty relation, keeps the PRI method.
		for (int i = 0; i < relations.length; i++) {
			if (relations[i].equals(relation)) {
				if (i > ConstantTable.PRIMARY_MAX_IDX) {
					method = NetServiceHelper.MODEL_KID_METHOD_UPDATE_KEEPER_AUTH;
				}
				// Stops at the first match, so the order of the table decides the method.
				break;
			}
		}
		sendAddKeeperRQ(phone, relation, method);
	}

	private void sendAddKeeperRQ(final String phone, final String relation, final String method) {
		showNoCancelLoading();
		NetServiceHelper.updateKeeper(this, new NetServiceHelper.asyHttpResponseCallback() {
			@Override
			public void callBack(int nType, Object obj) {
				// Runs before any branch, so every outcome, error or not, removes the loading
				// view.
				hideNoCancelLoading();
				// Only type 1 carries a reply map; any other type is treated as a server error.
				if (nType == 1) {
					HashMap hm = (HashMap) obj;
					if (hm.containsKey("Code")) {
						int code = NetServiceHelper.getInt(hm.get("Code"));
						if (code == 1) {
							// Stays -1 when the reply has no "id" field.
							int id = -1;
							if (hm.containsKey("id")) {
								id = NetServiceHelper.getInt(hm.get("id"));
							}
							IdaUserInfo keeper = new IdaUserInfo(phone, id);
							keeper.setRelation(relation);
							// Checks the same method that was sent, so the local kid puts the
							// keeper in the list the server was asked to use.
							if (method.equals(NetServiceHelper.MODEL_KID_METHOD_UPDATE_KEEPER_AUTH)) {
								mIdaKidInfo.getAuthKeepers().add(keeper);
							} else {
								mIdaKidInfo.getPrimaryKeepers().add(keeper);
							}
							afterAddKeeper(keeper);
						} else if (code == 404) {
							// The phone has no account yet: offer to create one.
							nav2CreateUser(phone);
						} else {
							showTip(NetServiceHelper.getString(hm.get("Msg")));
						}
					} else {
						showTip(getStringFromValues(R.string.server_error));
					}
				} else {
					showTip(getStringFromValues(R.string.server_error));
				}
			}
		}, mIdaKidInfo.getId(), phone, "a", relation, method);
	}

	private void afterAddKeeper(IdaUserInfo keeper) {
		// The keeper and the updated kid are handed on through the session. finish runs in both
		// cases, so this screen never stays under the finish page.
		if (mShowFinishPage) {
			localSession session = localSession.getSession();
			session.put(ConstantTable.VIEW_KEEPER_DETAIL_SESSION_INFO, keeper);
			session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
			Intent intent = new Intent(this, AfterAddKeeperPageActivity.class);
			startActivity(intent);
		}
		finish();
	}

	private void nav2CreateUser(String phone) {
		Intent intent = new Intent(this, PopupCreateUser.class);
		intent.putExtra("phone", phone);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result of the relation request that was not cancelled and has data changes the
		// text.
		if (resultCode != RESULT_CANCELED && requestCode == ConstantTable.RESULT_REQUEST_RELATION && data != null) {
			mTextView4Relation.setText(data.getExtras().getString("relation"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void alertClick() {
	}

	@Override
	public void backButtonCkick() {
		finish();
	}
}
