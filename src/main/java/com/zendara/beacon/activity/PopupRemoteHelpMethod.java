/*
 * Shows an SOS help menu for the kid that the caller left in the shared localSession under
 * SOS_KID_SESSION_INFO_4_SEND; with no kid there the screen closes at once. Each tapped row
 * reaches viewClick as its tag and is routed to one nav2 method: a phone call, a server request,
 * or another screen opened with the kid put back in the session. The two server requests show a
 * loading indicator that cannot be cancelled, and their callbacks hide it first, then read a
 * HashMap reply and either update the kid or show a tip.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaKidMode;
import com.zendara.beacon.domain.IdaSOSInfo;
import com.zendara.beacon.domain.IdaUserInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.Tools;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import java.io.Serializable;
import java.util.HashMap;

public class PopupRemoteHelpMethod extends BaseActivity {

	/**
	 * The kid read from the session in onCreate; every handler reads it, and nav2SOS switches it
	 * to SOS mode when the server accepts the request.
	 */
	private IdaKidInfo mIdaKidInfo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_popup_remote_help_method_dialg);
		
			localSession session = localSession.getSession();
			mIdaKidInfo = (IdaKidInfo)session.get(ConstantTable.SOS_KID_SESSION_INFO_4_SEND);
			if (null == mIdaKidInfo) {
				session.remove(ConstantTable.SOS_KID_SESSION_INFO_4_SEND);
				finish();
			} else {
				
				/*
				 * call the latest contact
				 */
				LinearLayout sos_call_nearest = (LinearLayout) findViewById(R.id.sos_call_nearest);
				this.setViewEvent(sos_call_nearest, "sos_call_nearest");
				
				/*
				 * send to cmy
				 */
				LinearLayout send_to_cmy = (LinearLayout) findViewById(R.id.send_to_cmy);
				this.setViewEvent(send_to_cmy, "send_to_cmy");
				
				/*
				 * add additional info
				 */
				LinearLayout add_kid_sos_detail = (LinearLayout) findViewById(R.id.add_kid_sos_detail);
				this.setViewEvent(add_kid_sos_detail, "add_kid_sos_detail");
				
				/*
				 * call local police
				 */
				LinearLayout call_llo = (LinearLayout) findViewById(R.id.call_llo);
				this.setViewEvent(call_llo, "call_llo");
				
				/*
				 * call lost and find
				 */
				LinearLayout call_lff = (LinearLayout) findViewById(R.id.call_llf);
				this.setViewEvent(call_lff, "call_lff");
				
				/*
				 * all done
				 */
				Button all_done = (Button) findViewById(R.id.all_done);
				this.setViewEvent(all_done, "all_done");
			}
	}

	@Override
	public void viewClick(String tag) {

		if (null != tag) {

			if (tag.equals("sos_call_nearest")) {
				this.nav2CallLastWatcher();
			} else if (tag.equals("send_to_cmy")) {
				this.nav2SOS();
			} else if (tag.equals("all_done")) {
				this.nav2Finish();
			} else if (tag.equals("add_kid_sos_detail")) {
				this.nav2AddLivingImg4SOS();
			} else if (tag.equals("call_llo")) {
				this.nav2CallPhone("110");
			} else if (tag.equals("call_lff")) {
				this.nav2BDProperty();
			}
		}
	}
	
	/**
	 * Stores the kid under VIEW_KID_DETAIL_SESSION_INFO before opening BDPropertyActivity; unlike
	 * nav2Finish this screen is not finished, so going back returns here.
	 */
	private void nav2BDProperty() {
		localSession session = localSession.getSession();
		session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
		Intent intent = new Intent(this, BDPropertyActivity.class);
		startActivity(intent);
	}
	
	private void nav2CallPhone(String strPhone) {
		// ACTION_CALL places the call straight away instead of showing the dialer, so the app
		// needs the CALL_PHONE permission.
		Intent intent=new Intent("android.intent.action.CALL",Uri.parse("tel:"+strPhone));
		startActivity(intent);
	}

	/**
	 * Puts the kid back under SOS_KID_SESSION_INFO_4_SEND before opening SendSOSActivity; this
	 * screen stays open underneath.
	 */
	private void nav2AddLivingImg4SOS() {
		localSession session = localSession.getSession();
		session.put(ConstantTable.SOS_KID_SESSION_INFO_4_SEND, mIdaKidInfo);
		
		Intent it = new Intent(this, SendSOSActivity.class);
		this.startActivity(it);
	}
	
	/**
	 * Drops the session entry keyed by the kid's name, then asks the running MainActivity, through
	 * its static mainActivity field, to show this kid's detail view before closing; that static
	 * field must already be set.
	 */
	public void nav2Finish() {
		
		this.clearKidNameSession();
		/*
		 * when in SOS, just turn to SOS detail view
		 */
		MainActivity.mainActivity.nav2KidDetailViewMain(mIdaKidInfo);
		this.finish();
	}
	
	private void clearKidNameSession() {
		
		// With no kid there is no name to use as a key, so nothing is removed.
		if (mIdaKidInfo != null) {
			
			localSession session = localSession.getSession();
			session.remove(mIdaKidInfo.getName());
		}
	}
	
	private void nav2SOS() {
		
		this.showNoCancelLoading(this.getStringFromValues(R.string.sos_upload_kid_progress_tip));
		NetServiceHelper.sendSOSCreateRequestByKid(this,
				new NetServiceHelper.asyHttpResponseCallback() {
					@SuppressWarnings("unchecked")
					@Override
					public void callBack(int nType, Object obj) {
						
						// Hiding the indicator before anything else makes every outcome below,
						// errors included, dismiss it.
						hideNoCancelLoading();
						// nType 1 means a reply arrived; any other value is treated as a transport
						// failure and gets the generic server error tip.
						if (nType == 1) {
							
							HashMap<String, Serializable> data = (HashMap<String, Serializable>)obj;
							if (null != data && data.containsKey("code")) {
								
								int nCode = (Integer)data.get("code");
								String strMsg = (String)data.get("msg");
								HashMap<String, Serializable> dataMap = (HashMap<String, Serializable>)data.get("data");
								
								/*
								 * 获取服务器传回的SOS ID
								 */
								int sosID = -1;
								String shareURL = "";
								if (null != dataMap) {
									
									if (dataMap.containsKey("id") && dataMap.get("id") instanceof Integer) {
										sosID = (Integer)dataMap.get("id");
									}
									
									if (dataMap.containsKey("url")) {
										shareURL = NetServiceHelper.getString(dataMap.get("url"));
									}
								}
								
								/*
								 * 与服务器同步成功，可以将Kid设置为SOS状态
								 */
								if (1 == nCode && -1 != sosID) {
									
									// The SOS record is built from the kid's last known position
									// and location text, the server's id and share URL, and the
									// server's current time as lost time.
									IdaSOSInfo idaSosInfo = new IdaSOSInfo("");
									idaSosInfo.setLatin(mIdaKidInfo.getLatitude());
									idaSosInfo.setLon(mIdaKidInfo.getLongitude());
									idaSosInfo.setLocationDetail(mIdaKidInfo.getLocationDetail());
									idaSosInfo.setId(sosID);
									idaSosInfo.setShareURL(shareURL);
									idaSosInfo.setLostTime(Tools.getServerNow());
									
									mIdaKidInfo.setSosInfo(idaSosInfo);
									mIdaKidInfo.setMode(IdaKidMode.SOS);
									
									showLongTip(
											PopupRemoteHelpMethod.this.getStringFromValues(R.string.sos_t_cmy_suc ));
								}
								/*
								 * 服务器申请的SOS ID与本地不匹配，但确实是SOS状态，采用服务器ID
								 */
								else if (201 == nCode) {
									
									// For code 201 the reply is expected to carry a ready
									// IdaSOSInfo under the key "201"; without it only the server
									// message is shown and the kid is left unchanged.
									IdaSOSInfo idaSosInfo = (IdaSOSInfo) data.get("201");
									if (null != idaSosInfo) {
										
										showLongTip(PopupRemoteHelpMethod.this.getStringFromValues(
													R.string.sos_t_cmy_suc_byother ));
										mIdaKidInfo.setSosInfo(idaSosInfo);
										mIdaKidInfo.setMode(IdaKidMode.SOS);
									} else {
										showTip(strMsg);
									}
								} 
								/*
								 * 一般性错误
								 */
								else {
									
									showTip(strMsg);
								}
							} 
							/*
							 * 捕获服务器错误
							 */
							else {
								
								showTip(PopupRemoteHelpMethod.this.getStringFromValues(R.string.server_error));
							}
						} 
						/*
						 * 非业务性错误
						 */
						else {
							showTip(PopupRemoteHelpMethod.this.getStringFromValues(R.string.server_error));
						}
					}
				}, mIdaKidInfo, "");
	}
	
	/**
	 * Asks the server who last uploaded data for the kid, then looks that user id up first among
	 * primary keepers and then among authorised keepers, starting nav2CallPhone for the first
	 * match; a missing id or no match shows the no-monitoring-keeper tip instead.
	 */
	private void nav2CallLastWatcher() {

		this.showNoCancelLoading(this.getStringFromValues(R.string.sos_help_get_latest_contact));
		NetServiceHelper.sendGetLastWatcher(this,
				new NetServiceHelper.asyHttpResponseCallback() {
					@SuppressWarnings("unchecked")
					@Override
					public void callBack(int nType, Object obj) {

						hideNoCancelLoading();
						if (nType == 1) {

							HashMap<String, Serializable> data = (HashMap<String, Serializable>) obj;
							if (null != data) {

								if (data.containsKey("uploaded_by_id")
										&& null != data.get("uploaded_by_id")
										&& data.get("uploaded_by_id") instanceof Integer) {

									int nLastWatcherID = (Integer) data.get("uploaded_by_id");
									for (IdaUserInfo userInfo : mIdaKidInfo.getPrimaryKeepers()) {

										if (userInfo.getId() == nLastWatcherID) {

											// Returning here ends the search at the first match,
											// so a primary keeper wins over an authorised keeper
											// with the same id.
											nav2CallPhone(userInfo.getName());
											return;
										}
									}

									for (IdaUserInfo userInfo : mIdaKidInfo.getAuthKeepers()) {

										if (userInfo.getId() == nLastWatcherID) {

											nav2CallPhone(userInfo.getName());
											return;
										}
									}

									showLongTip(PopupRemoteHelpMethod.this
											.getStringFromValues(R.string.sos_help_no_monitoring_keeper));
								} else {

									showLongTip(PopupRemoteHelpMethod.this
											.getStringFromValues(R.string.sos_help_no_monitoring_keeper));
								}
							} else {
								showTip(PopupRemoteHelpMethod.this
										.getStringFromValues(R.string.server_error));
							}
						} else {
							showTip(PopupRemoteHelpMethod.this
									.getStringFromValues(R.string.server_error));
						}
					}
				}, mIdaKidInfo);
	}

	@Override
	public void alertClick() {
	}

	@Override
	public void backButtonCkick() {
		
	}
}
