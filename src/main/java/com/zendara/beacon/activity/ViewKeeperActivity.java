/*
 * Shows one keeper of a kid (avatar, name and relation) and lets the user remove that keeper after
 * a confirmation. The kid and the keeper come from the local session, which loadSession clears
 * once it has read them and onSaveInstanceState fills again. Taps reach viewClick by the tags
 * given through setViewEvent. The delete tag opens a confirm dialog whose callback runs delKeeper,
 * which picks the server method from the keeper's relation and sends the request. On a reply with
 * Code 1, the keeper is dropped from the kid's lists and the screen closes; any other reply shows
 * a tip.
 */
package com.zendara.beacon.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.ImageLoader.ImageLoaderWrapper;
import com.zendara.beacon.ImageLoader.RoundedViewAware;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.DialogClickHelp;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaUserInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.NetHelpHandler;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

public class ViewKeeperActivity extends BaseActivity {

	private RoundedImageView mImageViewHeader;
	private IdaUserInfo mIdaUserInfo;
	private IdaKidInfo mIdaKidInfo;
	private LinearLayout mLinearLayout4Back;
	private EditText mEditText4Phone;
	private TextView mTextView4Relation;
	private Button mButton4Add;
	private String[] relations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order of this array matters: delKeeper compares the keeper's relation against it and
		// uses the matching index to choose between the primary and the auth update method.
		relations = new String[] { getStringFromValues(R.string.grandpa),
				getStringFromValues(R.string.grandma),
				getStringFromValues(R.string.father),
				getStringFromValues(R.string.mother),
				getStringFromValues(R.string.uncle),
				getStringFromValues(R.string.aunt),
				getStringFromValues(R.string.teacher),
				getStringFromValues(R.string.friends) };
		// Must run before initView, which reads mIdaUserInfo for the avatar, name and relation.
		loadSession();
		setContentView(R.layout.activity_view_keeper);
		initView();
		NetHelpHandler.getHandler();
	}

	private void loadSession() {
		localSession session = localSession.getSession();
		// Both entries are removed right after reading; onSaveInstanceState puts them back for a
		// recreated activity.
		mIdaKidInfo = (IdaKidInfo) session
				.get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
		mIdaUserInfo = (IdaUserInfo) session
				.get(ConstantTable.VIEW_DETAIL_SESSION_INFO);
		session.remove(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
		session.remove(ConstantTable.VIEW_DETAIL_SESSION_INFO);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A re-created screen (say, after a rotation) reads the kid and keeper from the session again.
		localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
		localSession.getSession().put(ConstantTable.VIEW_DETAIL_SESSION_INFO, mIdaUserInfo);
	}

	private void initView() {
		mLinearLayout4Back = (LinearLayout) findViewById(R.id.btn_back);
		setViewEvent(mLinearLayout4Back,
				ConstantTable.EVENT_BACK);
		mButton4Add = (Button) findViewById(R.id.btn_send);
		setViewEvent(mButton4Add,
				ConstantTable.EVENT_NEXT);
		mImageViewHeader = (RoundedImageView) findViewById(R.id.imageViewHeader);
		if (mIdaUserInfo != null) {
			ImageLoader
					.getInstance()
					.displayImage(
							mIdaUserInfo.getImgURL(),
							new RoundedViewAware(mImageViewHeader),
							ImageLoaderWrapper.getWrapper().getPersonOptions());
		}
		mEditText4Phone = (EditText) findViewById(R.id.phone_number);
		// The keeper's name is shown in the phone field, and delKeeper sends the same getName()
		// value as the phone argument.
		mEditText4Phone.setText(mIdaUserInfo.getName());
		mTextView4Relation = (TextView) findViewById(R.id.editNameText);
		// A relation of zero or one character (for example "") shows the fixed fallback label
		// instead.
		if (mIdaUserInfo.getRelation().length() > 1) {
			mTextView4Relation.setText(mIdaUserInfo.getRelation());
		} else {
			mTextView4Relation.setText("未知");
		}
	}


	@Override
	public void viewClick(String tag) {
		// A null tag is ignored; only the send and back tags do anything.
		if (tag != null) {
			if (tag.equals(ConstantTable.EVENT_NEXT)) {
				nav2DelKeeper();
			} else if (tag.equals(ConstantTable.EVENT_BACK)) {
				this.finish();
			}
		}
	}

	private void nav2DelKeeper() {
		showConfirmEX(getStringFromValues(R.string.delete_confirm_tip),
				new DialogClickHelp() {

					@Override
					public void onClick() {
						delKeeper();
					}

				});
	}

	/**
	 * The primary update method is the default, so a relation that matches no entry of relations
	 * keeps it. A match at an index above PRIMARY_MAX_IDX switches to the auth method. For
	 * example, teacher sits at index 6 and takes the auth method whenever 6 exceeds that limit.
	 */
	private void delKeeper() {
		String method = NetServiceHelper.MODEL_KID_METHOD_UPDATE_KEEPER_PRI;
		for (int i = 0; i < relations.length; i++) {
			if (relations[i].equals(mIdaUserInfo.getRelation())) {
				if (i > ConstantTable.PRIMARY_MAX_IDX) {
					method = NetServiceHelper.MODEL_KID_METHOD_UPDATE_KEEPER_AUTH;
				}
				break;
			}
		}
		// Type "d" is passed together with the keeper's own relation, unchanged.
		sendAddKeeperRQ(mIdaKidInfo, mIdaUserInfo.getName(), "d",
				mIdaUserInfo.getRelation(), method);
	}

	private void sendAddKeeperRQ(IdaKidInfo kid, String phone, String type,
			String relation, String method) {
		showNoCancelLoading();
		NetServiceHelper.updateKeeper(this,
				new NetServiceHelper.asyHttpResponseCallback() {

					@Override
					public void callBack(int nType, Object obj) {
						// The loading view is hidden first, so every reply path below leaves the
						// screen usable.
						hideNoCancelLoading();
						if (nType == 1) {
							HashMap hm = (HashMap) obj;
							if (hm.containsKey("Code")) {
								if (1 == NetServiceHelper.getInt(hm
										.get("Code"))) {

									// The keeper is removed from both the primary and the auth
									// list of the kid object, so it is gone from whichever list
									// held it.
									mIdaKidInfo.getPrimaryKeepers().remove(
											mIdaUserInfo);
									mIdaKidInfo.getAuthKeepers().remove(
											mIdaUserInfo);
									finish();
								} else {
									showTip(NetServiceHelper.getString(hm
											.get("Msg")));
								}
							} else {
								showTip(getStringFromValues(R.string.server_error));
							}
						} else {
							showTip(getStringFromValues(R.string.server_error));
						}
					}
				}, mIdaKidInfo.getId(), phone, type, relation, method);
	}

	@Override
	public void alertClick() {
	}

	/**
	 * The back button closes the screen just like the back tag does.
	 */
	@Override
	public void backButtonCkick() {
		finish();
	}
}
