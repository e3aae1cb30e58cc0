/*
 * Shows a kid's last known status (name, time since last seen, location text) on a Baidu or Google
 * map whose marker is built from the kid's avatar. onCreate takes the kid from the local session,
 * finishing at once if there is none. It then asks the server for the latest status, builds the
 * views and builds the map. The status reply updates the kid's coordinates, last-seen time and
 * location text, then moves the marker and refreshes the texts. The SOS button creates an SOS
 * request after a confirmation and, on success, hands the kid to SendSOSActivity through the
 * session. The radar view hands the kid and this class to RadarActivity the same way.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.MapController.IdaLBS.IdaLocationInterface;
import com.zendara.beacon.MapController.IdaLBS.IdaLocationUtil;
import com.zendara.beacon.MapController.IdaMap.IdaMapFactory;
import com.zendara.beacon.MapController.IdaMap.IdaMapView;
import com.zendara.beacon.MapController.IdaMapTools;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.DialogClickHelp;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaKidMode;
import com.zendara.beacon.domain.IdaSOSInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.Tools;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.NetHelpHandler;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ViewKidStatusOfNoWatcherActivity extends BaseActivity implements
		View.OnClickListener {

	private IdaKidInfo mKidInfo;
	private TextView mTextView4Last_dismiss_time;
	private TextView mTextView4Location;
	private LinearLayout mLinearLayoutBack;
	private Bitmap bitmap4BD;
	private IdaMapView mIdaMap = null;
	private TextView mTextView4Title;

	/**
	 * Builds the marker position and bitmap, then creates the map. An absolute latitude above
	 * 0.0008 counts as a real kid position; anything nearer zero falls back to the device's own
	 * location. The chosen point is converted from GCJ-02 to BD-09 before use.
	 */
	private void loadBDMap(IdaLocationUtil.MAPMODE mode) {

		IdaLocationInterface.IdaPoint pt;
		if (Math.abs(mKidInfo.getLatitude()) > 0.0008) {
			pt = new IdaLocationInterface.IdaPoint(mKidInfo.getLatitude(), mKidInfo.getLongitude());
		} else {
			pt = new IdaLocationInterface.IdaPoint(IdaLocationUtil.getInstance(getBaseContext())
					.getLatitude(), IdaLocationUtil.getInstance(
					getBaseContext()).getLongitude());
		}
		final IdaLocationInterface.IdaPoint idaPoint = IdaLocationUtil.getInstance(getBaseContext())
				.GCJ02ToBD09ll(pt.x, pt.y);
		// Stays empty when the image loader has no disk cache entry for the avatar URL, so the
		// length check below skips decoding and the default icon is used.
		String cachePath = "";
		try {
			cachePath = ImageLoader.getInstance()
					.getDiskCache().get(mKidInfo.getImgURL()).getPath();
		} catch (Exception e) {
		}
		Bitmap bmp = null;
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
		bitmap4BD = null;
		try {
			// The outline art is scaled from a base width of 172, with a 154-pixel avatar placed
			// at offset (9, 10). For example, an outline 344 wide gives a rate of 2.0, a 308x308
			// avatar and offsets (18, 20). An outline 86 wide gives 0.5, a 77-pixel avatar and
			// offsets (4, 5), because the casts truncate.
			int baseH = 154;
			int baseWO = 172;
			int newWO;
			Bitmap outlineBmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.map_person_outline);
			newWO = outlineBmp.getWidth();
			double dRate = newWO / (double) baseWO;
			int baseNew = (int) (baseH * dRate);
			int offsetX = (int) (dRate * 9);
			int offsetY = (int) (dRate * 10);
			bmp = Bitmap.createScaledBitmap(bmp, baseNew, baseNew, false);
			bmp = Tools.getRoundedCornerBitmap(bmp, baseNew);
			bitmap4BD = Tools.combineBitmap(outlineBmp, bmp, offsetX, offsetY);
		} catch (Exception e) {
		}
		// Any failure while scaling, rounding or combining leaves bitmap4BD null, so the generic
		// marker icon is used.
		if (bitmap4BD == null) {
			bitmap4BD = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_gcoding);
		}

		mIdaMap = IdaMapFactory.getInstance().createMap(this, R.id.mpv, mode,
				new IdaMapView.MapReady2UseCallback() {
					@Override
					public void onReady() {
						// the last sighting (get-latest-status) may have come in before the map
						IdaLocationInterface.IdaPoint now = Math.abs(mKidInfo.getLatitude()) > 0.0008 ? IdaLocationUtil.getInstance(getBaseContext()).GCJ02ToBD09ll(mKidInfo.getLatitude(), mKidInfo.getLongitude()) : idaPoint;
						// Otherwise idaPoint, fixed when loadBDMap ran, is used, which may be the
						// device's location.
						initMarkerMain(now.x, now.y, bitmap4BD);
					}

				});
	}

	private void initMarkerMain(double latitude, double longitude, Bitmap bd) {
		// Centers the map on the first marker; later moves from updateMap pass false and leave the
		// view where it is.
		mIdaMap.updateHeaderPosition(latitude, longitude, true);
		mIdaMap.updateMarker(latitude, longitude, bitmap4BD);
	}

	private void updateMap(IdaLocationInterface.IdaPoint pt, boolean setCenterPt) {
		mIdaMap.updateHeaderPosition(pt.x, pt.y, setCenterPt);
		mIdaMap.updateMarker(pt.x, pt.y, bitmap4BD);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map type chooses the layout; both layouts must provide the view ids looked up in
		// initView and R.id.mpv for the map.
		IdaLocationUtil.MAPMODE mode = IdaMapTools.getInstance().getMapType(this);
		if (mode == IdaLocationUtil.MAPMODE.Baidu) {
			setContentView(R.layout.activity_view_kid_status_of_nowatcher_baidu);
		} else {
			setContentView(R.layout.activity_view_kid_status_of_nowatcher_google);
		}
		// initData may call finish and leave mKidInfo null; onCreate then stops, as the map needs
		// the kid.
		mKidInfo = null;
		// initData reads and removes the kid from the session, so mKidInfo is set back to null
		// first and the check below only sees this call's result.
		initData();
		if (mKidInfo == null) {
			return;
		}
		// The status request goes out before the views and the map are built; its reply is handled
		// in updateKidOfRemoteStatus.
		loadKidLastStatus();
		initView();
		loadBDMap(mode);
		NetHelpHandler.getHandler();
	}

	private void loadKidLastStatus() {
		if (mKidInfo != null) {
			NetServiceHelper
					.sendGetLastWatcher(
							this,
							new NetServiceHelper.asyHttpResponseCallback() {

								@Override
								public void callBack(int nType, Object obj) {
									if (nType == 1) {
										updateKidOfRemoteStatus(mKidInfo,
												(HashMap) obj);
									}
								}

							}, mKidInfo);
		}
	}

	/**
	 * Copies the fields of the server reply onto the kid. upload_time may be a Date or a string
	 * parsed by getDate, and an unparsable string leaves the old time. Each coordinate may be a
	 * Double, an Integer or a String; for example, latitude "31.2" becomes 31.2 and longitude 121
	 * becomes 121.0. Coordinates are applied only when both are present, and the marker then moves
	 * without recentering.
	 */
	private void updateKidOfRemoteStatus(IdaKidInfo kid, Map resMap) {
		if (null != resMap && kid != null) {
			String lc = "";
			if (resMap.containsKey("location")
					&& resMap.get("location") != null
					&& resMap.get("location") instanceof String) {
				lc = (String) resMap.get("location");
			}
			if (resMap.containsKey("upload_time")
					&& resMap.get("upload_time") != null) {
				if (resMap.get("upload_time") instanceof Date) {
					kid.setLastVisibleTime((Date) resMap.get("upload_time"));
				} else {
					Date d = NetServiceHelper.getDate((String) resMap
							.get("upload_time"));
					if (d != null) {
						kid.setLastVisibleTime(d);
					}
				}

			}
			Double lat = null;
			Double lon = null;
			if (resMap.containsKey("longitude")
					&& resMap.get("longitude") != null) {
				if (resMap.get("longitude") instanceof Double) {
					lon = (Double) resMap.get("longitude");
				} else if (resMap.get("longitude") instanceof Integer) {
					Integer vs = (Integer) resMap.get("longitude");
					lon = vs.doubleValue();
				} else if (resMap.get("longitude") instanceof String) {
					lon = Double.valueOf((String) resMap.get("longitude"));
				}
			}
			if (resMap.containsKey("latitude")
					&& resMap.get("latitude") != null) {
				if (resMap.get("latitude") instanceof Double) {
					lat = (Double) resMap.get("latitude");
				} else if (resMap.get("latitude") instanceof Integer) {
					Integer vs = (Integer) resMap.get("latitude");
					lat = vs.doubleValue();
				} else if (resMap.get("latitude") instanceof String) {
					lat = Double.valueOf((String) resMap.get("latitude"));
				}
			}
			if (lat != null && lon != null) {
				kid.setLatitude(lat);
				kid.setLongitude(lon);
				IdaLocationInterface.IdaPoint idpt = IdaLocationUtil.getInstance(getBaseContext())
						.GCJ02ToBD09ll(mKidInfo.getLatitude(),
								mKidInfo.getLongitude());
				updateMap(idpt, false);
			}
			// A location text of two characters or fewer is ignored, so the kid keeps its earlier
			// detail.
			if (lc != null && lc.length() > 2) {
				kid.setLocationDetail(lc);
			}
			updateView();
		}

	}

	/**
	 * Shows sos_no_data when the location text is too short. When no last-visible time is known,
	 * it shows a "__day__hour__minute" placeholder; otherwise it shows the span between now and
	 * that time from Tools.getDiffTime.
	 */
	private void updateView() {
		if (mKidInfo != null) {
			if (mKidInfo.getLocationDetail().length() > 2) {
				mTextView4Location.setText(mKidInfo.getLocationDetail());
			} else {
				mTextView4Location
						.setText(getStringFromValues(R.string.sos_no_data));
			}
			String strT = "__" + getStringFromValues(R.string.day)
					+ "__" + getStringFromValues(R.string.hour)
					+ "__" + getStringFromValues(R.string.minute);
			if (mKidInfo.getLastVisibleTime() != null) {
				strT = Tools.getDiffTime(this, new Date(),
						mKidInfo.getLastVisibleTime());
			}
			mTextView4Last_dismiss_time.setText(strT);
		}
	}

	private void initView() {
		mTextView4Title = (TextView) findViewById(R.id.editNameText);
		if (mKidInfo != null) {
			mTextView4Title.setText(mKidInfo.getName());
		}
		mTextView4Last_dismiss_time = (TextView) findViewById(R.id.last_dismiss_time);
		mTextView4Location = (TextView) findViewById(R.id.last_dismiss_position);
		mLinearLayoutBack = (LinearLayout) findViewById(R.id.btn_back);
		setViewEvent(mLinearLayoutBack, ConstantTable.EVENT_BACK);
		Button sosBtn = (Button) findViewById(R.id.send_sos);
		setViewEvent(sosBtn, ConstantTable.EVENT_SOS);
		View v = findViewById(R.id.radar);
		v.setTag(ConstantTable.EVENT_RADAR);
		v.setOnClickListener(this);
		updateView();
	}

	/**
	 * When the session holds no kid, the screen finishes; the entry is removed only when it was
	 * found.
	 */
	private void initData() {
		localSession session = localSession.getSession();
		mKidInfo = (IdaKidInfo) session
				.get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
		if (mKidInfo == null) {
			finish();
		} else {
			session.remove(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
		}
	}


	@Override
	public void alertClick() {
	}

	@Override
	public void backButtonCkick() {
		finishEX();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// initData took the kid out of the session: a re-created screen reads it again
		localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mKidInfo);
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
		// no map when onCreate stopped without a kid
		if (mIdaMap != null) {
			mIdaMap.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void viewClick(String tag) {
		// Back and the hardware key both end in finishEX; SOS needs the kid and otherwise shows
		// app_error.
		if (tag.equals(ConstantTable.EVENT_BACK)) {
			finishEX();
		} else if (tag.equals(ConstantTable.EVENT_SOS)) {
			if (mKidInfo != null) {
				sendSOS();
			} else {
				Tools.showTip(getApplicationContext(),
						getResources().getString(R.string.app_error));
			}
		} else if (tag.equals(ConstantTable.EVENT_RADAR)) {
			navi2RadarView();
		}
	}

	/**
	 * initData removed the kid from the session, so it is put back, along with this class under
	 * "CLS", for RadarActivity. This screen then closes.
	 */
	private void navi2RadarView() {
		localSession session = localSession.getSession();
		session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mKidInfo);
		session.put("CLS", ViewKidStatusOfNoWatcherActivity.class);
		Intent it = new Intent(this, RadarActivity.class);
		startActivity(it);
		finish();
	}

	private void sendSOS() {
		showConfirmEX(getStringFromValues(R.string.sos_status_requst),
				new DialogClickHelp() {

					@Override
					public void onClick() {
						sendSOSRQ();
					}

				});
	}

	/**
	 * Reply handling: code 1 with an integer data id builds a new IdaSOSInfo from the kid's
	 * current position, the share URL and the server time. Code 201 uses the IdaSOSInfo stored
	 * under the key "201" and shows a different tip. In both cases the kid is switched to SOS mode
	 * and the next screen opens. Any other outcome shows the server message, and code -1 replaces
	 * it with the fixed failure tip.
	 */
	private void sendSOSRQ() {
		showNoCancelLoading(getStringFromValues(R.string.sos_upload_kid_progress_tip));
		NetServiceHelper
				.sendSOSCreateRequestByKid(
						this,
						new NetServiceHelper.asyHttpResponseCallback() {

							@Override
							public void callBack(int nType, Object obj) {
								hideNoCancelLoading();
								if (nType == 1) {
									HashMap hm = (HashMap) obj;
									if (hm != null && hm.containsKey("code")) {
										int code = (Integer) hm.get("code");
										String msg = (String) hm.get("msg");
										HashMap idMap = (HashMap) hm
												.get("data");
										// -1 marks a missing id, so a code of 1 without an integer
										// id falls through to showing msg.
										int sosID = -1;
										String shareURL = "";
										if (idMap != null) {
											if (idMap.containsKey("id")
													&& (idMap.get("id") instanceof Integer)) {
												sosID = (Integer) idMap
														.get("id");
											}
											if (idMap.containsKey("url")) {
												shareURL = NetServiceHelper
														.getString(idMap
																.get("url"));
											}
										}

										if (1 == code && -1 != sosID) {
											showTip(getStringFromValues(R.string.sos_t_cmy_suc));
											IdaSOSInfo sos = new IdaSOSInfo("");
											sos.setLatin(mKidInfo.getLatitude());
											sos.setLon(mKidInfo.getLongitude());
											sos.setLocationDetail(mKidInfo
													.getLocationDetail());
											sos.setId(sosID);
											sos.setShareURL(shareURL);
											sos.setLostTime(Tools.getServerNow());
											mKidInfo.setSosInfo(sos);
											mKidInfo.setMode(IdaKidMode.SOS);
											nav2AddLivingImg4SOS();
											return;
										} else if (201 == code) {
											IdaSOSInfo sos = (IdaSOSInfo) hm
													.get("201");
											if (sos != null) {
												showTip(getStringFromValues(R.string.sos_t_cmy_suc_byother));
												mKidInfo.setSosInfo(sos);
												mKidInfo.setMode(IdaKidMode.SOS);
												nav2AddLivingImg4SOS();
												return;
											}
										}
										if (code == -1) {
											msg = getStringFromValues(R.string.sos_upload_kid_progress_fail_tip);
										}
										showTip(msg);
									} else {
										showTip(getStringFromValues(R.string.server_error));
									}
								} else {
									showTip(getStringFromValues(R.string.server_error));
								}
							}

						}, mKidInfo, "");
	}

	/**
	 * The kid, now carrying its SOS info, is handed over under the SOS session key before
	 * SendSOSActivity starts and this screen closes.
	 */
	private void nav2AddLivingImg4SOS() {
		localSession session = localSession.getSession();
		session.put(ConstantTable.SOS_KID_SESSION_INFO_4_SEND, mKidInfo);
		Intent it = new Intent(this, SendSOSActivity.class);
		startActivity(it);
		super.finish();
	}

	private void finishEX() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the screen, and the event is still passed on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishEX();
			return super.onKeyDown(keyCode, event);

		}
		return super.onKeyDown(keyCode, event);
	}
}
