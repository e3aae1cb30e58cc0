/*
 * Shows one kid's name, avatar, device grid and keeper list, and lets the user delete keepers or
 * the kid itself. The kid arrives through localSession under VIEW_KID_DETAIL_SESSION_INFO. The
 * same object is put back into the session before opening the add and view screens, so edits made
 * there land on mIdaKidInfo. The device and keeper rows are local copies that are rebuilt from
 * mIdaKidInfo on every onResume. Deletions go through a confirmation dialog, a blocking loading
 * overlay and a NetServiceHelper request, and only a success response changes the local model.
 * onResume also closes the screen once the current user is no longer among the kid's keepers.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.ImageLoader.ImageLoaderWrapper;
import com.zendara.beacon.ImageLoader.RoundedViewAware;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.DeleteItemListView;
import com.zendara.beacon.activity.customerview.DialogClickHelp;
import com.zendara.beacon.activity.customerview.ListItemClickHelp;
import com.zendara.beacon.adapter.deviceGridviewAdapter;
import com.zendara.beacon.adapter.keeperManagementAdapter;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaUserInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyKidDetail4KidManagementActivity extends BaseActivity {
	private TextView								mTextView4Title				= null;
	private LinearLayout							mLinearLayout4Back			= null;
	private RoundedImageView						mImageViewHeader			= null;
	private LinearLayout							mLinearLayout4SafeSetting	= null;
	private GridView								mGridView4Device			= null;
	private deviceGridviewAdapter					mDeviceGridviewAdapter		= null;
	private keeperManagementAdapter					mKeeperManagementAdapter	= null;
	/**
	 * Backing list shared with mDeviceGridviewAdapter. reloadListItems refills it in place.
	 */
	private List<IdaDeviceInfo>						mDeviceInfoList				= null;
	private DeleteItemListView											mListView4Keeper			= null;
	private Button									mButton4Del					= null;
	private IdaKidInfo								mIdaKidInfo					= null;
	/**
	 * Keeper rows: auth keepers first, then primary keepers. The delete-button positions from
	 * mListView4Keeper index into this list.
	 */
	private List<IdaUserInfo>						mKeeperListData				= null;
	private LinearLayout							mButton4KidDetail           = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initView, which reads mIdaKidInfo; the session entry is removed, and
		// onSaveInstanceState puts it back for a recreated activity.
		loadSession();
		setContentView(R.layout.activity_mykiddetail_4kidmanagement);
		initView();
	}

	private void loadSession() {
		localSession session = localSession.getSession();
		// If nothing was stored, mIdaKidInfo is null and initView skips the title and avatar.
		mIdaKidInfo = (IdaKidInfo) session.get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
		session.remove(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A re-created screen (say, after a rotation) reads the kid from the session again.
		localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
	}

	private void initView() {
		mButton4Del = (Button) findViewById(R.id.del);
		setViewEvent(mButton4Del, ConstantTable.EVENT_DEL);

		mTextView4Title = (TextView) findViewById(R.id.editNameText);
		if (mIdaKidInfo != null) {
			mTextView4Title.setText(mIdaKidInfo.getName());
		}
		mImageViewHeader = (RoundedImageView) findViewById(R.id.imageViewHeader);
		if (mIdaKidInfo != null) {
			ImageLoader.getInstance().displayImage(mIdaKidInfo.getImgURL(),
					new RoundedViewAware(mImageViewHeader),
					ImageLoaderWrapper.getWrapper().getOptions());
		}

		mLinearLayout4Back = (LinearLayout) findViewById(R.id.btn_back);
		setViewEvent(mLinearLayout4Back, ConstantTable.EVENT_BACK);
		
		mLinearLayout4SafeSetting = (LinearLayout) findViewById(R.id.safe_setting);
		setViewEvent(mLinearLayout4SafeSetting, ConstantTable.EVENT_NEXT);
		mGridView4Device = (GridView) findViewById(R.id.gridView);
		mListView4Keeper = (DeleteItemListView) findViewById(R.id.listView);
		// Both adapters are created over empty lists here. Their rows are filled later by the
		// reload methods called from onResume.
		initKeeperListView();
		initGridViewData();
		mListView4Keeper.setDelButtonClickListener(new DeleteItemListView.DelButtonClickListener() {
			@Override
			public void clickHappend(int position) {
				// The position reported by the delete button is checked against the current keeper
				// rows before it is used.
				if (position > -1
						&& position < mKeeperListData.size()) {
					nav2DelKeeper(mKeeperListData
							.get(position));
				}
			}
		});
		mButton4KidDetail = (LinearLayout) findViewById(R.id.kiddetail);
		setViewEvent(mButton4KidDetail, ConstantTable.EVENT_KID_DATA_DETAIL);
	}
	
	private void nav2DelKeeper(final IdaUserInfo  usr){
		showConfirmEX(getStringFromValues(R.string.delete_confirm_tip), new DialogClickHelp() {
			@Override
			public void onClick() {
				delKeeper(usr);
			}
		});
	}
	
	private void delKeeper(IdaUserInfo usr){
		// The labels are kept in a fixed order, and the index of the label equal to the keeper's
		// relation picks the request method. The comparison uses localized strings, so
		// getRelation() must hold the text exactly as it reads in the current language.
		final String[] relations = {
				getStringFromValues(R.string.grandpa), getStringFromValues(R.string.grandma),
				getStringFromValues(R.string.father), getStringFromValues(R.string.mother),
				getStringFromValues(R.string.uncle), getStringFromValues(R.string.aunt),
				getStringFromValues(R.string.teacher), getStringFromValues(R.string.friends)
			};
		// relations past PRIMARY_MAX_IDX are slave keepers
		String method = NetServiceHelper.MODEL_KID_METHOD_UPDATE_KEEPER_PRI;
		// A match whose index exceeds PRIMARY_MAX_IDX switches to the AUTH method. A match at or
		// below it, or no match at all, keeps the PRI method.
		int index = 0;
		for(String relation : relations){
			if(relation.equals(usr.getRelation())){
				if(index > ConstantTable.PRIMARY_MAX_IDX){
					method = NetServiceHelper.MODEL_KID_METHOD_UPDATE_KEEPER_AUTH;
				}
				break;
			}
			index++;
		}
		// The arguments follow sendAddKeeperRQ's order, so the keeper's name fills the phone slot
		// and "d" is the type.
		sendAddKeeperRQ(usr, mIdaKidInfo, usr.getName(), "d", usr.getRelation(),method);
	}
	
	private void sendAddKeeperRQ(final IdaUserInfo usr, IdaKidInfo kid,String phone,String type,String relation,String method) {
		// The overlay blocks input until the callback, and every callback branch hides it.
		showNoCancelLoading();
		NetServiceHelper.updateKeeper(this, new NetServiceHelper.asyHttpResponseCallback() {
			@Override
			public void callBack(int nType, Object obj) {
				hideNoCancelLoading();
				// nType 1 means obj is the parsed response map. On Code 1, usr is removed from
				// both of the kid's keeper lists and from the rows. Those removals only work if
				// the lists hold an equal object. Any other Code shows the server's Msg, and a
				// missing Code or a failed call shows the generic server error.
				if (nType == 1) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> response = (HashMap<String, Object>) obj;
					if (response.containsKey("Code")) {
						if (NetServiceHelper.getInt(response.get("Code")) == 1) {
							mIdaKidInfo.getPrimaryKeepers().remove(usr);
							mIdaKidInfo.getAuthKeepers().remove(usr);
							mKeeperListData.remove(usr);
							mKeeperManagementAdapter.notifyDataSetChanged();
						} else {
							showTip(NetServiceHelper.getString(response
									.get("Msg")));
						}
					} else {
						showTip(getStringFromValues(R.string.server_error));
					}
				} else {
					showTip(getStringFromValues(R.string.server_error));
				}
			}
		}, mIdaKidInfo.getId(), phone,type,relation,method);
	}

	private void initKeeperListView() {
		mKeeperListData = new ArrayList<IdaUserInfo>();
		mKeeperManagementAdapter = new keeperManagementAdapter(
				MyKidDetail4KidManagementActivity.this,
				mKeeperListData, new ListItemClickHelp() {
			@Override
			public void onClick4List(View item, View widget, int position, int which) {
				if (which == ConstantTable.EVENT_ITEM_DETAIL) {
					viewKeeperDetail(position);
				} else if (which == ConstantTable.EVENT_ITEM_ADD) {
					nav2AddKeeper();
				}
			}
		});
		mListView4Keeper.setAdapter(mKeeperManagementAdapter);
		// The list is still empty at this point; onResume fills it.
		mKeeperManagementAdapter.notifyDataSetChanged();
	}

	private void viewKeeperDetail(int position) {
		if (position < mKeeperListData.size() && position > -1) {
			localSession session = localSession.getSession();
			// The kid goes in alongside the chosen keeper, so the keeper screen knows which kid it
			// belongs to.
			session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
			session.put(ConstantTable.VIEW_DETAIL_SESSION_INFO, mKeeperListData.get(position));
			Intent it = new Intent(MyKidDetail4KidManagementActivity.this,ViewKeeperActivity.class);
			startActivity(it);
		}
	}

	private void nav2AddKeeper() {
		//SetSession
		localSession session = localSession.getSession();
		session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
		Intent it = new Intent(this,AddKeeperActivity.class);
		startActivity(it);
	}

	private void reloadKeeperItems() {
		// The rows are rebuilt from scratch on each resume, so repeated resumes never duplicate
		// entries. A keeper list that is null is simply skipped.
		if (mKeeperManagementAdapter != null) {
			if (mIdaKidInfo != null) {
				mKeeperListData.clear();
				if ( mIdaKidInfo.getAuthKeepers() != null )
				mKeeperListData.addAll(mIdaKidInfo.getAuthKeepers());
				if ( mIdaKidInfo.getPrimaryKeepers() != null )
				mKeeperListData.addAll(mIdaKidInfo.getPrimaryKeepers());
			}
			mKeeperManagementAdapter.notifyDataSetChanged();
		}
	}

	private void reloadListItems() {
		if (mDeviceGridviewAdapter != null) {
			// If the kid or its device list is null, the previous rows are kept and the adapter is
			// only notified.
			if (mIdaKidInfo != null && mIdaKidInfo.getDeviceList() != null) {
				mDeviceInfoList.clear();
				mDeviceInfoList.addAll(mIdaKidInfo.getDeviceList());
			}
			mDeviceGridviewAdapter.notifyDataSetChanged();
		}
	}

	private void initGridViewData() {
		mDeviceInfoList = new ArrayList<IdaDeviceInfo>();
		mDeviceGridviewAdapter = new deviceGridviewAdapter(MyKidDetail4KidManagementActivity.this,
				mDeviceInfoList, new ListItemClickHelp() {
			@Override
			public void onClick4List(View item, View widget, int position, int which) {
				if (which == ConstantTable.EVENT_ITEM_DETAIL) {
					viewDeviceDetail(position);
				} else if (which == ConstantTable.EVENT_ITEM_ADD) {
					nav2AddDevice();
				}
			}
		});
		mGridView4Device.setAdapter(mDeviceGridviewAdapter);
		mDeviceGridviewAdapter.notifyDataSetChanged();
	}

	/*
	 * 查看设备的详细信息
	 */
	private void viewDeviceDetail(int position) {
		if (position < mDeviceInfoList.size()	&& position > -1) {
			localSession session = localSession.getSession();
			session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
			session.put(ConstantTable.VIEW_DEV_DETAIL_SESSION_INFO, mDeviceInfoList.get(position));
			Intent it = new Intent(MyKidDetail4KidManagementActivity.this,
					ViewDeviceActivity.class);
			startActivity(it);
		}
	}

	private void nav2AddDevice() {
		//SetSession
		localSession session = localSession.getSession();
		session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
		Intent it = new Intent(this, AddDeviceActivity.class);
		startActivity(it);
	}

	@Override
	public void viewClick(String tag) {
		if(tag != null){
			if(tag.equals(ConstantTable.EVENT_BACK)){
				finish();
			}else if (tag.equals(ConstantTable.EVENT_NEXT)){
				nav2SafeSetting();
			}else if (tag.equals(ConstantTable.EVENT_DEL)){
				nav2DelKid();
			}else if (tag.equals(ConstantTable.EVENT_KID_DATA_DETAIL)){
				nav2KidDataView();
			}
		}
	}

	private void nav2KidDataView(){
		localSession session = localSession.getSession();
		session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
		// This screen finishes after the hand-off, so back from the personal-data screen returns
		// to whatever was below it rather than here.
		Intent it = new Intent(MyKidDetail4KidManagementActivity.this, MyKidPersonalData4KidManagementActivity.class);
		startActivity(it);
		finish();
	}

	private void nav2DelKid(){
		showConfirmEX(getStringFromValues(R.string.delete_confirm_tip), new DialogClickHelp() {
			@Override
			public void onClick() {
				deleteKid();
			}
		});
	}

	private void deleteKid(){
		showNoCancelLoading();
		// Success requires nType 1, a non-null map and "code" equal to 1. Only then is the kid
		// dropped from MainActivity's data and this screen closed. Every other outcome shows the
		// server error tip and keeps the screen open.
		NetServiceHelper.sendUpdateKid(this, "", mIdaKidInfo, "d", new NetServiceHelper.asyHttpResponseCallback() {
			@Override
			public void callBack(int nType, Object obj) {
				hideNoCancelLoading();
				if(nType == 1 && obj != null && NetServiceHelper.getInt(((HashMap) obj).get("code")) == 1){
					if(MainActivity.mainActivity != null){
						MainActivity.mainActivity.removeKid(mIdaKidInfo);
					}
					finish();
				}else{
					showTip(getStringFromValues(R.string.server_error));
				}
			}
		});

	}

	private void nav2SafeSetting(){

	}

	@Override
	public void alertClick() {

	}

	@Override
	public void backButtonCkick() {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The lists are refreshed before the membership check, which may finish the screen.
		reloadListItems();
		reloadKeeperItems();
		checkKidKeeper4DelKeeper();
	}

	// closes the page and drops the kid once the current user is no longer one of its keepers
	private void checkKidKeeper4DelKeeper(){
		// Membership is decided by comparing each keeper's id with NetServiceHelper.userId.
		// Primary keepers are checked first, then auth keepers, and a match in either list returns
		// early and keeps the screen open.
		for(IdaUserInfo usr : mIdaKidInfo.getPrimaryKeepers()){
			if(usr.getId() == NetServiceHelper.userId.intValue()){
				return ;
			}
		}
		for(IdaUserInfo usr : mIdaKidInfo.getAuthKeepers()){
			if(usr.getId() == NetServiceHelper.userId.intValue()){
				return ;
			}
		}
		if(MainActivity.mainActivity != null){
			MainActivity.mainActivity.removeKid(mIdaKidInfo);
		}
		finish();
	}
}
