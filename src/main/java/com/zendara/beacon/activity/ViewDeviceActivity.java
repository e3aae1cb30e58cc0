/*
 * Shows one device bound to one kid: its name on a colour background, its battery level, its MAC
 * address, and a horizontal strip of the user's kids marking which one owns it. The kid and the
 * device are handed over through the local session and read before the layout is built. Three
 * actions go to the server: changing the colour, moving the device to another kid, and deleting
 * it. In each case the local kid and device objects are changed in place only after a code of 1
 * (apart from the colour, which is rolled back). Every tap arrives as a string tag in viewClick,
 * and each kid's avatar is tagged with that kid's id.
 */
package com.zendara.beacon.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.ImageLoader.ImageLoaderWrapper;
import com.zendara.beacon.ImageLoader.RoundedViewAware;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.DialogClickHelp;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaKidMode;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.Tools;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

public class ViewDeviceActivity extends BaseActivity {

	private IdaDeviceInfo mIdaDeviceInfo = null;
	private IdaKidInfo mIdaKidInfo;

	private LinearLayout mLinearLayout4Back;
	private LinearLayout mLinearLayout4Add;
	private TextView mTextView4dev;
	private TextView mTextView4bound_tip;
	private TextView mTextview4Power;
	private LinearLayout mLinearLayout4Power;
	private Button mButton4Del;
	private LinearLayout mLinearLayout4HorizonScrollView;
	/**
	 * Keyed by the same String.valueOf(kid id) that tags each avatar, so viewClick can tell avatar
	 * taps from fixed tags, and rebinding can swap the markers of two kids.
	 */
	private HashMap<String, ImageView> hashMap4HorizonScrollViewBoundStatus;
	
	private LayoutInflater mLayoutInflater;
	/**
	 * Holds the colour from before the latest change, used to roll back when the colour request
	 * fails.
	 */
	private int mOldColor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before initView, which reads both session objects.
		loadSession();

		setContentView(R.layout.activity_view_device);

		initView();
	}

	/**
	 * Both session entries are read once and then removed, so this screen depends on the caller
	 * storing them just before it starts. onSaveInstanceState puts them back for a recreated
	 * activity.
	 */
	private void loadSession() {

		localSession session = localSession.getSession();

		mIdaKidInfo = (IdaKidInfo) session.get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
		mIdaDeviceInfo = (IdaDeviceInfo) session.get(ConstantTable.VIEW_DEV_DETAIL_SESSION_INFO);

		session.remove(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
		session.remove(ConstantTable.VIEW_DEV_DETAIL_SESSION_INFO);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A re-created screen (say, after a rotation) reads the kid and device from the session again.
		localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
		localSession.getSession().put(ConstantTable.VIEW_DEV_DETAIL_SESSION_INFO, mIdaDeviceInfo);
	}


	private void initView() {
		mButton4Del = (Button) findViewById(R.id.del);
		setViewEvent(mButton4Del, ConstantTable.EVENT_DEL);

		mLinearLayout4Back = (LinearLayout) findViewById(R.id.btn_back);
		setViewEvent(mLinearLayout4Back, ConstantTable.EVENT_BACK);

		mLinearLayout4Add = (LinearLayout) findViewById(R.id.done);
		setViewEvent(mLinearLayout4Add, ConstantTable.EVENT_NEXT);

		mTextView4dev = (TextView) findViewById(R.id.devName);

		if (mIdaDeviceInfo != null) {
			mTextView4dev.setText(mIdaDeviceInfo.getName());
		}

		Button type1 = (Button) findViewById(R.id.type1);
		setViewEvent(type1, "type1");

		Button type2 = (Button) findViewById(R.id.type2);
		setViewEvent(type2, "type2");

		Button type3 = (Button) findViewById(R.id.type3);
		setViewEvent(type3, "type3");

		mTextView4bound_tip = (TextView) findViewById(R.id.bound_tip);
		// The tip is a prefix, the owning kid's name, then a postfix; it is rebuilt whenever the
		// device moves to another kid.
		mTextView4bound_tip.setText(getStringFromValues(R.string.bound_tip_pre) + mIdaKidInfo.getName() + getStringFromValues(R.string.bound_tip_postfix));
		
		initHorizontalScrollView();
		
		updateDeviceColorView();

		mLinearLayout4Power = (LinearLayout) findViewById(R.id.powerLine);

		// A power of -1 hides the battery row; readings above 100 are capped, so 120 shows as
		// "100%".
		if (mIdaDeviceInfo.getPower() == -1) {
			mLinearLayout4Power.setVisibility(View.INVISIBLE);
		} else {
			mTextview4Power = (TextView) findViewById(R.id.powerTx);

			int power = mIdaDeviceInfo.getPower();

			if (power > 100) {
				power = 100;
			}

			mTextview4Power.setText(String.valueOf(power) + "%");
		}

		TextView mac = (TextView) findViewById(R.id.macaddress);
		mac.setText(mIdaDeviceInfo.getMacaddress());
	}
	
	/**
	 * Adds one avatar per non-null kid of the main activity, marked bound only for the kid whose
	 * id equals the current owner's.
	 */
	private void initHorizontalScrollView() {
		mLinearLayout4HorizonScrollView = (LinearLayout)findViewById(R.id.horizontalScrollView);
		mLayoutInflater = LayoutInflater.from(this);
		hashMap4HorizonScrollViewBoundStatus = new HashMap<String, ImageView>();
		for (IdaKidInfo kidInfo : MainActivity.mainActivity.getKidsOfMine()) {
			if (kidInfo != null) {
				View itemView = mLayoutInflater.inflate(R.layout.item_horizon_scroll_view, null);
				RoundedImageView imageViewHeader = (RoundedImageView)itemView.findViewById(R.id.imageViewHeader);
				TextView textView4Name = (TextView)itemView.findViewById(R.id.name);
				ImageView imageView4Bound = (ImageView)itemView.findViewById(R.id.boundstatus);
				
				ImageLoader.getInstance().displayImage(kidInfo.getImgURL(), new RoundedViewAware(imageViewHeader) ,ImageLoaderWrapper.getWrapper().getOptions());
		
				textView4Name.setText(kidInfo.getName());
				mLinearLayout4HorizonScrollView.addView(itemView);
				
				if (mIdaKidInfo.getId() == kidInfo.getId()) {
					imageView4Bound.setBackground(getResources().getDrawable(R.drawable.bound_status));
				} else {
					imageView4Bound.setBackground(getResources().getDrawable(R.drawable.unbound_status));
				}
				
				hashMap4HorizonScrollViewBoundStatus.put(String.valueOf(kidInfo.getId()), imageView4Bound);
				
				// The avatar's tag is the kid id, matching the map key put just above.
				setViewEvent(imageViewHeader, String.valueOf(kidInfo.getId()));
			}
		}
	}
	

	private void deleteDevice() {
		showConfirmEX(getStringFromValues(R.string.delete_confirm_tip),
				new DialogClickHelp() {
					@Override
					public void onClick() {
						deleteDevice4Server();
					}
				});
	}

	/**
	 * The loading overlay is hidden before the response is checked.
	 */
	private void deleteDevice4Server() {
		showNoCancelLoading();

		NetServiceHelper.deleteDevice(this,
				new NetServiceHelper.asyHttpResponseCallback() {
					@Override
					public void callBack(int nType, Object obj) {
						
						hideNoCancelLoading();
						// This default is shown when the transport fails (nType other than 1); a
						// refused request (code other than 1) shows the server's own msg instead.
						String msg = getStringFromValues(R.string.server_error);

						if (nType == 1) {

							HashMap ret = (HashMap) obj;

							int code = (Integer) (ret.get("code"));

							msg = (String) ret.get("msg");

							if (code == 1) {// OK
								mIdaKidInfo.getDeviceList().remove(mIdaDeviceInfo);
								
								// A kid left with no devices is marked not found and switched to
								// NO_KEEPER mode.
								if (mIdaKidInfo.getDeviceList().size() < 1) {
									mIdaKidInfo.setFound(false);
									mIdaKidInfo.setMode(IdaKidMode.NO_KEEPER);
								}

								// The screen closes only when the delete succeeds; any other
								// outcome keeps it open and shows a tip.
								finish();

								return;
							}
						}
						showTip(msg);
					}

				}, mIdaDeviceInfo);
	}

	@Override
	public void viewClick(String tag) {
		if (tag != null) {
			// The done button is wired but does nothing.
			if (tag.equals(ConstantTable.EVENT_NEXT)) {
				// no action for the done button
			} else if (tag.equals("type1")) {
				// The current colour is saved before updateDeviceColor overwrites it; type1 to
				// type3 map to colours 0 to 2.
				mOldColor = mIdaDeviceInfo.getColor();
				updateDeviceColor(0);
			} else if (tag.equals("type2")) {
				mOldColor = mIdaDeviceInfo.getColor();
				updateDeviceColor(1);
			} else if (tag.equals("type3")) {
				mOldColor = mIdaDeviceInfo.getColor();
				updateDeviceColor(2);
			} else if (tag.equals(ConstantTable.EVENT_BACK)) {
				this.finish();
			} else if (tag.equals(ConstantTable.EVENT_DEL)) {
				deleteDevice();
			} else if (hashMap4HorizonScrollViewBoundStatus.get(tag) != null) {
				for (final IdaKidInfo kidInfo : MainActivity.mainActivity.getKidsOfMine()) {
					String kidId = String.valueOf(kidInfo.getId());
					if (kidInfo.getId() != mIdaKidInfo.getId() && kidId.equals(tag)) {
						showConfirmEX(
								getStringFromValues(R.string.change_dev_owner) + kidInfo.getName() + "?",
								new DialogClickHelp() {
									@Override
									public void onClick() {
										resignDev2Kid(mIdaKidInfo,
												kidInfo);
									}
								});
						break;
					}
				}
			}
		}
	}
	
	private void updateDeviceColorView() {
		mTextView4dev.setBackground(Tools.getBackgroundByColor(this,mIdaDeviceInfo.getColor()));
	}
	
	/**
	 * The color is set optimistically before the request. On a transport failure (nType != 1) or a
	 * refusing code it is rolled back to mOldColor. The view is refreshed on every outcome.
	 */
	private void updateDeviceColor(int color) 
	{
		mIdaDeviceInfo.setColor(color);
	
		showNoCancelLoading();
		NetServiceHelper.sendCreateMyDeviceRequest(this,
				new NetServiceHelper.asyHttpResponseCallback() {
					@Override
					public void callBack(int nType, Object obj) {
						
						hideNoCancelLoading();
						
						// The cast of obj runs only when nType is 1, because || stops evaluating
						// after a true first test.
						if (nType != 1 || NetServiceHelper.getInt(((HashMap) obj).get("code")) != 1) {
							mIdaDeviceInfo.setColor(mOldColor);
							showTip(getStringFromValues(R.string.server_error)); // error: network or server error
						} 
						
						// The view is refreshed here so it shows either the new colour or the
						// restored one.
						updateDeviceColorView();
					}
				}, mIdaDeviceInfo);
	}
	
	/**
	 * The request is sent with a fresh copy holding id, mac, name and colour and bound to the
	 * target kid. Local lists change only after the server returns code 1.
	 */
	private void resignDev2Kid(final IdaKidInfo from, final IdaKidInfo to) {
		
		showNoCancelLoading();
		// The shown device is not changed by the request itself, so a refusal leaves the local
		// binding as it was.
		final IdaDeviceInfo dev = new IdaDeviceInfo(mIdaDeviceInfo.getId(), mIdaDeviceInfo.getMacaddress(), mIdaDeviceInfo.getName());
		dev.setBindingKid(to);
		dev.setColor(mIdaDeviceInfo.getColor());
		
		NetServiceHelper.sendCreateMyDeviceRequest(this,
				new NetServiceHelper.asyHttpResponseCallback() {
					@Override
					public void callBack(int nType, Object obj) {
						
						hideNoCancelLoading();
						
						if (nType == 1) {
							HashMap ret = (HashMap) obj;
		
							int code = (Integer) (ret.get("code"));

							String msg = (String) ret.get("msg");

							if (code == 1) {//OK
								// The old owner's marker turns unbound and the new owner's turns
								// bound.
								hashMap4HorizonScrollViewBoundStatus.get(String.valueOf(from.getId())).setBackground(getResources().getDrawable(R.drawable.unbound_status));
								hashMap4HorizonScrollViewBoundStatus.get(String.valueOf(to.getId())).setBackground(getResources().getDrawable(R.drawable.bound_status));
						
								mIdaDeviceInfo.setBindingKid(to);
								// The device is added to the new kid's list before it is removed
								// from the old kid's list.
								to.getDeviceList().add(mIdaDeviceInfo);
								mIdaKidInfo.getDeviceList().remove(mIdaDeviceInfo);
								
								// Only when the old owner has no devices left is it marked not
								// found, set to NO_KEEPER mode and stripped of its watchers.
								if (mIdaKidInfo.getDeviceList().size() < 1) {
									mIdaKidInfo.setFound(false);
									mIdaKidInfo.setMode(IdaKidMode.NO_KEEPER);
									
									mIdaKidInfo.removeWatchers();
								}
								// From now on this screen treats the new kid as the owner, so a
								// later delete or rebind acts on that kid's list.
								mIdaKidInfo = to;
								mTextView4bound_tip.setText(getStringFromValues(R.string.bound_tip_pre) + mIdaKidInfo.getName() + getStringFromValues(R.string.bound_tip_postfix));
							} else {
								showTip(msg);
							}
						} else {
							showTip(getStringFromValues(R.string.server_error)); // error: network or server error
						}
					}
				}, dev);
	}

	@Override
	public void alertClick() {

	}

	@Override
	public void backButtonCkick() {
		// Unlike the settings screens, going back here only closes this screen without starting
		// another.
		this.finish();
	}
}
