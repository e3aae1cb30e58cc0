/*
 * Shows where a kid raised an SOS, on a Baidu or Google map chosen by the configured map type,
 * with a list of SOS clues. onCreate takes the kid from the local session through initData. Only
 * if the kid has SOS info does it set the title, build the marker bitmap and map, and load the
 * clues. The map's ready callback places the marker at the SOS point. Tapping a clue row either
 * dials its founder or moves the map to that clue.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zendara.beacon.MapController.IdaLBS.IdaLocationInterface;
import com.zendara.beacon.MapController.IdaLBS.IdaLocationUtil;
import com.zendara.beacon.MapController.IdaMap.IdaMapFactory;
import com.zendara.beacon.MapController.IdaMap.IdaMapView;
import com.zendara.beacon.MapController.IdaMapTools;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.ListItemClickHelp;
import com.zendara.beacon.adapter.sosClueAdapter;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaSOSClueInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.Tools;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewKidStatusOfSOSClueActivity extends BaseActivity implements
		View.OnClickListener {
	private IdaMapView mIdaMap = null;
	private LinearLayout mLinearLayoutBack;
	private TextView mTextView4Title;
	private IdaKidInfo mKidInfo;
	private Bitmap bitmap;
	private ListView mListView;

	private sosClueAdapter clueAdapter;

	private List<IdaSOSClueInfo> mIdaSOSClueInfos;

	private Handler updateMarkerHandler = new Handler();

	private void loadBDMap(IdaLocationUtil.MAPMODE mapMode) {

		bitmap = null;

		String cachePath = "";
		// A missing cache entry throws here and leaves cachePath empty, which makes the code fall
		// back to the default icon below.
		try {
			cachePath = ImageLoader.getInstance().getDiskCache()
					.get(mKidInfo.getImgURL()).getPath();
		} catch (Exception e) {

		}

		Bitmap bmp = null;
		// A decode is tried only when the cache lookup produced a path; no path or an undecodable
		// file leaves bmp null, and the default head icon is used instead.
		if (cachePath.length() > 1) {
			try {
				bmp = BitmapFactory.decodeFile(cachePath);
			} catch (Exception e) {

			}
		}

		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.detail_default_icon);
		}

		try {
			Bitmap bmpOutline = BitmapFactory.decodeResource(getResources(),
					R.drawable.map_person_outline);

			// The avatar size and offsets scale with the outline's actual width against 172: an
			// outline 344 pixels wide gives dRate 2.0, a 308-pixel avatar and an offset of (18,
			// 20); at 172 they stay 154 and (9, 10).
			int base = 154;
			int baseWO = 172;
			int newWO = bmpOutline.getWidth();
			double dRate = newWO / (double) baseWO;

			int baseNew = (int) (base * dRate);
			int offX = (int) (9 * dRate);
			int offY = (int) (10 * dRate);

			Bitmap bmpScale = Bitmap.createScaledBitmap(bmp, baseNew, baseNew,
					false);
			bmpScale = Tools.getRoundedCornerBitmap(bmpScale, baseNew);
			// The scaled, rounded avatar is combined with the outline at that offset, giving the
			// one bitmap that every later updateMarker call uses.
			bitmap = Tools.combineBitmap(bmpOutline, bmpScale, offX, offY);
		} catch (Exception e) {

		}

		// Any exception while building the composite leaves bitmap null, so this plain icon is
		// shown instead.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_gcoding);
		}

		// The SOS point is converted from GCJ-02 to BD-09 once, before the map exists, and the
		// ready callback uses it with bFirst set to true.
		final IdaLocationInterface.IdaPoint idaPoint = IdaLocationUtil.getInstance(getBaseContext())
				.GCJ02ToBD09ll(mKidInfo.getSosInfo().getLatin(),
						mKidInfo.getSosInfo().getLon());
		mIdaMap = IdaMapFactory.getInstance().createMap(this, R.id.mpv,
				mapMode, new IdaMapView.MapReady2UseCallback() {

					@Override
					public void onReady() {
						updateMap(idaPoint, true);
					}
				});

	}

	/**
	 * The centred position and the marker both come from the same point and the shared bitmap;
	 * bFirst only goes on to updateHeaderPosition.
	 */
	private void updateMap(IdaLocationInterface.IdaPoint idaPoint, boolean bFirst) {
		mIdaMap.updateHeaderPosition(idaPoint.x, idaPoint.y, bFirst);
		mIdaMap.updateMarker(idaPoint.x, idaPoint.y, bitmap);
	}

	private void updateMarkerMain(final double x, final double y,
			final Bitmap bitmap) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IdaLocationUtil.MAPMODE mapMode = IdaMapTools.getInstance().getMapType(this);
		if (mapMode == IdaLocationUtil.MAPMODE.Baidu) {
			setContentView(R.layout.activity_view_kid_status_of_sosclue_baidu);
		} else {
			setContentView(R.layout.activity_view_kid_status_of_sosclue_google);
		}
		// initData fills mKidInfo; when it returns false the activity is finishing, and no view,
		// map or clue request is set up.
		mKidInfo = null;
		if (initData()) {
			initView();
			loadBDMap(mapMode);
			loadClue();
		}
	}

	private void loadClue() {

		mIdaSOSClueInfos = new ArrayList<IdaSOSClueInfo>();
		clueAdapter = new sosClueAdapter(this, mIdaSOSClueInfos,
				new ListItemClickHelp() {

					@Override
					public void onClick4List(View item, View widget,
							int position, int which) {
						// Out-of-range positions are ignored; EVENT_ITEM_ADD dials the clue's
						// founder as a phone number, and any other action recentres the map on the
						// clue with bFirst set to false.
						if (position > -1
								&& position < mIdaSOSClueInfos.size()) {
							if (which == ConstantTable.EVENT_ITEM_ADD) {
								Intent intent = new Intent(Intent.ACTION_CALL,
										Uri.parse("tel:"
												+ mIdaSOSClueInfos.get(position)
														.getFounder()));
								startActivity(intent);
							} else {

								// Clue coordinates go through the same GCJ-02 to BD-09 conversion
								// as the SOS point, so both are in one coordinate system.
								final IdaLocationInterface.IdaPoint idaPoint = IdaLocationUtil
										.getInstance(getBaseContext())
										.GCJ02ToBD09ll(
												mIdaSOSClueInfos
														.get(position)
														.getLatin(),
												mIdaSOSClueInfos.get(position)
														.getLon());

								updateMap(idaPoint, false);

							}

						}
					}
				});
		mListView = (ListView) this.findViewById(R.id.list);
		mListView.setAdapter(clueAdapter);
		NetServiceHelper.getSOSClues(this,
				new NetServiceHelper.asyHttpResponseCallback() {

					@SuppressWarnings("unchecked")
					@Override
					public void callBack(int nType, Object obj) {
						// Only type 1 replaces the rows. The list is cleared and refilled rather
						// than reassigned because the adapter holds this same list object. It is
						// then reversed, so rows appear in the opposite of the received order.
						if (nType == 1) {
							final List<IdaSOSClueInfo> clues = (List<IdaSOSClueInfo>) obj;
							mIdaSOSClueInfos.clear();
							mIdaSOSClueInfos.addAll(clues);
							Collections.reverse(mIdaSOSClueInfos);
							clueAdapter.notifyDataSetChanged();
						}
					}
				}, mKidInfo);
	}

	private void initView() {
		mTextView4Title = (TextView) this.findViewById(R.id.editNameText);
		if (mKidInfo != null) {
			mTextView4Title.setText(mKidInfo.getName());
		}
		mLinearLayoutBack = (LinearLayout) this.findViewById(R.id.btn_back);
		setViewEvent(mLinearLayoutBack, ConstantTable.EVENT_BACK);
	}

	/**
	 * The session entry is removed once read, so the caller must store the kid again before
	 * reopening this screen; if the kid or its SOS info is missing, the activity finishes and
	 * false is returned.
	 */
	private boolean initData() {
		localSession session = localSession.getSession();
		mKidInfo = (IdaKidInfo) session
				.get(ConstantTable.SOS_KID_SESSION_INFO_4_SOS_CLUE);
		if (mKidInfo != null && mKidInfo.getSosInfo() != null) {
			session.remove(ConstantTable.SOS_KID_SESSION_INFO_4_SOS_CLUE);
			return true;
		}
		finish();
		return false;
	}

	@Override
	public void backButtonCkick() {
		finish();
	}

	@Override
	public void alertClick() {
	}

	@Override
	protected void onResume() {
		mIdaMap.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mIdaMap.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// the map is never created when the activity finishes early in onCreate
		if (mIdaMap != null) {
			mIdaMap.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void viewClick(String str) {
		if (str.equals(ConstantTable.EVENT_BACK)) {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and still passes the key to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
}
