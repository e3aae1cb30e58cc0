package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.R;
import com.zendara.beacon.activity.Radar.RadarView;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;

public class RadarActivity extends BaseActivity{
	private RadarView mRadarView;
	private LinearLayout mRadarLinearlayout;
	
	private Class<?> mCLS = null;
	
	private IdaKidInfo mIdaKidInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_radar);
		
		loadSession();
		// a screen re-created after the process was gone finds no kid in the session
		if (mIdaKidInfo == null) {
			finish();
			return;
		}
		
		mRadarView = (RadarView)findViewById(R.id.radar);
		setViewEvent(this.findViewById(R.id.btn_back), ConstantTable.EVENT_BACK);
		
		setRadarSize();
		
		TextView kidName = (TextView)findViewById(R.id.editNameText);
		kidName.setText(mIdaKidInfo.getName());
	}
	
	/**
	 * Reads and then removes both entries, so a second read would get nothing. close() puts the
	 * kid back for the caller, and onSaveInstanceState puts both back for a re-created screen.
	 */
	private void loadSession() {
		
		localSession session = localSession.getSession();
		// "CLS" names the activity to reopen on close; when it is null, closing just finishes.
		mCLS = (Class<?>)session.get("CLS");
		mIdaKidInfo = (IdaKidInfo)session.get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
		
		session.remove(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
		session.remove("CLS");
	}
	
	private void setRadarSize() {

		mRadarLinearlayout = (LinearLayout) findViewById(R.id.radarlinear);
		ViewTreeObserver vto = mRadarLinearlayout.getViewTreeObserver();
		// size the radar once the layout has been measured
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Removed first so the sizing runs on a single layout pass only.
				mRadarLinearlayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				mRadarView.setViewSize(mRadarLinearlayout.getHeight() + 1);
				// The angle of the corner seen from the bottom middle: height 300, width 800 gives
				// atan(300 / 400), about 36 degrees.
				mRadarView.setArcStartAngle((int)Math.toDegrees(
						Math.atan(mRadarLinearlayout.getHeight()
								/ (mRadarLinearlayout.getWidth() / 2.0))));
				mRadarView.setScanKid(mIdaKidInfo);
				mRadarView.start();
			}
		});
	}

	@Override
	public void viewClick(String tag) {

		if (tag.equals(ConstantTable.EVENT_BACK)) {
			this.close();
		}
	}

	@Override
	public void alertClick() {
	}
	
	private void close() {
		
		if (null != mCLS) {
			
			localSession session = localSession.getSession();
			session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
			Intent it = new Intent(this, mCLS);
			this.startActivity(it);
		}

		this.finish();
	}

	@Override
	public void backButtonCkick() {
		this.close();
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		localSession session = localSession.getSession();
		session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
		session.put("CLS", mCLS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Restarts only after onGlobalLayout has sized the view; the first start is done there.
		if (mRadarView.isSetViewsizeFinish()) {
			
			mRadarView.start();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops on every pause; onResume starts it again.
		mRadarView.stop();
	}
}
