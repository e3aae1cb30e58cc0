/*
 * Lets the user pick the sex of the kid stored in localSession under VIEW_KID_DETAIL_SESSION_INFO
 * from a two-row wheel, closing at once if no kid is there. initView sets the starting row from
 * the kid's current value, the wheel listener tracks the chosen row in whichSex, and the finish
 * button compares it with the starting value in mSex. Only a changed choice is sent to the server,
 * and a failed send puts the old value back.
 */
package com.zendara.beacon.activity;

import android.os.Bundle;
import android.view.Display;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.widget.OnWheelChangedListener;
import com.zendara.beacon.activity.customerview.widget.WheelView;
import com.zendara.beacon.adapter.RelationAdapter;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

/**
 * 选择孩子性别
 * 
 */
public class PopupSexSelector extends BaseActivity {

	private IdaKidInfo mIdaKidInfo = null;
	private String sexes[];
	private WheelView mWheelView;
	/**
	 * Row currently chosen on the wheel, 0 or 1.
	 */
	private int whichSex = 0;
	/**
	 * Starting row, or -1 when the kid's sex was neither stored value.
	 */
	private int mSex = 0;
	/**
	 * Stored values by wheel index, in the same order as the localized labels in sexes.
	 */
	private String sexValues[] = new String[] {"boy", "girl"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_sexselector_dialg);
		
		localSession session = localSession.getSession();
		mIdaKidInfo = (IdaKidInfo) session.get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
		if (null == mIdaKidInfo) {
			
			session.remove(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
			finish();
		} else {
			
			initView();
		}
	}

	private void initView() {
		
		// width
		final Display display = getWindowManager().getDefaultDisplay();
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.frame);
		// Stretches the frame to the full screen width; the cast assumes the frame's parent is a
		// FrameLayout.
		FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) relativeLayout.getLayoutParams(); //取控件当前的布局参数
		linearParams.width = display.getWidth();// 控件的宽设成屏幕宽度
		
		relativeLayout.setLayoutParams(linearParams); //使设置好的布局参数应用到控件

		sexes = new String[] {getStringFromValues(R.string.boy), getStringFromValues(R.string.girl)};
		
		// An unknown sex starts the wheel on girl but keeps mSex at -1, so pressing finish without
		// moving still differs (-1 against 1) and sends "girl".
		whichSex = 1;
		mSex = -1;
		if (mIdaKidInfo.getSex().equals("boy")) {
			
			whichSex = 0;
			mSex = 0;
		} else if (mIdaKidInfo.getSex().equals("girl")) {
			
			whichSex = 1;
			mSex = 1;
		}

		mWheelView = (WheelView) findViewById(R.id.wheelview);

		mWheelView.setViewAdapter(new RelationAdapter(this, sexes, whichSex));
		mWheelView.setCurrentItem(whichSex);
		// 添加change事件
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				whichSex = newValue;

				// The adapter is rebuilt on every change so the selected row is redrawn from
				// whichSex.
				mWheelView.setViewAdapter(new RelationAdapter(PopupSexSelector.this, 
						sexes, whichSex));
				mWheelView.setCurrentItem(whichSex);
				
			}
		};
		
		// 添加change事件
		mWheelView.addChangingListener(listener);

		final TextView tv = (TextView) findViewById(R.id.finish);
		setViewEvent(tv, ConstantTable.EVENT_BACK);
	}
	
	@Override
	public void viewClick(String tag) {

		if (null == tag)
			return;

		if (tag.equals(ConstantTable.EVENT_BACK)) {
			
			updateKidSex();
		}
	}
	
	/*
	 * 更新Kid的性别信息
	 */
	private void updateKidSex() {
		
		if (mSex == whichSex) {
			
			finish();
		} else {
			
			// The new value is set on the kid before the request so that sendUpdateKid sends it.
			mIdaKidInfo.setSex(sexValues[whichSex]);
			this.showNoCancelLoading();
			NetServiceHelper.sendUpdateKid(PopupSexSelector.this, 
					"", mIdaKidInfo, "u", new NetServiceHelper.asyHttpResponseCallback() {
				@Override
				public void callBack(int nType, Object obj) {
					
					if (nType != 1) {
						
						showTip(PopupSexSelector.this.getStringFromValues(R.string.server_error));
						// On failure the starting value is restored, or an empty string when there
						// was none; the screen closes whether the send worked or not.
						if (mSex != -1) {
							mIdaKidInfo.setSex(sexValues[mSex]);
						} else {
							mIdaKidInfo.setSex("");
						}
					}
					finish();
				}
			});
		}
	}
	@Override
	public void alertClick() {
	}

	@Override
	public void backButtonCkick() {
		
		// Back closes without calling updateKidSex, so any wheel change is dropped and the kid
		// keeps its old value.
		finish();
	}
}
