/*
 * Lists the current user's kids together with their devices, and opens the add-device or
 * device-detail screen for a tapped item. The list starts empty and is refilled on every onResume
 * from MainActivity.mainActivity.getKidsOfMine(), so changes made on the opened screens show up
 * when the user returns. Item clicks arrive from the adapter as an event code, a kid position and
 * a device id. The chosen kid, and the device where there is one, are handed to the next screen by
 * putting them into the localSession singleton before starting it.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.ListItemClickHelpEX;
import com.zendara.beacon.adapter.devicesManagementAdapter;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyDeviceManagementActivity extends BaseActivity {
	private LinearLayout		mLinearLayout4Back			= null;
	private ListView			mListView					= null;
	/**
	 * The adapter holds this same list instance. It is cleared and refilled in place rather than
	 * replaced, so the adapter always sees the current data.
	 */
	private List<IdaKidInfo>	mIdaKidInfoList				= null;
	private devicesManagementAdapter mDevicesManagementAdapter	= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_devices_management);
		initView();
	}

	private void initView() {

		mLinearLayout4Back = (LinearLayout) findViewById(R.id.btn_back);
		setViewEvent(mLinearLayout4Back, ConstantTable.EVENT_BACK);
		initListView();
	}

	private void initListView() {
		mListView = (ListView) findViewById(R.id.listView);
		mIdaKidInfoList = new ArrayList<IdaKidInfo>();
		mDevicesManagementAdapter = new devicesManagementAdapter(
				MyDeviceManagementActivity.this,
				mIdaKidInfoList, new ListItemClickHelpEX() {
			@Override
			public void onClick4List(int event, int position,int device_id) {
				if (event == ConstantTable.EVENT_ITEM_ADD) {
					nav2AddDevice(position);
				} else if (event == ConstantTable.EVENT_ITEM_DETAIL) {
					viewDeviceDetail(position,device_id);
				}
			}
		});
		mListView.setAdapter(mDevicesManagementAdapter);
	}

	private void viewDeviceDetail(int position,int device_id) {
		// Out-of-range positions are ignored. The kid's devices are searched for the matching id.
		// If none matches, no screen opens and the session is left unchanged.
		if (position < mIdaKidInfoList.size() && position > -1) {
			IdaKidInfo kid = mIdaKidInfoList.get(position);
			Iterator<IdaDeviceInfo> iter = kid.getDeviceList().iterator();
			IdaDeviceInfo device = null;
			while ( iter.hasNext() ){
				device = iter.next();
				if(device.getId() == device_id){
					localSession session = localSession.getSession();
					// Both entries must be in place before startActivity, since the target screen
					// reads them from the session.
					session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);
					session.put(ConstantTable.VIEW_DEV_DETAIL_SESSION_INFO, device);
					Intent it = new Intent(this,
							ViewDeviceActivity.class);
					startActivity(it);
					// Stopping at the first match means that duplicate ids open only one screen.
					break;
				}
			}
		}
	}

	/*
	 * 导航到增加设备页
	 */
	private void nav2AddDevice(int position) {
		if (position >= 0 && position < mIdaKidInfoList.size()) {
			localSession session = localSession.getSession();
			session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO,
					mIdaKidInfoList.get(position));
			Intent it = new Intent(this, AddDeviceActivity.class);
			startActivity(it);
		}
	}

	/*
	 * 重新加载List Items
	 */
	private void loadDeviceData() {
		// When the MainActivity instance is missing, the list is still cleared and so shows empty.
		if (mIdaKidInfoList != null) {
			mIdaKidInfoList.clear();
			if(MainActivity.mainActivity != null){
				mIdaKidInfoList.addAll(MainActivity.mainActivity.getKidsOfMine());
			}
		}
		if (mDevicesManagementAdapter != null) {
			mDevicesManagementAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadDeviceData();
	}

	@Override
	public void viewClick(String tag) {
		if (tag != null && tag.equals(ConstantTable.EVENT_BACK)) {
			finish();
		}
	}

	@Override
	public void alertClick() {

	}

	@Override
	public void backButtonCkick() {
		finish();
	}
}
