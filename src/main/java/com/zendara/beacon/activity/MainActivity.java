/*
 * Runs the main screen of a beacon monitoring app. It keeps kids in three lists (mine, auth and
 * monitoring), updates each kid's mode, distance, position and watchers from Bluetooth scans,
 * server polls and push intents, and draws the monitoring list either as a list or as a circle
 * detail view. onCreate builds the BLE manager, the animations and UIHandler before loadView.
 * loadView restores the offline copy, starts scanning and five polling loops, then merges the
 * server kid list over it. Each loop sleeps on its own thread and posts to a main-thread Handler
 * only while its static finish flag is true; the posted work sets the flag back when it ends. Most
 * state changes finish with notifyDataSetChanged and saveOfflineMode.
 */
package com.zendara.beacon.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendara.beacon.ImageLoader.ImageLoaderWrapper;
import com.zendara.beacon.ImageLoader.RoundedViewAware;
import com.zendara.beacon.MapController.IdaLBS.IdaLocationUtil;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.CircleMenuLayout;
import com.zendara.beacon.activity.customerview.CircleMenuLayout.OnMenuItemClickListener;
import com.zendara.beacon.activity.customerview.DialogClickHelp;
import com.zendara.beacon.activity.customerview.ListItemClickHelp;
import com.zendara.beacon.activity.customerview.SlideButton;
import com.zendara.beacon.activity.customerview.SlideButton.EVENT_MODE;
import com.zendara.beacon.activity.customerview.SlideSwitch;
import com.zendara.beacon.activity.drawer.MenuLeftFragment;
import com.zendara.beacon.adapter.mainKidAdapter;
import com.zendara.beacon.beacon.ble.BLEManger;
import com.zendara.beacon.beacon.ble.BLEManger.BLEScanResultCallback;
import com.zendara.beacon.beacon.ble.BLEManger.BLEScanStopCallback;
import com.zendara.beacon.beacon.ble.radiusnetworks.ibeacon.IBeacon;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaKidMode;
import com.zendara.beacon.domain.IdaSOSInfo;
import com.zendara.beacon.domain.IdaUserInfo;
import com.zendara.beacon.domain.IdaWatcherInfo;
import com.zendara.beacon.jpush.JPushUtil;
import com.zendara.beacon.service.sos.AppStatusService;
import com.zendara.beacon.service.sos.SOSManager;
import com.zendara.beacon.service.sos.SOSService;
import com.zendara.beacon.util.BeepManager;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.Tools;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.NetHelpHandler;
import com.zendara.beacon.util.nethelper.NetHelpInterface;
import com.zendara.beacon.util.nethelper.NetHelpMessage;
import com.zendara.beacon.util.nethelper.network.JsonHelper;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper.asyHttpResponseCallback;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity {

	/**
	 * Set in onCreate and set back to null by exitApp, reLoadApp and the logout dialog. Server
	 * callbacks and delayed runnables such as loadPersonalImg, remindeUserAddEmail and
	 * navi2AddKidGuide test it for null so they do nothing after an exit.
	 */
	public static MainActivity mainActivity = null;

	//是否第一次运行APP
	public boolean mBFirstLogin = true;
	
	//是否退出APP
	public boolean mBExitApp = false;
	
	/**
	 * Created by initBLEMgr, whose result decides whether onCreate goes on. exitApp and
	 * cleanAppData call stopBLE on it before setting it to null.
	 */
	private BLEManger mBleManger = null;
	
	/**
	 * Built by loadDetailViewIcon during initView. Every method that reads it, such as addKid,
	 * removeKid, updateDetailView and addAuthKid2Monitoring, needs initView to have run first.
	 */
	private DetialViewHolder mDetialViewHolder;
	
	/**
	 * Assigned in initDrawerlayout, the last step of loadView. backButtonCkick returns early while
	 * this is still null.
	 */
	private DrawerLayout mDrawerLayout = null;
	
	//MainActivity主要有两大主题，一个是列表，一个是圆图；0:列表，1:圆形图
	private int mThemeMode = 0; 
	/**
	 * Show and hide slides used by both theme switches. initAnimationsByCode replaces the show and
	 * hide slides with 550 ms versions built in code. The pull-up and pull-down arrow animations
	 * are loaded lazily on first use.
	 */
	Animation mShowAction = null;
	Animation mPullUpAction = null;
	Animation mPullDownAction = null;
	Animation mHiddenAction = null;

	//距离过远的声音提示
	private BeepManager mBeepManger4TooFar = null;
	
	/**
	 * Posting with zero delay runs reloadBDLocationServer on a later turn of the main looper, not
	 * inline in the caller.
	 */
	private Handler reloadBDLocationHandler = new Handler();
	private Runnable reloadBDLocationRunnable = new Runnable() {
		@Override
		public void run() {
			reloadBDLocationServer();
		}
	};

	/**
	 * synAppConfig posts this runnable 2000 ms ahead, so stored settings and the server config are
	 * applied only after loadView has already started scanning.
	 */
	private Handler synAppConfigHandler = new Handler();
	private Runnable synAppConfigRunnable = new Runnable() {
		@Override
		public void run() {
			synAppConfigImp();
		}
	};
	
	/**
	 * Null until the system connects the binding. onResume checks it before calling lanchFromBack,
	 * and onServiceConnected calls runLoog as soon as the binder arrives.
	 */
	private AppStatusService mBindService = null;
	private ServiceConnection conn = new ServiceConnection() {
		//当连接断开时执行,系统调用
	    @Override
	    public void onServiceDisconnected(ComponentName name) { }
	    //当连接上时执行,系统调用
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder service) {
	        // The cast holds only while AppStatusService returns its own AppStatusBinder from
	        // onBind.
	        AppStatusService.AppStatusBinder binder = ( AppStatusService.AppStatusBinder)service;
	        mBindService = binder.getService();
	        mBindService.runLoog(); //调用服务中的方法
	    }
	};
    
	//=================================================================
	// UI 更新
	//=================================================================	
	private Date lastUpdate4DetailView = null; 
	
	/**
	 * notifyDataSetChanged drops refresh requests while this is null, so refreshes asked for
	 * before onCreate creates it are lost.
	 */
	private UIHandler UIhandler = null; 

	
	/**
	 * Order matters. loadView needs the animations and UIHandler, and the polling loops it starts
	 * call methods that read the lists and views set up in initView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mainActivity = this;

		//蓝牙初始化
		if (initBLEMgr() == false) {
			// When the BLE manager fails to start, the activity finishes without building views,
			// lists, services or loops.
			showAlert("Blueth", "Error!");
			finish();
		}
		else {
			// This only schedules the config load 2 s later, so the first scan and poll rounds use
			// the values ConstantTable holds at this point.
			synAppConfig();
			
			initAnimationsByCode();
			
			// before loadView: the offline kids it loads are shown through this handler
			UIhandler = new UIHandler();
			
			// 加载信息
			loadView();
			
			mBExitApp = false;		
			
			SOSManager.startSOSService(getBaseContext(), SOSManager.SECONDES, SOSService.class, SOSService.ACTION);
			
			
			startAppStatusService();
			
			//检查App更新
			runUpdateHandler();
			
			// Created last. checkIsTooFar tests it for null before it plays the too-far beep.
			mBeepManger4TooFar = new BeepManager(this, R.raw.scan_prompt); 
		}
	}

	/**
	 * Clears the whole file and commits before writing, so "value" is the only key left. It stores
	 * the current ConstantTable.RSSI_SENSITIVITY.
	 */
	public void saveSensitivityConfig() {
		SharedPreferences sp = getSharedPreferences("liuwa_sen", Context.MODE_PRIVATE);

		Editor editor = sp.edit();
		editor.clear().commit();
		editor.putInt("value", ConstantTable.RSSI_SENSITIVITY);
		editor.commit();
	}

	/**
	 * Overwrites the static RSSI_SENSITIVITY with the stored value, or with 0 when nothing was
	 * saved, and returns it.
	 */
	public int loadSensitivityConfig() {
		SharedPreferences sp = getSharedPreferences("liuwa_sen", Context.MODE_PRIVATE);
		
		ConstantTable.RSSI_SENSITIVITY = sp.getInt("value", 0);
		return ConstantTable.RSSI_SENSITIVITY;
	}
	
	/**
	 * Uses the same clear-then-write pattern as saveSensitivityConfig. The warning level is stored
	 * under "v" and the sound switch under "s".
	 */
	public void saveTooFarConfig() {
		SharedPreferences sp = getSharedPreferences("liuwa_toofar", Context.MODE_PRIVATE);

		Editor editor = sp.edit();
		editor.clear().commit();
		editor.putInt("v", ConstantTable.WARNING_LEVEL);
		editor.putBoolean("s", ConstantTable.WARNING_SOUND);
		editor.commit();
	}
	
	/**
	 * The defaults are 0 and false, so the too-far sound stays off until a setting has been saved.
	 */
	public void loadTooFarConfig() {
		SharedPreferences sp = getSharedPreferences("liuwa_toofar", Context.MODE_PRIVATE);

		ConstantTable.WARNING_LEVEL = sp.getInt("v", 0);
		ConstantTable.WARNING_SOUND = sp.getBoolean("s", false);
	}	
	
	private void runReloadBDLocationServer() {
		reloadBDLocationHandler.postDelayed(reloadBDLocationRunnable, 0);
	}
	
	/**
	 * Delayed by 2000 ms; synAppConfigImp does the work.
	 */
	private void synAppConfig() {
		synAppConfigHandler.postDelayed(synAppConfigRunnable, 2000);
	}
	
	/**
	 * Reloads the stored warning and sensitivity settings, restarts location at once, then asks
	 * the server for the app config with the device brand and model.
	 */
	private void synAppConfigImp() {
		loadTooFarConfig();
		loadSensitivityConfig();
		
		runReloadBDLocationServer();
		
		NetServiceHelper.getAppConfig(
				this, 
				new asyHttpResponseCallback() {
					@Override
					public void callBack(int nType, Object obj) {
						// On nType 1 the default config is saved through BaseApplication and
						// location is restarted a second time, after the save.
						if (nType == 1) {
							BaseApplication.getInstance().saveAppDefaultConfig();
							reloadBDLocationServer();
						}
					}
				},
				Build.BRAND, 
				Build.MODEL);
	}
	
	/**
	 * initNotificationManager runs first because the BeepManager it creates is used by SOS and
	 * alert handling that the kid list load can trigger.
	 */
	private void loadView() {
		initNotificationManager();
		
		//initView Must before load kid list
		initView();
		
		// loadOfflineMode fills the lists that initView just allocated, and runMainTask starts
		// scanning and the polling loops against those same list objects.
		loadKidList();

		// The drawer is wired last, so viewClick's menu events only work once loadView has
		// finished.
		initDrawerlayout();
	}

	/**
	 * Returns the live monitoring list, not a copy. The adapter and the polling loops use this
	 * same instance.
	 */
	public List<IdaKidInfo> getKidOfMonitored() {
		return mListDataOfMonitoringKids;
	}
	
	
	public List<IdaKidInfo> getKidsOfMine() {
		return mIdaKidInfoListOfMine;
	}

	/**
	 * Adds the current user to the new kid as a primary keeper with the kid's relation, then
	 * appends the kid to both mine and monitoring. When the circle menu is still empty the whole
	 * detail view is built from the list; otherwise one item is added. The offline copy is
	 * rewritten in either case.
	 */
	public void addKid(IdaKidInfo info) {
        if (this.mIdaKidInfoListOfMine != null) {
	        	IdaUserInfo usr = new IdaUserInfo(NetServiceHelper.userName, NetServiceHelper.userId);
            usr.setRelation(info.getRelation());
            usr.setImgURL(NetServiceHelper.userImgURL);
            info.getPrimaryKeepers().add(usr);

            this.mIdaKidInfoListOfMine.add(info);
	        this.mListDataOfMonitoringKids.add(info);

	        // An empty kid-from-view map means the circle menu was never filled, so
	        // addData2DetailThemFirstTime builds all items and selects the first kid.
	        if (mDetialViewHolder.circleMenuLayout.getKidFromMapView().size() < 1) {
	        		addData2DetailThemFirstTime();
	        }
	        else {
	        		mDetialViewHolder.circleMenuLayout.addMenuItem(info);
	        }
	    }
        saveOfflineMode();
	}

	/**
	 * Removes every monitored kid's menu item and then asks for a first-time build. The rebuild
	 * only takes place when the removals left getViewFromMapKid empty, because
	 * addData2DetailThemFirstTime returns otherwise.
	 */
	public void resetDetailView() {
		for (IdaKidInfo k: mListDataOfMonitoringKids) {
			if (k != null) {
				mDetialViewHolder.circleMenuLayout.removeMenuItem(k);
			}
		}
		
		addData2DetailThemFirstTime();
	}
	
	/**
	 * Drops the kid from mine and monitoring, then clears every remaining menu item and lays them
	 * out again from the updated list. If the removed kid was selected, the selection moves to the
	 * first remaining kid, or to null when none is left. An empty list resets the detail view to
	 * its add-kid prompt.
	 */
	public void removeKid(IdaKidInfo info) {
		if (this.mIdaKidInfoListOfMine != null) {
	        	this.mIdaKidInfoListOfMine.remove(info);
	        	this.mListDataOfMonitoringKids.remove(info);

	        	mDetialViewHolder.circleMenuLayout.removeMenuItem(info);

	        	for (IdaKidInfo k: mListDataOfMonitoringKids) {
	    			if (k != null) {
	    				mDetialViewHolder.circleMenuLayout.removeMenuItem(k);
	    			}
	    		}
	        	
	        	mDetialViewHolder.circleMenuLayout.setMenuItemFromKid(mListDataOfMonitoringKids);
	        	
	        	if (mDetialViewHolder.clickKid != null) {
		        	// Kids are matched by id here, so a different object with the same id also
		        	// counts as the selected kid.
		        	if (mDetialViewHolder.clickKid.getId() == info.getId()) {
		        		if (mListDataOfMonitoringKids.size() > 0) {
		        			mDetialViewHolder.clickKid = mListDataOfMonitoringKids.get(0);
		        		}
		        		else {
		        			mDetialViewHolder.clickKid = null;
		        		}
		        	}
	        	}
	        	
	        	if(mListDataOfMonitoringKids.size() == 0){
	        	    clearDetaiView();
	        	}
		}
		
        saveOfflineMode();
	}

	/**
	 * BIND_AUTO_CREATE creates AppStatusService when it is not running. The binding stays until
	 * stopAppStatusService, which exitApp and cleanAppData call.
	 */
	private void startAppStatusService() {
		Intent intent = new Intent(this, AppStatusService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	
	private void stopAppStatusService() {
	    unbindService(conn);
	}	
	
	/**
	 * The right drawer is locked closed so the user cannot swipe it open; openRightMenu still
	 * opens it from code, and onDrawerClosed locks it again.
	 */
	private void initDrawerlayout() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerLockMode(
				DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);		

		initDrawerEvents();
	}

	private void initDrawerEvents() {
		mDrawerLayout.setDrawerListener(new DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			/*
			 * 滑动过程比例
			 */
			public void onDrawerSlide(View drawerView, float slideOffset) {

				// scale runs from 1 (closed) to 0 (open). For the left drawer the menu grows from
				// 0.7 to 1 and its alpha from 0.6 to 1, while the content shifts right by the menu
				// width times slideOffset and shrinks to 0.8 around its left-middle point. At
				// slideOffset 0.5: scale 0.5, menu 0.85, alpha 0.8, content 0.9 and moved half a
				// menu width.
				View content = mDrawerLayout.getChildAt(0);
				View menu = drawerView;
				float scale = 1 - slideOffset;
				float rightScale = 0.8f + scale * 0.2f;

				// Each drawer view must carry a tag, because getTag() is dereferenced here; the
				// left drawer is recognised by the tag "LEFT".
				if (drawerView.getTag().equals("LEFT")) {

					float leftScale = 1 - 0.3f * scale;

					ViewHelper.setScaleX(menu, leftScale);
					ViewHelper.setScaleY(menu, leftScale);
					ViewHelper.setAlpha(menu, 0.6f + 0.4f * (1 - scale));
					ViewHelper.setTranslationX(content,
							menu.getMeasuredWidth() * (1 - scale));
					ViewHelper.setPivotX(content, 0);
					ViewHelper.setPivotY(content,
							content.getMeasuredHeight() / 2);
					content.invalidate();
					ViewHelper.setScaleX(content, rightScale);
					ViewHelper.setScaleY(content, rightScale);
				} else {
					// For the right drawer the content only slides left by the menu width times
					// slideOffset, pivoting on its right edge, with no scaling.
					ViewHelper.setTranslationX(content,
							-menu.getMeasuredWidth() * slideOffset);
					ViewHelper.setPivotX(content, content.getMeasuredWidth());
					ViewHelper.setPivotY(content,
							content.getMeasuredHeight() / 2);
					content.invalidate();
				}

				// Bringing the drawer to the front keeps it drawn above the scaled content.
				mDrawerLayout.bringChildToFront(drawerView);
				mDrawerLayout.requestLayout();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				mDrawerLayout.setDrawerLockMode(
						DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
			}
		});
	}

	/**
	 * Stores the kid under SOS_KID_SESSION_INFO in localSession and opens BDPropertyActivity.
	 */
	private void testFn(IdaKidInfo kid) {
		localSession session = localSession.getSession();
		session.put(ConstantTable.SOS_KID_SESSION_INFO, kid);
		
		Intent intent = new Intent(this, BDPropertyActivity.class);
		startActivity(intent);
		
	}

	/**
	 * Picks a detail screen from the kid's mode. SOS goes to the SOS view. LOCAL under 999.0 or
	 * REMOTE goes to the realtime view. NO_KEEPER, or LOCAL at 999.0 or more, goes to the
	 * no-watcher view. For example, LOCAL at 995.0 opens realtime and LOCAL at 1000.0 opens
	 * no-watcher; any other mode opens nothing.
	 */
	public void nav2KidDetailViewMain(IdaKidInfo kid) {
		
		if (kid == null) return;
			
		// Kids that are not cared for are ignored unless they are in SOS mode.
		if (kid.isCare() == false && 
			kid.getMode() != IdaKidMode.SOS) return;
		
		//SOS流浪模式
		if (kid.getMode() == IdaKidMode.SOS) { 
			nav2ViewKidStatusOfSOS(kid);
		}
		else if (
			(kid.getMode() == IdaKidMode.LOCAL && kid.getNearestDistance() < 999.0) ||
			kid.getMode() == IdaKidMode.REMOTE){  //第一种条件：孩子在蓝牙范围则跳转，第二种条件：孩子处于远程发现，同样跳转
			nav2ViewKidStatusOfRealtime(kid);
		} 
		//无人监护，或本地模式但已找不到孩子
		else if (kid.getMode() == IdaKidMode.NO_KEEPER || 
			(kid.getMode() == IdaKidMode.LOCAL && kid.getNearestDistance() > 989.0)) {
			nav2ViewKidStatusOfNoWatcher(kid);
		} 
	}
	
	/**
	 * The adapter is bound to mListDataOfMonitoringKids itself. That list must therefore be
	 * changed in place and never reassigned, which is why the merge code clears and refills it.
	 */
	private void initView() {
		mListViewOfMine = (ListView) findViewById(R.id.mykidlist);

		this.mListDataOfMonitoringKids = new ArrayList<IdaKidInfo>();
		this.mIdaKidInfoListOfMine = new ArrayList<IdaKidInfo>();
		this.mIdaKidInfoListOfAuth = new ArrayList<IdaKidInfo>();
		mListViewOfMineAdapter = new mainKidAdapter(this, mListDataOfMonitoringKids, new ListItemClickHelpImp());
		mListViewOfMine.setAdapter(mListViewOfMineAdapter);

		// Both the menu button and its surrounding layout raise EVENT_LEFT_MENU, so either one
		// opens the left drawer through viewClick.
		Button button = (Button) findViewById(R.id.left_menu);
		setViewEvent(button, ConstantTable.EVENT_LEFT_MENU);

		LinearLayout button4ll = (LinearLayout) findViewById(R.id.left_menu4ll);
		setViewEvent(button4ll, ConstantTable.EVENT_LEFT_MENU);

		//List2Detail
		SlideButton button4List2Detail = (SlideButton)findViewById(R.id.list2detail);
		// Sliding the list2detail button down switches to the circle theme, and sliding
		// detail2list up switches back to the list.
		button4List2Detail.setBK(
				getResources().getDrawable(R.drawable.pull_btn_bk),
				getResources().getDrawable(R.drawable.pull_btn_bk_pressed));
		button4List2Detail.setEventMode(EVENT_MODE.DOWN);
		button4List2Detail.setSlideListener(new SlideButton.SlideListener() {
			@Override
			public void onUp() {
			}
	
			@Override
			public void onDown() {
				change2DetailTheme();
			}
		});
		
		//Detail2List
		SlideButton button4Detail2List = (SlideButton)findViewById(R.id.detail2list);
		button4Detail2List.setBK(
				getResources().getDrawable(R.drawable.pull_up_bk),
				getResources().getDrawable(R.drawable.pull_up_bk_pressed));
		button4Detail2List.setEventMode(EVENT_MODE.UP);
		button4Detail2List.setSlideListener(new SlideButton.SlideListener() {
			@Override
			public void onUp() {
				change2ListTheme();
			}
	
			@Override
			public void onDown() {
			}			
		});

		mLinearLayout4detail_theme = (LinearLayout) findViewById(R.id.detail_them);
		mLinearLayout4list_theme = (RelativeLayout) findViewById(R.id.list_them);

		mMonitorControl = (Button) findViewById(R.id.monitor_status);
		// The button starts in the has-monitoring state until updateMonitorContolStatus sees the
		// loaded kids.
		setMonitorControlStatus("EVENT_HAS_MONITORING", R.drawable.btn_monitoring);
		
		loadDetailViewIcon();
		// On the first call mBFirstLogin is still true, so this only clears that flag, sets theme
		// 1 and starts the pull-up arrow, with no slide animation.
		change2DetailTheme();
	}

	/**
	 * The tag is also the event key passed to viewClick: a button tagged EVENT_HAS_MONITORING
	 * turns monitoring off for everyone when tapped, and EVENT_NOONE_MONITORING turns it on.
	 */
	private void setMonitorControlStatus(String tag, int id) {
		mMonitorControl.setTag(tag);
		setViewEvent(mMonitorControl, tag);

		mMonitorControl.setBackgroundResource(id);
	}
	
	/**
	 * With an empty list the button keeps its state. One cared kid is enough for has-monitoring;
	 * otherwise it shows no-one-monitoring.
	 */
	private void updateMonitorContolStatus() {
		//没有可以管理的孩子，则保持当前状态
		if (mListDataOfMonitoringKids.size() < 1) return;
		
		for (IdaKidInfo kid: mListDataOfMonitoringKids) {
			if (kid.isCare() == true) {
				setMonitorControlStatus("EVENT_HAS_MONITORING", R.drawable.btn_monitoring);
				return;
			}
		}
		
		setMonitorControlStatus("EVENT_NOONE_MONITORING", R.drawable.btn_monitoring_noone);
	}
	
	
	/**
	 * Builds the holder for the circle theme. The three keeper avatars start invisible and are
	 * filled by updateDetailView. The Aware wrappers let ImageLoader load into the rounded views.
	 */
	private void loadDetailViewIcon() {
		mDetialViewHolder = new DetialViewHolder();
		
		mDetialViewHolder.normalColor = getResources().getColor(R.color.ida_kimo_text);
		mDetialViewHolder.warningColor = getResources().getColor(R.color.kimo_yellow);
		mDetialViewHolder.sosColor = getResources().getColor(R.color.kimo_red);

		mDetialViewHolder.circleMenuLayout = (CircleMenuLayout) findViewById(R.id.id_menulayout);
		
		mDetialViewHolder.keeper1 = (RoundedImageView)findViewById(R.id.imageKeeper1);
		mDetialViewHolder.keeper1.setVisibility(View.INVISIBLE);

		mDetialViewHolder.keeper2 = (RoundedImageView)findViewById(R.id.imageKeeper2);
		mDetialViewHolder.keeper2.setVisibility(View.INVISIBLE);

		mDetialViewHolder.keeper3 = (RoundedImageView)findViewById(R.id.imageKeeper3);
		mDetialViewHolder.keeper3.setVisibility(View.INVISIBLE);

		mDetialViewHolder.kidHeader = (RoundedImageView)findViewById(R.id.imageViewHeader);

		//----------------------------------------------------------
		//For Header4GridView
		//----------------------------------------------------------
		mDetialViewHolder.keeper1Aware = new RoundedViewAware(mDetialViewHolder.keeper1);
		mDetialViewHolder.keeper2Aware = new RoundedViewAware(mDetialViewHolder.keeper2);
		mDetialViewHolder.keeper3Aware = new RoundedViewAware(mDetialViewHolder.keeper3);
		mDetialViewHolder.kidHeaderAware = new RoundedViewAware(mDetialViewHolder.kidHeader);
		
		//----------------------------------------------------------
		//DetailViewFieldsByPerKid
		//----------------------------------------------------------
		mDetialViewHolder.name = (TextView) findViewById(R.id.textView);
		mDetialViewHolder.msg = (TextView) findViewById(R.id.textView2);
		mDetialViewHolder.sos_status = (TextView) findViewById(R.id.sos_status);

		// Flipping the switch changes care for the selected kid and refreshes at once; passing
		// false skips the 1.5 s throttle.
		mDetialViewHolder.switchView = (SlideSwitch)findViewById(R.id.switchView);
		mDetialViewHolder.switchView.setSlideListener(new SlideSwitch.SlideListener() {
			@Override
			public void open() {
				if (mDetialViewHolder.clickKid != null) {
					toggleKidStatus(mDetialViewHolder.clickKid, true);
					updateDetailView(false);
				}
			}

			@Override
			public void close() {
				if (mDetialViewHolder.clickKid != null) {
					toggleKidStatus(mDetialViewHolder.clickKid, false);
					updateDetailView(false);
				}
			}
		});

		// Tapping the big header opens the detail screen chosen by nav2KidDetailViewMain for the
		// selected kid.
		mDetialViewHolder.kidHeader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nav2KidDetailViewMain(mDetialViewHolder.clickKid);
			}
		});
		mDetialViewHolder.warningAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.warning_shake_hori);
		mDetialViewHolder.sosAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.sos_shake_hori);
	}

	/**
	 * The kid is passed to the SOS screen through localSession under VIEW_KID_DETAIL_SESSION_INFO;
	 * the intent itself carries no extras. The no-watcher and realtime screens below use the same
	 * key.
	 */
	private void nav2ViewKidStatusOfSOS(IdaKidInfo kid) {
		if (kid == null) return;

		localSession session = localSession.getSession();
		session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);

		Intent it = new Intent(this, ViewKidStatusOfSOSActivity.class);
		startActivity(it);

	}

	
	private void nav2ViewKidStatusOfNoWatcher(IdaKidInfo kid) {
		if (kid == null) return;

		localSession session = localSession.getSession();
		session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);

		Intent it = new Intent(this, ViewKidStatusOfNoWatcherActivity.class);
		startActivity(it);

	}

	private void nav2ViewKidStatusOfRealtime(IdaKidInfo kid) {
		if (kid == null) return;

		localSession session = localSession.getSession();
		session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);

		Intent it = new Intent(this, ViewKidStatusOfRealtimeActivity.class);
		startActivity(it);
		
	}
	
	/**
	 * Turning care off wipes the scan state and sets NO_KEEPER. Turning it on restores SOS mode
	 * when SOS info exists; otherwise it asks the server for this kid's watchers and leaves the
	 * mode as it was. Both paths update the monitor button and save the offline copy.
	 */
	private void toggleKidStatus(IdaKidInfo info, boolean bOn) {
		
		info.setCare(bOn);
		//如果是"关闭"，清空当前Watch以及发现状态，以及最近设备信息
		if (bOn == false) {
			info.setFound(false);
			info.removeWatchers();
			info.setNearestDevice(null);
			info.setMode(IdaKidMode.NO_KEEPER);
		}
		else {
			if (info.getSosInfo() != null) {
				info.setMode(IdaKidMode.SOS);
			}
			else {  //如果是设备监管，进行服务器诉求
				List<IdaKidInfo> list4Update = new ArrayList<IdaKidInfo>();
				list4Update.add(info);
				UpdateICareKidWatchers(list4Update);
			}
		}
		updateMonitorContolStatus();
		saveOfflineMode();
	}
	
	/**
	 * Loads the show and hide animations from resources; onCreate uses initAnimationsByCode
	 * instead.
	 */
	private void initAnimationsFromRES() {	
		mShowAction = AnimationUtils.loadAnimation(this, R.anim.pushup_in_anim);
		mHiddenAction = AnimationUtils.loadAnimation(this, R.anim.pushup_out_anim);
	}
	
	private void initAnimationsByCode() {		
		// The show slide moves from one own height above (-1.0) down to its place.
		mShowAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, -1.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAction.setDuration(550);
		
		// The hide slide moves from its place up by one own height. Both slides last 550 ms.
		mHiddenAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, -1.0f);
		
		mHiddenAction.setDuration(550);
	}
	
	/**
	 * Theme 0 makes UIHandler refresh the list adapter on the next notifyDataSetChanged, and the
	 * pull-down arrow starts to hint the way back.
	 */
	private void change2ListTheme() {
		mThemeMode = 0;
		mLinearLayout4detail_theme.setVisibility(View.GONE);
		mLinearLayout4detail_theme.startAnimation(mHiddenAction);
		mLinearLayout4list_theme.setVisibility(View.VISIBLE);
		mLinearLayout4list_theme.startAnimation(mShowAction);
		
		notifyDataSetChanged();
		startPullDownAnimation();
	}

	/**
	 * Only one hint arrow animates at a time: the up arrow gets the animation and the down arrow's
	 * animation is cleared.
	 */
	private void startPullUpAnimation() {
		if (mPullUpAction == null) {
			mPullUpAction = AnimationUtils.loadAnimation(this, R.anim.pull_up);
		}
		ImageView pull_up_arrow = (ImageView)findViewById(R.id.pull_up_arrow);
		pull_up_arrow.setAnimation(mPullUpAction);
		
		ImageView pull_down_arrow = (ImageView)findViewById(R.id.pull_down_arrow);
		pull_down_arrow.clearAnimation();
		pull_down_arrow.setAnimation(null);
	}

	private void startPullDownAnimation() {
		if (mPullDownAction == null) {
			mPullDownAction = AnimationUtils.loadAnimation(this, R.anim.pull_down);
		}
		ImageView pull_down_arrow = (ImageView)findViewById(R.id.pull_down_arrow);
		pull_down_arrow.startAnimation(mPullDownAction);
		
		ImageView pull_up_arrow = (ImageView)findViewById(R.id.pull_up_arrow);
		pull_up_arrow.clearAnimation();
		pull_up_arrow.setAnimation(null);
	}
	
	
	/**
	 * Fills the circle menu only when it has no items yet and there is at least one monitored kid.
	 * It then installs the item click handler and selects the first kid.
	 */
	private void addData2DetailThemFirstTime() {
		if (mDetialViewHolder.circleMenuLayout.getViewFromMapKid().size() > 0) return;
		
		if (mListDataOfMonitoringKids.size() < 1) return;
		
		mDetialViewHolder.circleMenuLayout.setMenuItemFromKid(mListDataOfMonitoringKids);
		//设置Item的点击事件
		mDetialViewHolder.circleMenuLayout.setOnMenuItemClickListener(new OnMenuItemClickListener()
		{
			@Override
			public void itemClick(View view, int pos) {
				// The menu items are RoundedImageView instances; the view itself is the key used
				// to look up the kid.
				RoundedImageView iv = (RoundedImageView)view;
				if (iv != null) {
					updateDetailViewAfterItemClick(iv);
				}
			}
			@Override
			public void itemCenterClick(View view) {
			}
		});
		
		//显示第一个Item对应的孩子
		if (mListDataOfMonitoringKids.size() > 0) {
			mDetialViewHolder.clickKid = mListDataOfMonitoringKids.get(0);
			updateDetailView(false);
		}
		
		notifyDataSetChanged();
	}
	
	private void change2DetailTheme() {
		mThemeMode = 1;
		
		// The first switch after startup skips the slide so the screen opens without an animation.
		if (mBFirstLogin == false) {
			mLinearLayout4list_theme.setVisibility(View.GONE);
			mLinearLayout4list_theme.startAnimation(mHiddenAction);
			mLinearLayout4detail_theme.setVisibility(View.VISIBLE);
			mLinearLayout4detail_theme.startAnimation(mShowAction);
		}
		else {
			mBFirstLogin = false;
		}
		notifyDataSetChanged();
		startPullUpAnimation();
	}

	/**
	 * Only views registered in the circle menu's view-to-kid map change the selection; other views
	 * are ignored.
	 */
	private void updateDetailViewAfterItemClick(View iv) {
		if (mDetialViewHolder.circleMenuLayout.getKidFromMapView().containsKey(iv)) {
			IdaKidInfo kid = mDetialViewHolder.circleMenuLayout.getKidFromMapView().get(iv);
			mDetialViewHolder.clickKid = kid;
			updateDetailView(false);
		}
	}
	
	/**
	 * Throttles refreshes. A delayed request passes only when at least 1500 ms have gone since the
	 * last refresh, and every accepted request, delayed or not, stamps the time. Example: a direct
	 * refresh at t=0 makes a delayed one at t=1000 fail and one at t=1600 pass, which then stamps
	 * 1600.
	 */
	private boolean canUpdateDetailView(boolean bDelay) {
		Date now = new Date();

		if (bDelay == true) {
			if (lastUpdate4DetailView != null) {
				if ((now.getTime() - lastUpdate4DetailView.getTime()) < 1500) {
					return false;
				}
			}
			
			lastUpdate4DetailView = now;
		}
		else {
			lastUpdate4DetailView = now;
		}
		
		return true;
	}
	
	/**
	 * Used when no monitored kid is left. It shows the add-kid prompt, hides the keeper avatars,
	 * turns the switch off and clears the header animation and border colour.
	 */
	private void clearDetaiView() {
	    mDetialViewHolder.name.setText(getStringFromValues(R.string.add_kip_tip));
        ImageLoader.getInstance().displayImage("", 
                mDetialViewHolder.kidHeaderAware, 
                ImageLoaderWrapper.getWrapper().getOptionsOfNoLoading());

        
        mDetialViewHolder.keeper1.setVisibility(View.GONE);
        mDetialViewHolder.keeper2.setVisibility(View.GONE);
        mDetialViewHolder.keeper3.setVisibility(View.GONE);
        
        mDetialViewHolder.switchView.setState(false);
        mDetialViewHolder.switchView.setVisibility(View.VISIBLE);
        
        mDetialViewHolder.sos_status.setVisibility(View.GONE);
        
        mDetialViewHolder.kidHeader.clearAnimation();
        mDetialViewHolder.kidHeader.setAnimation(null);
        mDetialViewHolder.kidHeader.setBorderColor(mDetialViewHolder.normalColor);
        
        mDetialViewHolder.msg.setText(getStringFromValues(R.string.add_liudou_tip));
	}
	/**
	 * Every refresh first sets all widgets to their defaults and then applies the selected kid's
	 * state, so a state change never leaves an old border, animation or avatar behind.
	 */
	private void updateDetailView(boolean bDelay) {
		if (canUpdateDetailView(bDelay) == false) return;
		
		IdaKidInfo kid = mDetialViewHolder.clickKid;
		
		if (kid == null) return;
		
		// The circle menu item for the selected kid is refreshed before the detail widgets.
		mDetialViewHolder.circleMenuLayout.notifyKidDataChange(mDetialViewHolder.clickKid);
		
		//Name
		mDetialViewHolder.name.setText(kid.getName());

		//kidHeader pic
		ImageLoader.getInstance().displayImage(kid.getImgURL(), mDetialViewHolder.kidHeaderAware, ImageLoaderWrapper.getWrapper().getOptionsOfNoLoading());
		
		//Keepers
		mDetialViewHolder.keeper1.setVisibility(View.GONE);
		// All three avatars are hidden here and shown again only for watchers found below.
		mDetialViewHolder.keeper2.setVisibility(View.GONE);
		mDetialViewHolder.keeper3.setVisibility(View.GONE);

		//switch
		mDetialViewHolder.switchView.setState(mDetialViewHolder.clickKid.isCare());
		mDetialViewHolder.switchView.setVisibility(View.VISIBLE);
		
		//sos_status
		mDetialViewHolder.sos_status.setVisibility(View.GONE);
		
		mDetialViewHolder.kidHeader.clearAnimation();
		mDetialViewHolder.kidHeader.setAnimation(null);
		mDetialViewHolder.kidHeader.setBorderColor(mDetialViewHolder.normalColor);
		
		String strMsg = "";
		boolean bSafe = true;

		// Only cared kids get the watcher avatars and the safe, too-far or gone message; others
		// get the stop-monitoring text.
		if (kid.isCare() == true) {
			if (kid.getWatchers4Delay().size() > 0) {
				int i = 0;
	    			for (IdaUserInfo userInfo: kid.getWatchers4Delay()) {
	    			
	    			//Keepers
	    			i++;
	    			// The first watcher goes to keeper1 and the second to keeper2. The third and
	    			// every later watcher all load into keeper3, so it ends up showing the last
	    			// one.
	    			if (i == 1) {
		    			mDetialViewHolder.keeper1.setVisibility(View.VISIBLE);
		    			ImageLoader.getInstance().displayImage(userInfo.getImgURL(), mDetialViewHolder.keeper1Aware, ImageLoaderWrapper.getWrapper().getPersonOfNoLoadingOptions());
	    			}
	    			else if (i == 2) {
		    			mDetialViewHolder.keeper2.setVisibility(View.VISIBLE);
		    			ImageLoader.getInstance().displayImage(userInfo.getImgURL(), mDetialViewHolder.keeper2Aware, ImageLoaderWrapper.getWrapper().getPersonOfNoLoadingOptions());
	    			}
	    			else {
		    			mDetialViewHolder.keeper3.setVisibility(View.VISIBLE);
		    			ImageLoader.getInstance().displayImage(userInfo.getImgURL(), mDetialViewHolder.keeper3Aware, ImageLoaderWrapper.getWrapper().getPersonOfNoLoadingOptions());
	    			}
	    		}
			}
			
			//Msg:添加安全区域逻辑
			IdaWatcherInfo w = kid.getShowWatcher();
			// When a watcher is shown, a nearest distance above
			// WARNING_DISTANCE_DEFAULT_VALUE_FOR_COMPARE makes the border yellow, shakes the
			// header and writes a too-far note in parentheses with bSafe false. Otherwise the note
			// says safe.
			if (w != null) {
    				if (mDetialViewHolder.clickKid.getNearestDistance() > ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_FOR_COMPARE) {
    					mDetialViewHolder.kidHeader.setBorderColor(mDetialViewHolder.warningColor);
    					mDetialViewHolder.kidHeader.setAnimation(mDetialViewHolder.warningAnimation);
    					strMsg = getStringFromValues(R.string.with_watcher_pre) + w.getRelation() + 
    							getStringFromValues(R.string.with_watcher_postfix) + "(" +
    							getStringFromValues(R.string.too_far) + ")";
    					bSafe = false;
    				}
    				else {
    					strMsg = getStringFromValues(R.string.with_watcher_pre) + w.getRelation() + 
    							getStringFromValues(R.string.with_watcher_postfix) + "(" +
    							getStringFromValues(R.string.safe) + ")";
    				}
			}
			else {
				//本地模式，说明本人在陪伴但找不到孩子
    				if (kid.getMode() == IdaKidMode.LOCAL) {
					// A LOCAL kid with no shown watcher is one this phone watched but can no
					// longer find: the border turns red and the SOS shake is set.
					strMsg = getStringFromValues(R.string.gone);
					mDetialViewHolder.kidHeader.setBorderColor(mDetialViewHolder.sosColor);
					mDetialViewHolder.kidHeader.setAnimation(mDetialViewHolder.sosAnimation);
				}
				else {
					strMsg = getStringFromValues(R.string.no_watcher);
				}
			}
			
		}
		else {
			strMsg = getStringFromValues(R.string.stop_monitoring);
		}
		
		//如果是SOS状态，则更新SOS状态
		if (kid.getMode() == IdaKidMode.SOS) {
			// SOS overrides the text and border worked out above. The lost time replaces the
			// message when SOS info has one, the SOS label appears and the care switch is hidden.
			mDetialViewHolder.kidHeader.setBorderColor(Color.RED);

			if (kid.getSosInfo() != null) {
				if (kid.getSosInfo().getLostTime() != null) {
					strMsg = getStringFromValues(R.string.lost_time) + Tools.getDiffTime(this, new Date(), kid.getSosInfo().getLostTime());
				}
			}

			mDetialViewHolder.sos_status.setVisibility(View.VISIBLE);
			mDetialViewHolder.switchView.setVisibility(View.GONE);
		}
		
		//括号内的状态文字高亮显示
		int fstart = strMsg.indexOf("(");
		// Only text inside the first pair of parentheses is styled. Example: for "abc(safe)",
		// fstart 3 becomes 4 and fend becomes 8, so "safe" is coloured. It is blue at 18dp when
		// safe and red at 20dp when too far. Messages without "(" are set as plain text.
		if (fstart != -1) {
			SpannableStringBuilder style = new SpannableStringBuilder(strMsg);
			int fend = strMsg.indexOf(")") + 1;
			fstart += 1;
			fend -= 1;
			if (bSafe) {
				style.setSpan(new ForegroundColorSpan(Color.BLUE), fstart, fend, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				style.setSpan(new AbsoluteSizeSpan(18, true), fstart, fend,  Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			else {
				style.setSpan(new ForegroundColorSpan(Color.RED), fstart, fend, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				style.setSpan(new AbsoluteSizeSpan(20, true), fstart, fend, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			mDetialViewHolder.msg.setText(style);
		}
		else {
			mDetialViewHolder.msg.setText(strMsg);
		}
	}
	
	//===============================================================
	//后台更新线程
	//===============================================================
	private Thread reportKidLocalData2ServerRegularlyThreadControllor = null;
	/**
	 * Each background loop has three parts: the Thread, the Runnable whose stop() ends its while
	 * loop, and a static flag that is true when no round is pending. Because the flags are static
	 * they keep their value across MainActivity instances.
	 */
	private reportKidLocalData2ServerRegularlyThread reportKidLocalData2ServerRegularlyThreadWatchdog = null;
	private static boolean isreportKidLocalData2ServerFinish = true;
	
	private Thread UpdateKidStatusByRemoteThreadControllor = null;
	private UpdateKidStatusByRemoteThread UpdateKidStatusByRemoteThreadWatchdong = null;
	private static boolean gsBFinishUpdateKidStatusByRemote = true;
	
	private Thread UpdateNoWatcherKidStatusThreadControllor = null;
	private UpdateNoWatcherKidStatusThread UpdateNoWatcherKidStatusThreadWatchdong = null;
	private static boolean gsBFinishUpdateNoWatcherKidStatus = true;
	
	private Thread UpdateICareKidWatchersThreadControllor = null;
	private UpdateICareKidWatchersThread UpdateICareKidWatchersThreadWatchdong = null;
	private static boolean gsBFinishUpdateICareKidWatchers = true;
	
	private Thread UpdateKidStatusByLocalDataThreadControllor = null;
	private UpdateKidStatusByLocalDataThread UpdateKidStatusByLocalDataThreadWatchdong = null;
	private static boolean gsBFinishUpdateKidStatusByLocalData = true;
	
	/**
	 * Each start method stops the previous Runnable of its kind before starting a new thread, so
	 * calling this again replaces the loops instead of adding more.
	 */
	private void start_AllThread() {
		start_UpdateKidStatusByLocalData();
		start_reportKidLocalData2ServerRegularly();
		start_UpdateKidStatusByRemote();
		start_UpdateNoWatcherKidStatus();
		start_UpdateICareKidWatchers();
	}
	
	/**
	 * stop() only clears bRunning. A loop stopped during its sleep still finishes that sleep and
	 * may post one last round before it leaves the while loop.
	 */
	private void stop_AllThread() {
		stop_UpdateKidStatusByLocalData();
		stop_reportKidLocalData2ServerRegularly();
		stop_UpdateKidStatusByRemote();
		stop_UpdateICareKidWatchers();
		stop_UpdateNoWatcherKidStatus();
	}
	//===============================================================
	//===============================================================
	private void start_reportKidLocalData2ServerRegularly() {
		// The old Runnable is told to stop; its thread is not joined or interrupted.
		if (this.reportKidLocalData2ServerRegularlyThreadWatchdog != null) {
			this.reportKidLocalData2ServerRegularlyThreadWatchdog.stop();
		}
		this.reportKidLocalData2ServerRegularlyThreadWatchdog = new reportKidLocalData2ServerRegularlyThread();
		this.reportKidLocalData2ServerRegularlyThreadControllor = new Thread(this.reportKidLocalData2ServerRegularlyThreadWatchdog);
		this.reportKidLocalData2ServerRegularlyThreadControllor.start();
	}
	
	private void stop_reportKidLocalData2ServerRegularly() {
		if (this.reportKidLocalData2ServerRegularlyThreadWatchdog != null) {
			this.reportKidLocalData2ServerRegularlyThreadWatchdog.stop();
		}
	}
	
	/**
	 * Created on the main thread during construction, so reportKidLocalData2ServerRegularly runs
	 * on the main thread even though the timer loop does not.
	 */
	private Handler reportKidLocalData2ServerRegularlyhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			reportKidLocalData2ServerRegularly();
		}
	};
	
	/**
	 * Builds one upload entry per kid, keyed by the kid id as a string. A kid qualifies when it is
	 * cared, found, in LOCAL mode and has a distance above 0.000001 and at most 999.0. Cared,
	 * found SOS kids are reported separately through tellOthersIFoundOneKid instead.
	 */
	private void reportKidLocalData2ServerRegularly() {
		HashMap<String, HashMap> updateMap = new HashMap<String, HashMap>();
		for(IdaKidInfo kidInfo: this.mListDataOfMonitoringKids) {
			if (kidInfo == null) continue;  //考虑到多线程操作
			
			if (kidInfo.isCare() && kidInfo.isFound()) {
				if(kidInfo.getMode() == IdaKidMode.LOCAL) { //只有本地模式需要加入上报列表
					double dis = kidInfo.getNearestDistance();
					if (dis > 0.000001 && 
						dis <= 999.0) { 
						HashMap objMap = new HashMap();
						objMap.put("distance", dis);
						objMap.put("device", "android");
						objMap.put("device_id", "1");
						objMap.put("location", kidInfo.getLocationDetail());
						objMap.put("latitude", kidInfo.getLatitude());
						objMap.put("longitude", kidInfo.getLongitude());
						objMap.put("uploaded_by", NetServiceHelper.userName);
						objMap.put("uploaded_by_id", NetServiceHelper.userId);
						
						updateMap.put(String.valueOf(kidInfo.getId()), objMap);
					}
				}
				else if (kidInfo.getMode() == IdaKidMode.SOS) {
					//扫描到SOS状态的孩子，则上报服务器
					tellOthersIFoundOneKid(kidInfo);
				}
			}
		}
		
		// Called even with an empty map, so the pending flag is always cleared.
		sendRequest_KidLocalData2ServerRegularly(updateMap);
	}
	
	/**
	 * Needs a nearest device and a distance of at most 998.0. It sends a fresh IdaDeviceInfo copy
	 * holding only id, MAC and name, plus the kid's last position, with no callback. It runs again
	 * on every report round while these conditions hold.
	 */
	private void tellOthersIFoundOneKid(IdaKidInfo kidInfo) {
		IdaDeviceInfo dev = kidInfo.getNearestDevice();
		if (dev != null) {
			double dis = kidInfo.getNearestDistance();
			if (dis > 998.0) return;
 
			double lat = kidInfo.getLatitude();
			double lon = kidInfo.getLongitude();
			String locationDetail = kidInfo.getLocationDetail();
			IdaDeviceInfo deviceInfo = new IdaDeviceInfo(dev.getId(), dev.getMacaddress(), dev.getName());
			NetServiceHelper.sendSOSFound(this, null, deviceInfo, dis, lat, lon, locationDetail);
		}
	}

	private void sendRequest_KidLocalData2ServerRegularly(HashMap updateMap) {
		// With nothing to send, no request is made and the loop may start a new round on its next
		// tick.
		if (updateMap.size() < 1) {
			isreportKidLocalData2ServerFinish = true;
		}
		else {
			// nType 0 and -1 each have a branch. Any other value only clears the pending flag,
			// which is cleared after every response.
			NetServiceHelper.sendRequest_KidLocalData2ServerRegularly(this, updateMap, new asyHttpResponseCallback() {
				@Override
				public void callBack(int nType, Object obj) {
					//更新本地搜集数据
					switch(nType) {
					case 0: //成功
						if (need2UpdateKidWatchers() == true) {
							updateLocalKidWatchersAfterConnect2Server();
						}
						break;
					case -1: //失败
						if (need2SetLocalWatcher() == true) {
							//如果通信不好，把之前的Watcher全部清掉，只保留本人
							updateKidWatchertoLocalAfterDisonnect2Server();
						}
						break;
					}
					isreportKidLocalData2ServerFinish = true;
				}
			});
		}
	}
	
	/**
	 * Returns false, so a successful report does not refresh LOCAL kids' watchers.
	 */
	private boolean need2UpdateKidWatchers() {
		return false;
	}
	
    /**
     * Returns false, so a failed report leaves the watcher lists unchanged.
     */
    private boolean need2SetLocalWatcher() {
        return false;
    }
	
	/**
	 * Gathers every LOCAL kid in the monitoring list and asks the server for their watchers in one
	 * request.
	 */
	private void updateLocalKidWatchersAfterConnect2Server() {
		List<IdaKidInfo> needList = new  ArrayList<IdaKidInfo>();
		for (IdaKidInfo kidInfo: mListDataOfMonitoringKids) {
			if(kidInfo.getMode() == IdaKidMode.LOCAL) {
				needList.add(kidInfo);
			}
		}
		if (needList.size() > 0) {
			UpdateICareKidWatchers(needList);
		}
	}
	
    /**
     * Cuts each LOCAL kid with more than one watcher back to just the current user's watcher
     * entry, or to none if the user was not watching. Delayed watchers are cleared too. Kids with
     * zero or one watcher are left alone.
     */
    private void updateKidWatchertoLocalAfterDisonnect2Server() {
        for (IdaKidInfo kidInfo : mListDataOfMonitoringKids) {
            if (kidInfo.getMode() == IdaKidMode.LOCAL) {
                List<IdaWatcherInfo> wclist = kidInfo.getWatchers();
                IdaWatcherInfo m = null;
                if (wclist.size() > 1) {
                    for (IdaWatcherInfo wc : wclist) {
                        if (wc.getId() == NetServiceHelper.userId) {
                            m = wc;
                            break;
                        }
                    }
                    kidInfo.removeWatchers();
                    kidInfo.clearWatchers4Delay();
                    if (m != null) {
                        kidInfo.addOneWatcher(m);
                    }
                }
            }
        }
    }
	
	//===============================================================
	//===============================================================
	private void start_UpdateKidStatusByRemote() {
		// Same replace-then-start pattern as the report loop.
		if (this.UpdateKidStatusByRemoteThreadWatchdong != null) {
			this.UpdateKidStatusByRemoteThreadWatchdong.stop();
		}
		this.UpdateKidStatusByRemoteThreadWatchdong = new UpdateKidStatusByRemoteThread();
		this.UpdateKidStatusByRemoteThreadControllor = new Thread(this.UpdateKidStatusByRemoteThreadWatchdong);
		this.UpdateKidStatusByRemoteThreadControllor.start();
	}
	
	private void stop_UpdateKidStatusByRemote() {
		if (this.UpdateKidStatusByRemoteThreadWatchdong != null) {
			this.UpdateKidStatusByRemoteThreadWatchdong.stop();
		}
	}	

	private Handler UpdateKidStatusByRemoteHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			updateKidRemoteStatus();
		}
	};
	
	/**
	 * Starts at construction time, so the first remote round waits a full
	 * UPDATE_KIDSTATUS_IN_REMOTE_MODE interval after the activity is created.
	 */
	private Date mLastUpdateKidRemoteStatusDate = new Date();
	/**
	 * With no monitored kids no request is made and the flag is cleared at once.
	 */
	private void updateKidRemoteStatus() {
		if (this.mListDataOfMonitoringKids.size() < 1) {
			gsBFinishUpdateKidStatusByRemote = true;
		}
		else{
			UpdateKidStatusByRemoteFromServer();
		}
	}	

	/**
	 * Collects cared REMOTE kids, and LOCAL kids farther than 899.0 whether cared or not. Their
	 * ids are joined with commas, for example kids 12 and 7 give "12,7". The averaging window is
	 * sent in whole seconds: RSSI_MAX_AVG_TIME / 1000 uses integer division, so 5500 ms becomes
	 * "5".
	 */
	private void UpdateKidStatusByRemoteFromServer() {
		String idList = "";
		//-----------------------------------------------------------
		List<IdaKidInfo> kidsInReqAry = new ArrayList<IdaKidInfo>();
		//-----------------------------------------------------------
		for(IdaKidInfo kidInfo: this.mListDataOfMonitoringKids) {
			if (kidInfo != null && 
				((kidInfo.isCare() && kidInfo.getMode() == IdaKidMode.REMOTE) || 
				//如果本地模式但距离过远，也需要从服务器更新
				(kidInfo.getMode() == IdaKidMode.LOCAL && kidInfo.getNearestDistance() > 899.0))
			) { 
				//-----------------------------------------------------------
				kidsInReqAry.add(kidInfo);
				//-----------------------------------------------------------
				if(idList.length() < 1) {
					idList = String.valueOf(kidInfo.getId());
				}
				else {
					idList = idList + "," + String.valueOf(kidInfo.getId());
				}
			}
		}
		// When no kid qualifies no request is made, and the flag is cleared so the next tick can
		// try again.
		if (kidsInReqAry.size() < 1) {
			gsBFinishUpdateKidStatusByRemote = true;
		}
		else {
			String finalIdList = idList;
			// On success the response updates the requested kids. On any other result every
			// requested kid is set to 1001.0 and loses its watchers.
			NetServiceHelper.getKidsStatus(this, new asyHttpResponseCallback() {
				@Override
				public void callBack(int nType, Object obj) {
					if (nType == 1) {
						updateKidOfRemoteStatus(kidsInReqAry, (HashMap)obj);
					}
					else {
						updateKidOfRemoteStatusNowatcher(kidsInReqAry);
					}
					gsBFinishUpdateKidStatusByRemote = true;
				}
			}, finalIdList, String.valueOf(ConstantTable.RSSI_MAX_AVG_TIME / 1000));
		}
	}
	
	private void updateKidOfRemoteStatusNowatcher(List<IdaKidInfo> kids) {
		for (IdaKidInfo kid : kids) {
			// 1001.0 fails every under-999.0 test in this class, so these kids are treated as out
			// of range until a scan or a poll says otherwise.
			kid.setNearestDistance(1001.0);
			kid.removeWatchers();
		}
	}
	
	/**
	 * The response maps are read by kid id. With no distance entry, a LOCAL kid is left alone;
	 * other kids get 1000.0 and lose their watchers, and non-SOS ones also drop to NO_KEEPER. A
	 * distance of 999.0 or more sets 1000.0 and clears watchers but keeps the mode.
	 */
	@SuppressWarnings("unchecked")
	private void updateKidOfRemoteStatus(List<IdaKidInfo> kids, Map<String, Object> resMap) {
		if (resMap == null)return;

		if (kids.size() < 1) return;
		
		HashMap kidsIDMap = (HashMap)resMap.get("kid");
		HashMap devsIDMap = (HashMap)resMap.get("dev");
		Map<String, Double> disMap = (HashMap<String, Double>)resMap.get("dis");
		HashMap uploadbyNameMap = (HashMap)resMap.get("uploadname");
		Map<String, Integer> uploadbyIDAry = (HashMap<String, Integer>)resMap.get("upload_id");
		Map<String, Double> latMap = (HashMap<String, Double>)resMap.get("lat");
		Map<String, Double> lonMap = (HashMap<String, Double>)resMap.get("lon");
		Map<String, String> locationMap = (HashMap<String, String>)resMap.get("location");
		
		for (IdaKidInfo k: kids) {
			Integer kidId = k.getId();
			
			Double dV = disMap.get(kidId);
			if (dV == null) {
				if (k.getMode() == IdaKidMode.LOCAL) {//如果本地监控到了，但服务器未返回，则说明服务器数据有问题
					Log.e("Alert", "What happe to me?");
					continue;
				}
				else if (k.getMode() != IdaKidMode.SOS) {
					k.setMode(IdaKidMode.NO_KEEPER);
				}
				k.setNearestDistance(1000.0);
				k.removeWatchers();
				continue;
			}
			
			// Under 999.0 means some watcher reported the kid. SOS mode is kept so its special
			// handling still applies. The distance, the reported position and the uploading watcher
			// are taken from the response, and any open danger popup is closed.
			if (dV < 999.0) {
				//SOS有特殊处理逻辑，所以要给SOS让路
				if (k.getMode() != IdaKidMode.SOS) {
					k.setMode(IdaKidMode.REMOTE);
				}
				k.setNearestDistance(dV);
				k.setLatitude(latMap.get(kidId));
				k.setLongitude(lonMap.get(kidId));
				k.setLocationDetail(locationMap.get(kidId));
				setWatcher(k, uploadbyIDAry.get(kidId));
				dimessPopupDangerouDialog(k);
				continue;
			} 
			else {
				k.setNearestDistance(1000.0);
				k.removeWatchers();
				continue;
			}
		}
	}
	
	//===============================================================
	//===============================================================
	private void start_UpdateNoWatcherKidStatus() {
		// Same replace-then-start pattern as the other loops.
		if (this.UpdateNoWatcherKidStatusThreadWatchdong != null) {
			this.UpdateNoWatcherKidStatusThreadWatchdong.stop();
		}
		this.UpdateNoWatcherKidStatusThreadWatchdong = new UpdateNoWatcherKidStatusThread();
		this.UpdateNoWatcherKidStatusThreadControllor = new Thread(this.UpdateNoWatcherKidStatusThreadWatchdong);
		this.UpdateNoWatcherKidStatusThreadControllor.start();
	}
	
	private void stop_UpdateNoWatcherKidStatus() {
		if (this.UpdateNoWatcherKidStatusThreadWatchdong != null) {
			this.UpdateNoWatcherKidStatusThreadWatchdong.stop();
		}
	}	

	private Handler UpdateNoWatcherKidStatusHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			UpdateNoWatcherKidStatus();
		}
	};

	/**
	 * Like the remote timestamp, it starts at construction, so the first round waits one full
	 * interval.
	 */
	private Date mLastUpdateNoWatcherKidStatusDate = new Date();
	private void UpdateNoWatcherKidStatus() {
		if (this.mListDataOfMonitoringKids.size() < 1) {
			gsBFinishUpdateNoWatcherKidStatus = true;
		}
		else{
			UpdateNoWatcherKidStatusFromServer();
		}
	}	
	
	/**
	 * Asks for cared kids that are neither REMOTE nor LOCAL, such as NO_KEEPER and SOS kids. A
	 * report under 999.0 then moves non-SOS kids to REMOTE through updateKidOfRemoteStatus. Unlike
	 * the remote poll, a failed request changes nothing.
	 */
	private void UpdateNoWatcherKidStatusFromServer() {
		String idList = "";
		List<IdaKidInfo> kidsInReqAry = new ArrayList<IdaKidInfo>();
		for(IdaKidInfo kidInfo: this.mListDataOfMonitoringKids) {
			if (kidInfo == null) continue;  //考虑到多线程操作
			
			if(kidInfo.isCare() && 
				kidInfo.getMode() != IdaKidMode.REMOTE &&
				kidInfo.getMode() != IdaKidMode.LOCAL) { 
				kidsInReqAry.add(kidInfo);
				if(idList.length() < 1) {
					idList = String.valueOf(kidInfo.getId());
				}
				else {
					idList = idList + "," + String.valueOf(kidInfo.getId());
				}
			}
		}
		// Tested on the id string rather than the list; both are empty together.
		if (idList.length() < 1) {
			gsBFinishUpdateNoWatcherKidStatus = true;
		}
		else {
			String finalIdList = idList;
			NetServiceHelper.getKidsStatus(this, new asyHttpResponseCallback() {
				@Override
				public void callBack(int nType, Object obj) {
					if (nType == 1) {
						updateKidOfRemoteStatus(kidsInReqAry, (HashMap)obj);
					}
					gsBFinishUpdateNoWatcherKidStatus = true;
				}
			}, finalIdList, String.valueOf(ConstantTable.RSSI_MAX_AVG_TIME / 1000));
		}
	}
	
	
	//===============================================================
	//===============================================================
	private void start_UpdateICareKidWatchers() {
		if (this.UpdateICareKidWatchersThreadWatchdong != null) {
			this.UpdateICareKidWatchersThreadWatchdong.stop();
		}
		this.UpdateICareKidWatchersThreadWatchdong = new UpdateICareKidWatchersThread();
		this.UpdateICareKidWatchersThreadControllor = new Thread(this.UpdateICareKidWatchersThreadWatchdong);
		this.UpdateICareKidWatchersThreadControllor.start();
	}
	
	private void stop_UpdateICareKidWatchers() {
		if (this.UpdateICareKidWatchersThreadWatchdong != null) {
			this.UpdateICareKidWatchersThreadWatchdong.stop();
		}
	}	

	/**
	 * The periodic round asks for watchers of the whole monitoring list. toggleKidStatus,
	 * updateLocalKidWatchersAfterConnect2Server and the first scan sighting pass smaller lists.
	 */
	private Handler UpdateICareKidWatchersHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			UpdateICareKidWatchers(mListDataOfMonitoringKids);
		}
	};
	
	private Date mLastUpdateICareKidWatchersDate = new Date();
	/**
	 * Only cared kids are requested. All callers share gsBFinishUpdateICareKidWatchers, so a
	 * one-kid request from a scan or toggle also sets the periodic loop's flag when it finishes.
	 */
	private void UpdateICareKidWatchers(List<IdaKidInfo> kids) {
		if (kids.size() < 1) {
			gsBFinishUpdateICareKidWatchers = true;
		}
		else{
			String ids = ""; 
			final List<IdaKidInfo> kidList = new ArrayList<IdaKidInfo>();
						
			for (IdaKidInfo kid: kids) {
				if (kid.isCare()) {
					kidList.add(kid);
					if (ids.length() < 1) {
						ids = String.valueOf(kid.getId());
					}
					else {
						ids = ids + "," + String.valueOf(kid.getId());
					}
				}
			}
			
			if (kidList.size() < 1) { //所有孩子都不关注
				gsBFinishUpdateICareKidWatchers = true;
			}
			else {
				String finalIds = ids;
				NetServiceHelper.getKidWatchers(this, new asyHttpResponseCallback() {
					@SuppressWarnings("unchecked")
					@Override
					public void callBack(int nType, Object obj) {
						// The flag is cleared before the response is processed, so a failed or
						// empty result still lets the loop run again.
						gsBFinishUpdateICareKidWatchers = true;
						
						if (nType == 1) {
							HashMap retMap = (HashMap)obj;
							List<IdaWatcherInfo> watchers;
							
							for(IdaKidInfo kidInfo: kidList) {
								// Each requested kid's watchers are cleared first. A kid missing
								// from the response therefore ends up with no watchers, not its
								// old ones.
								kidInfo.removeWatchers();
								String k = String.valueOf(kidInfo.getId());
								watchers = (List<IdaWatcherInfo>)retMap.get(k);
								if(watchers != null) {
									kidInfo.addWatcherList(watchers);
									updateKidWatchersImgURL(kidInfo);
									// Image URLs come from primary keepers only. The relation is
									// taken from auth keepers, then replaced by any matching
									// primary keeper's relation.
									updateWatcherRelation(kidInfo, watchers);
								}
							}
							//更新UI
							notifyDataSetChanged();
						}
					}
				}, finalIds);
			}
		}
	}

	/**
	 * For each watcher whose id matches a primary keeper, the keeper's image URL is copied over.
	 * Auth keepers are not checked here.
	 */
	private void updateKidWatchersImgURL(IdaKidInfo kid) {
		if (kid == null) return;
		
		int id;
		for (IdaWatcherInfo w: kid.getWatchers()) {
			if (w == null) continue;
			
			id = w.getId();
			for (IdaUserInfo pU: kid.getPrimaryKeepers()) {
				if (pU == null) continue;

				if (pU.getId() == id) {
					w.setImgURL(pU.getImgURL());
					break;
				}
			}
		}
	}
	
	/**
	 * Refreshes go through UIHandler as message 1 with no delay. The redraw therefore runs on a
	 * later main-looper turn even when called from the main thread, and each call queues its own
	 * refresh.
	 */
	public void notifyDataSetChanged() {
		if(UIhandler != null) {
			UIhandler.sendEmptyMessageDelayed(1, 0); //使用Hander可以刷新
		}
	}
	
	/**
	 * Fills the menu if it is still empty, passes the current list to the circle menu, then asks
	 * for a throttled detail refresh. Periodic updates therefore redraw the detail at most once
	 * every 1.5 s.
	 */
	private void notifyDataChange4DetailView() {
		//可能存在没有数据的情况
		addData2DetailThemFirstTime();
		mDetialViewHolder.circleMenuLayout.notifyDatasetChange(mListDataOfMonitoringKids);
		updateDetailView(true);
	}
	
	public void updateCircleMenuIcon(IdaKidInfo kid) {
		mDetialViewHolder.circleMenuLayout.updateCircleMenuIcon(kid);
	}
	
	//===============================================================
	//更新本地数据线程
	//===============================================================
	private void start_UpdateKidStatusByLocalData() {
		// Same replace-then-start pattern as the other loops.
		if (this.UpdateKidStatusByLocalDataThreadWatchdong != null) {
			this.UpdateKidStatusByLocalDataThreadWatchdong.stop();
		}
		this.UpdateKidStatusByLocalDataThreadWatchdong = new UpdateKidStatusByLocalDataThread();
		this.UpdateKidStatusByLocalDataThreadControllor = new Thread(this.UpdateKidStatusByLocalDataThreadWatchdong);
		this.UpdateKidStatusByLocalDataThreadControllor.start();
	}
	
	private void stop_UpdateKidStatusByLocalData() {
		if (this.UpdateKidStatusByLocalDataThreadWatchdong != null) {
			this.UpdateKidStatusByLocalDataThreadWatchdong.stop();
		}
	}
	
	/**
	 * Wakes every 3000 ms and posts only when the previous round has finished and more than
	 * REFRESH_LOCALKID_DISTANCE has passed. Rounds thus fall on the next 3 s tick after the
	 * interval; for an interval of 5000 ms they come about every 6 s.
	 */
	public class UpdateKidStatusByLocalDataThread implements Runnable {
		private boolean bRunning = true;
		
		public void stop() {
			this.bRunning = false;
		}
		
		@Override
		public void run() {
			//设置一个定时器
			while (bRunning) {
				// An interrupt only prints the trace; the loop goes on and bRunning alone ends it.
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
					
				//上一个周期完成后才开始新的周期
				if (MainActivity.gsBFinishUpdateKidStatusByLocalData == true) {
					Date now = new Date();
					if (now.getTime() - mLastUpdateKidDate.getTime() > ConstantTable.REFRESH_LOCALKID_DISTANCE) {
						mLastUpdateKidDate = now;
						MainActivity.gsBFinishUpdateKidStatusByLocalData = false;
						
						Message message = new Message(); 
						message.what = 1;
						UpdateKidStatusByLocalDataHandler.sendMessage(message); 
					}
				}
			}
		}
	}
	
	//-----------------------------------------------
	private Handler UpdateKidStatusByLocalDataHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			UpdateKidStatusByLocalData(); 
		}
	};
	
	private Date mLastUpdateKidDate = new Date();
	//浏览本地所有关注的孩子，并依次更新每一个孩子状态
	private void UpdateKidStatusByLocalData() {
		// The phone's position is read once per round, and every kid found this round is stamped
		// with it.
		if (this.mListDataOfMonitoringKids.size() < 1) {
			gsBFinishUpdateKidStatusByLocalData = true;
			return;
		}
		else{
			double latitude = IdaLocationUtil.getInstance(this).getLatitude();
			double longitude = IdaLocationUtil.getInstance(this).getLongitude();
			String  location = IdaLocationUtil.getInstance(this).getAddress();
			UpdateKidStatusByLocalDataPerKid(this.mListDataOfMonitoringKids,latitude, longitude, location);
			
			gsBFinishUpdateKidStatusByLocalData = true;
		}
	}
	
	private void UpdateKidStatusByLocalDataPerKid(List<IdaKidInfo> kids, double latitude, double longitude, String location) {
		for(IdaKidInfo kidInfo: kids) {
			if (kidInfo == null) continue;  //考虑到多线程操作
			// Only cared LOCAL and SOS kids are checked. updateNearestDevice recomputes the
			// nearest distance from the samples collected by the scan callback.
			if (kidInfo.isCare() && (kidInfo.getMode() == IdaKidMode.LOCAL || kidInfo.getMode() == IdaKidMode.SOS)) { //只更新本地模式和SOS模式
				kidInfo.updateNearestDevice();
				//
				if (kidInfo.getNearestDistance() < 999.0) { //能找到孩子
					// Reset whenever the kid is in range.
					kidInfo.setScanningLoop(0);
					kidInfo.setLatitude(latitude);
					kidInfo.setLongitude(longitude);
					kidInfo.setLocationDetail(location);
					//如果启动了距离过远的声音提醒
					if (kidInfo.getMode() == IdaKidMode.LOCAL) {
						// The too-far beep applies to LOCAL kids only; SOS kids keep their own
						// handling.
						checkIsTooFar(kidInfo);
					}
				}
				else { //扫不到孩子
					// Starting from 0 the count becomes 1, passes the > 0 test and is reset
					// straight away, so one missed round is enough to act.
					kidInfo.setScanningLoop(kidInfo.getScanningLoop() + 1);
					if (kidInfo.getScanningLoop() > 0) {
						kidInfo.setScanningLoop(0);
						// A LOCAL kid that has vanished is checked with the server before any
						// alarm; an SOS kid only loses its local scan state.
						if(kidInfo.getMode() == IdaKidMode.LOCAL) {
							getKidSOSStatusInneed(kidInfo);
						}
						else {
							//非本地数据，则直接清除本地监控生成的所有数据
							clearLocalKidSession(kidInfo);
						}
					}
				}
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Beeps only when the sound setting is on and the distance is above the warning threshold but
	 * under 899.0. The sound plays from a NetHelpHandler job, and the beep repeats on every local
	 * round while the kid stays in that band.
	 */
	private void checkIsTooFar(IdaKidInfo kid) {
		if (ConstantTable.WARNING_SOUND == false) return;
		
		if (kid == null) return;
		
		double dis = kid.getNearestDistance();
		if (dis > ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_FOR_COMPARE && dis < 899.0) {
			if (mBeepManger4TooFar != null) {
				NetHelpHandler.getHandler().start(new NetHelpInterface() {
					@Override
					public NetHelpMessage doHndler() {
						mBeepManger4TooFar.playBeepSoundAndVibrate(); 
						return null;
					}

					@Override
					public void callBack(NetHelpMessage message) {
					}
				});
			}
		}
	}
	
	/**
	 * Clears the nearest device, sets 1000.0 and removes only the current user's watcher entry,
	 * stopping after the first match.
	 */
	private void removeLocalMonitoringData(IdaKidInfo kid) {
		if (kid == null) return;
		
		kid.setNearestDevice(null);
		kid.setNearestDistance(1000.0);
		
		for (IdaWatcherInfo w: kid.getWatchers()) {
			if (w.getId() != NetServiceHelper.userId) continue;
			kid.removeOneWatcher(w);
			break;
		}
	}
	
	
	/**
	 * Looks the kid up again by id in the monitoring list. A distance of at most 999.0 counts as
	 * found; note the <= here where most other checks use < 999.0.
	 */
	private boolean recheckKidStatus(IdaKidInfo kidInfo) {
		for (IdaKidInfo k: this.mListDataOfMonitoringKids) {
			if (k.getId() == kidInfo.getId()) {
				if (k.getNearestDistance() <= 999.0) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Tells the server this phone lost the kid's signal and acts on the answer. If a scan finds
	 * the kid before the answer arrives, the answer is ignored.
	 */
	private void getKidSOSStatusInneed(IdaKidInfo kidInfo) {
		NetServiceHelper.tellServerKidHasNoSignal(
				this, 
				new asyHttpResponseCallback() {
					@SuppressWarnings("unchecked")
					@Override
					public void callBack(int nType, Object obj) {
						//如果孩子已经重新被本地发现，则不做处理
						if (recheckKidStatus(kidInfo) == true) {
							return;
						}
						
						// Once the kid is known to be lost, this phone's own watcher entry and
						// distance are dropped first, whatever the server says.
						removeLocalMonitoringData(kidInfo);
						
						// A success with a "value" entry goes to updateKidSOSStatusInneed. A
						// success without it only clears the local session.
						if(nType == 1) {
							Log.e("无人监护", "从服务器取数据，网路OK，接下来分析远程数据[不需要报警，只等push alert]");
							HashMap ret = (HashMap) obj;
							if (ret.containsKey("value")) {
								updateKidSOSStatusInneed(kidInfo, (HashMap) ret.get("value"));
							}
							else {
								clearLocalKidSession(kidInfo);
							}
						}
						else {
							// A failed request clears the session and raises the danger popup at
							// once, with the current time and the current user as the alerting
							// keeper.
							clearLocalKidSession(kidInfo);
							remindUser(kidInfo, new Date(), NetServiceHelper.userId);
						}
						notifyDataSetChanged();
					}
				}, 
				kidInfo, 
				String.valueOf(ConstantTable.RSSI_MAX_AVG_TIME / 1000));
	}
	
	/**
	 * Clears nearest device, watchers and the found flag, but leaves mode, distance and care
	 * unchanged.
	 */
	private void clearLocalKidSession(IdaKidInfo kidInfo) {
		if (kidInfo != null) {
			kidInfo.setNearestDevice(null);
			kidInfo.removeWatchers();
			kidInfo.setFound(false);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void updateKidSOSStatusInneed(IdaKidInfo kid, Map resMap) {
		if (kid == null)return;

		// With no value map the local session is cleared.
		if (resMap == null) {
			clearLocalKidSession(kid);
		}
		else {
			String uploaded_by = NetServiceHelper.getString(resMap.get("uploaded_by"));
			int uploaded_by_id = NetServiceHelper.getInt(resMap.get("uploaded_by_id"));
			double distance = NetServiceHelper.getDouble(resMap.get("distance"));
			
			// A report by another uploader under 999.0 turns the kid REMOTE with that distance. An
			// empty uploader name or a larger distance clears the local session instead.
			if(uploaded_by.length() > 0 && distance < 999.0 ) {
				kid.setNearestDistance(distance);
				kid.setMode(IdaKidMode.REMOTE);
				// setWatcher adds the uploader only when it is one of the kid's primary or auth
				// keepers. Anyone else is added here as a bare watcher with no relation or image.
				if(setWatcher(kid, uploaded_by_id) == false) {
					IdaWatcherInfo w = new IdaWatcherInfo(uploaded_by, uploaded_by_id);
					kid.addOneWatcher(w);
				}
				//更新UI
				notifyDataSetChanged();
			}
			else {
				clearLocalKidSession(kid);
			}
		}
	}
	
	/**
	 * Watchers are unique by id. It returns false for a null kid or a duplicate id, and skips null
	 * entries while checking.
	 */
	private boolean addOneWatcher(IdaKidInfo kid, IdaWatcherInfo wt) {
		if (kid == null)return false;
		
		for (IdaWatcherInfo w: kid.getWatchers()) {
			if (w == null) continue;
			
			if (w.getId() == wt.getId()) return false;
		}
		
		kid.addOneWatcher(wt);
		return true;
	}
	
	/**
	 * Returns true when watcher_id belongs to a primary keeper or, failing that, to an auth keeper,
	 * whether it was already watching or has just been added. It returns false when the id is
	 * neither.
	 */
	private boolean setWatcher(IdaKidInfo kid, int watcher_id) {
		for (IdaUserInfo k: kid.getPrimaryKeepers()) {
			if (k.getId() == watcher_id) {
				//本地有不添加
				for (IdaWatcherInfo wl: kid.getWatchers()) {
					if (wl.getId() == watcher_id) return true;
				}
				
				IdaWatcherInfo w = new IdaWatcherInfo(k.getName(), k.getId());
				w.setImgURL(k.getImgURL());
				w.setRelation(k.getRelation());
				addOneWatcher(kid, w);
				
				return true;
			}
		}
		
		// Auth keepers are only searched when no primary keeper matched the id.
		for (IdaUserInfo k: kid.getAuthKeepers()) {
			if (k.getId() == watcher_id) {
				//本地有不添加
				for (IdaWatcherInfo wl: kid.getWatchers()) {
					if (wl.getId() == watcher_id) return true;
				}
				
				IdaWatcherInfo w = new IdaWatcherInfo(k.getName(), k.getId());
				w.setImgURL(k.getImgURL());
				w.setRelation(k.getRelation());
				addOneWatcher(kid, w);
				
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * For each non-null kid with an entry in disMap, that distance replaces the nearest distance.
	 * Kids without an entry keep their value.
	 */
	private void updateKidSOSStatusInneedPerKids(List<IdaKidInfo> idaKidInfoList, 
			Map<String, Integer> kidsIDMap, 
			Map<String, Integer> devsIDMap, 
			Map<String, Double> disMap,
			Map<String, String> uploadbyNameMap) {
		
		for (IdaKidInfo info: idaKidInfoList) {
			if (info == null) continue;
			
			Integer kidId = info.getId();
			
			Double dV = disMap.get(kidId);
			if (dV != null) {
				info.setNearestDistance(dV);
			}
		}
	}

	/**
	 * Searches mine before auth and returns the first kid owning a device whose MAC string is
	 * equal. A MAC listed under both a mine kid and an auth kid resolves to the mine kid.
	 */
	public IdaKidInfo getKidByMac(String mac) {
		for (IdaKidInfo info: mIdaKidInfoListOfMine) {
			if (info == null) continue;
			
			for (IdaDeviceInfo d: info.getDeviceList()) {
					if (d == null) continue;
					
					if (d.getMacaddress().equals(mac)) {
						return info;
					}
			}
		}

		for (IdaKidInfo info: mIdaKidInfoListOfAuth) {
			if (info == null) continue;
			
			for (IdaDeviceInfo d: info.getDeviceList()) {
					if (d == null) continue;
					
					if (d.getMacaddress().equals(mac)) {
						return info;
					}
			}
		}
		
		return null;
	}
	
	/**
	 * Called once per beacon for each list. Only cared kids are matched, so an auth kid whose care
	 * is off never enters monitoring through a scan.
	 */
	private void updateKidStatusByBLEScanningResult(List<IdaKidInfo> kids, String macaddress, double dis, int power, boolean bAuth) {
		for(IdaKidInfo kidInfo: kids) {
			if (kidInfo == null) continue;  //考虑到多线程操作
			
			if (kidInfo.isCare()) {				
				for (IdaDeviceInfo dev: kidInfo.getDeviceList()) {
					if (dev == null) continue;
					
					if (macaddress.equals(dev.getMacaddress())) {
						//如果是权限内的，需要加入监控列表中
						if (bAuth == true) {
							// An auth kid enters the monitoring list the first time one of its
							// devices is seen; later sightings find it already there.
							addAuthKid2Monitoring(kidInfo);
						}

						//SOS的优先级比本地高
						if (kidInfo.getMode() != IdaKidMode.SOS) {
							kidInfo.setMode(IdaKidMode.LOCAL);
						}
						
						// The first sighting marks the kid found and triggers the one-time work: a
						// watcher fetch for this kid, closing its danger popup, adding this user
						// as a watcher and a UI refresh.
						if (kidInfo.isFound() == false) {
							kidInfo.setFound(true);
							
							List<IdaKidInfo> list4Update = new ArrayList<IdaKidInfo>();
							list4Update.add(kidInfo);
							UpdateICareKidWatchers(list4Update);
							
							dimessPopupDangerouDialog(kidInfo);
							//把自己加入观察者列表
							addMySelfToWatcherList(kidInfo, dis, bAuth);
							//更新UI
							notifyDataSetChanged();
						}
						// Every sighting adds the beacon's distance estimate as a new sample, from
						// which updateNearestDevice later derives the nearest distance. A power
						// value of -1 leaves the stored power unchanged.
						dev.setFound(true);
						dev.addRSSI(dis);
						if(power != -1) {
							dev.setPower(power);
						}
						Log.e(kidInfo.getName(), String.valueOf(dev.getValidateDistance()));
					}
				}
			}
		}
	}
	
	/**
	 * Adds the current user as a watcher with the scan distance and the user's image, unless
	 * already present. The relation comes from the auth keepers for auth kids and from the primary
	 * keepers otherwise; with no match it stays unset.
	 */
	private void addMySelfToWatcherList(IdaKidInfo kid, double dis, boolean bAuth) {
		for (IdaWatcherInfo usr: kid.getWatchers()) {
			//如果自己已在列表中，则不再添加
			if(usr.getId() == NetServiceHelper.userId) return;
		}
		
		IdaWatcherInfo usr = new IdaWatcherInfo(NetServiceHelper.userName, NetServiceHelper.userId);
		usr.setDistance(dis);
    		usr.setImgURL(NetServiceHelper.userImgURL);
    		
        if(bAuth) {
            for(IdaUserInfo iu: kid.getAuthKeepers()) {
                if (usr.getId() == iu.getId()) {
                		usr.setRelation(iu.getRelation());
                    break;
                }
            }
            addOneWatcher(kid, usr);
        }
        else {
            for(IdaUserInfo iu: kid.getPrimaryKeepers()) {
                if (usr.getId() == iu.getId()) {
                    usr.setRelation(iu.getRelation());
                    break;
                }
            }
            addOneWatcher(kid, usr);
        }
	}
	
	private void updateWatcherRelation(IdaKidInfo kid, List<IdaWatcherInfo> watchers) {
		// Watchers that match neither keeper list keep the relation they came with from the
		// server.
		for(IdaWatcherInfo watcherInfo : watchers) {
			for (IdaUserInfo iu: kid.getAuthKeepers()) {
				if (watcherInfo.getId() == iu.getId()) {
					watcherInfo.setRelation(iu.getRelation());
					break;
				}
			}
		}
		// primary keepers take precedence over auth keepers
		for(IdaWatcherInfo watcherInfo : watchers){
			for (IdaUserInfo iu : kid.getPrimaryKeepers()){
				if (watcherInfo.getId() == iu.getId()){
					watcherInfo.setRelation(iu.getRelation());
					break;
				}

			}
		}
	}
	
	
	/**
	 * Builds the same self-watcher as addMySelfToWatcherList but without the early return, relying
	 * on addOneWatcher to reject an id that is already present.
	 */
	private void updateWatcherRelation(IdaKidInfo kid, double dis, boolean bAuth) {
		IdaWatcherInfo usr = new IdaWatcherInfo(NetServiceHelper.userName, NetServiceHelper.userId);
		usr.setDistance(dis);
    		usr.setImgURL(NetServiceHelper.userImgURL);
    		
        if(bAuth) {
            for(IdaUserInfo iu: kid.getAuthKeepers()) {
                if (usr.getId() == iu.getId()) {
                		usr.setRelation(iu.getRelation());
                    break;
                }
            }
            addOneWatcher(kid, usr);
        }
        else {
            for(IdaUserInfo iu: kid.getPrimaryKeepers()) {
                if (usr.getId() == iu.getId()) {
                    usr.setRelation(iu.getRelation());
                    break;
                }
            }
            addOneWatcher(kid, usr);
        }
	}
	
	
	private void addAuthKid2Monitoring(IdaKidInfo kidInfo) {
		// indexOf uses equals, so the kid is appended only once. The circle menu gets a single new
		// item, or a full first-time build when it is empty.
		if(-1 == mListDataOfMonitoringKids.indexOf(kidInfo)) {
			mListDataOfMonitoringKids.add(kidInfo);
			if(mDetialViewHolder.circleMenuLayout.getKidFromMapView().size() < 1) {
				addData2DetailThemFirstTime();
			}
			else {
				mDetialViewHolder.circleMenuLayout.addMenuItem(kidInfo);
			}
		}
	}
	
	/**
	 * Kids from the server's "mykid" list, restored offline and merged by id.
	 */
	private List<IdaKidInfo> mIdaKidInfoListOfMine = null;
	/**
	 * Kids from the server's "authkid" list. They join monitoring only when a scan sees one of
	 * their devices.
	 */
	private List<IdaKidInfo> mIdaKidInfoListOfAuth = null;
	/**
	 * Rebuilt from mine on each server merge; auth kids are added later by scanning. The adapter,
	 * UIHandler and all polling loops read this list.
	 */
	private List<IdaKidInfo> mListDataOfMonitoringKids = null;
	private ListView mListViewOfMine = null;
	private mainKidAdapter mListViewOfMineAdapter = null;
	private Button mMonitorControl = null;
	
	private LinearLayout mLinearLayout4detail_theme;
	private RelativeLayout mLinearLayout4list_theme;

	private String mKidIDStringList = null;
	
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private BeepManager mBeepManager = null;
	
	/**
	 * One Notification object is set up here and reused by showNotification and
	 * showSosFoundNotification. It plays the default sound and cancels itself when tapped.
	 */
	private void initNotificationManager() {
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 
		mNotification = new Notification();
		
		// 设置显示在手机最上边的状态栏的图标
		mNotification.icon = R.drawable.ic_launcher_small;
		// 当当前的notification被放到状态栏上的时候，提示内容
		mNotification.tickerText = getResources().getString(R.string.sos_msg_title);
		
		mNotification.defaults |= Notification.DEFAULT_SOUND;
		mNotification.flags = Notification.FLAG_AUTO_CANCEL; 
		
		mBeepManager = new BeepManager(this, R.raw.beep); 
	}
	
	/**
	 * Beeps, then posts notification id 0, which replaces any earlier one. Tapping it opens
	 * PopupDangerousDialog; FLAG_UPDATE_CURRENT reuses the same pending intent.
	 */
	private void showNotification(String str) {
		mBeepManager.playBeepSoundAndVibrate();

		mNotification.when = System.currentTimeMillis(); 
		Intent intent = new Intent(this, PopupDangerousDialog.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.setLatestEventInfo(this, getResources().getString(R.string.sos_msg_ct_prefix), "[" + str + "]" + getResources().getString(R.string.sos_msg_ct_postfix), pendingIntent);
		mNotificationManager.notify(0, mNotification);  
	}
	
	/**
	 * Skipped after exit has started and for kids that are not cared. A kid's popup is raised at
	 * most once every 6000 ms: a reminder 4 s after the last is dropped, one 7 s after it is shown
	 * and restamps the time.
	 */
	private void remindUser(IdaKidInfo info, Date alertDate, int alertKeeper) {
		if (mBExitApp == true) {
			Log.e("Liuwa", "Wait for exit APP");
			return;
		}
		
		if (info.isCare() == false ) return;
		//两次提醒间隔需超过6秒
		Date report = info.getLastReminderTime();
		Date now = new Date();
		if (report == null || ((now.getTime() - report.getTime() > 6000))) {
			info.setLastReminderTime(now);
			info.setAlertTime(alertDate);
			info.setAlertBYKeeper(alertKeeper);
			popupDangerousDialog(info);
		}
	}
	
	/**
	 * Delayed watchers are cleared first. An open popup registers itself in localSession under the
	 * kid's name, so a new popup starts only when none is registered; kids with the same name
	 * share one slot.
	 */
	private void popupDangerousDialog(IdaKidInfo info) {
		if (info == null) return;

		info.clearWatchers4Delay();
		
		localSession session = localSession.getSession();
		Activity pop = (Activity)session.get(info.getName());
		if (pop == null) {
			session.put(ConstantTable.SOS_KID_SESSION_INFO, info);
			Intent it = new Intent(this, PopupDangerousDialog.class);
			startActivity(it);
		}
	}
	
	/////////////////////////////////////////////////////////////////
	//Ble function
	/////////////////////////////////////////////////////////////////
	
	private boolean initBLEMgr() {
		// Scan results go to BLEScanResultCallbackImp, which feeds both kid lists; the stop
		// callback does nothing.
		mBleManger = new BLEManger(this, new BLEScanResultCallbackImp(), new BLEScanStopCallbackImp());
		return mBleManger.isInitialSuccess();
	}
		
	private void startScanning() {
		// The scan period is set before the discovery loop starts.
		mBleManger.setScanPeriod(3000);
		mBleManger.startDiscoveryLoop();
	}
	
	
	//重新启动百度定位服务
	private void reloadBDLocationServer() {
		// Stop, re-init and start, in that order, so the location monitor restarts with freshly
		// initialised parameters.
		IdaLocationUtil.getInstance(getBaseContext()).stopMonitor();
		IdaLocationUtil.getInstance(getBaseContext()).initParams();
		IdaLocationUtil.getInstance(getBaseContext()).startMonitor();
	}
	
	private void stopScanning() {
		mBleManger.stopBLE();
	}
	

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Also resyncs the popups on each resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		//同步弹窗的状态
		localSession session = localSession.getSession();
		// Each kid with a popup registered under its name has it closed and opened again, so the
		// popup shows the kid's current data.
		for (IdaKidInfo kidInfo: mListDataOfMonitoringKids) {
			PopupDangerousDialog at = (PopupDangerousDialog)session.get(kidInfo.getName());
			if (at != null) {
				//重新打开弹窗，获取最新数据
				dimessPopupDangerouDialog(kidInfo);
				popupDangerousDialog(kidInfo);
			}
		}
		
		// Tells the bound service the app is in front again, once the binding has connected.
		if (mBindService != null) {
			mBindService.lanchFromBack();
		}
	}
	
	//===========================================
	//集中调度总开关
	//===========================================
	
	private void runMainTask() {
		// Scanning starts before the polling loops, so the first local round already has samples
		// to work with.
		startScanning();
		start_AllThread();
	}
	
	//=========================================================================
	// 数据合并
	//=========================================================================
	
	private void copyIdaKidValue(IdaKidInfo from, IdaKidInfo to) {
		// Copies server data onto the existing object so every holder of it sees the update. Care,
		// found flag, watchers, distance and position are left as they were; the mode changes only
		// through the SOS rule below.
		to.setImgURL(from.getImgURL());
		to.setAuthKeepers(from.getAuthKeepers());
		to.setPrimaryKeepers(from.getPrimaryKeepers());
		to.setSosInfo(from.getSosInfo());
		// SOS info from the server forces SOS mode. If it is gone, a kid still in SOS mode falls
		// back to NO_KEEPER.
		if (to.getSosInfo() != null) {
			to.setMode(IdaKidMode.SOS);
		}
		else { //移除后，如果原来是SOS状态，需要做一个复位
			if (to.getMode() == IdaKidMode.SOS) {
				to.setMode(IdaKidMode.NO_KEEPER);
			}
		}
		
		to.setDeviceList(from.getDeviceList());
		to.setAge(from.getAge());
		to.setSex(from.getSex());
		to.setFeatrue(from.getFeatrue());
		to.setLastVisibleTime(from.getLastVisibleTime());
		to.setName(from.getName());
	}

	/**
	 * Merges by kid id. Known kids are updated in place, new ones are appended, and local kids the
	 * server no longer lists are removed. Example: local ids [1,2] and server ids [2,3] update 2,
	 * append 3 and remove 1.
	 */
	private void mergeDuplicateKids(List<IdaKidInfo> listOfFrom, List<IdaKidInfo> listOfTo) {
		HashMap<Integer, IdaKidInfo> myKidsTag = new HashMap<Integer, IdaKidInfo>();
		for (IdaKidInfo kid: listOfTo) {
			myKidsTag.put(kid.getId(), kid);
		}
		
		for (IdaKidInfo kid: listOfFrom) {
			if (myKidsTag.containsKey(kid.getId())) {
				//已存在的孩子只更新数据，不直接替换
				IdaKidInfo inf = myKidsTag.get(kid.getId());
				copyIdaKidValue(kid, inf);
				// A null value marks an id as seen on the server; only the entries still holding a
				// kid are removed afterwards.
				myKidsTag.put(kid.getId(), null);
			}
			else {
				listOfTo.add(kid);
				myKidsTag.put(kid.getId(), null);
			}
		}
		
		//移除服务器上已不存在的孩子
		Set keyOfAuth = myKidsTag.keySet();     
        Iterator  itemMapIterator = keyOfAuth.iterator();   
        while(itemMapIterator.hasNext()){   
            Integer key = (Integer) itemMapIterator.next();   
            IdaKidInfo value = myKidsTag.get(key);  
            if (value != null) {
            	listOfTo.remove(value);
            }
        }		
	}

	private void updateMonitoringKid() {
		// Monitoring is cleared and refilled from mine in place, so auth kids drop out until a
		// scan adds them again.
		mListDataOfMonitoringKids.clear();
		for (IdaKidInfo kid: mIdaKidInfoListOfMine) {
			mListDataOfMonitoringKids.add(kid);
		}
	}
	
	private void mergeOfflineAndOnlineData(List<IdaKidInfo> listOfMine, List<IdaKidInfo> listOfAuth) {
		// A missing or empty server list for mine wipes both mine and monitoring; an empty auth
		// list wipes auth.
		if (listOfMine != null && listOfMine.size() > 0) {
			mergeDuplicateKids(listOfMine, this.mIdaKidInfoListOfMine);
		}
		else {
			this.mIdaKidInfoListOfMine.clear();
			this.mListDataOfMonitoringKids.clear();
		}

		if (listOfAuth != null && listOfAuth.size() > 0) {
			mergeDuplicateKids(listOfAuth, this.mIdaKidInfoListOfAuth);
		}
		else {
			this.mIdaKidInfoListOfAuth.clear();
		}
		
		updateMonitoringKid();
		// The circle menu is rebuilt from the merged list after the monitoring list has been
		// refilled.
		resetDetailView();
		notifyDataSetChanged();
        updateMonitorContolStatus();
        // Saving with no kids at all also opens the add-kid screen through saveOfflineMode.
        saveOfflineMode();
        
        //对未加email的用户，进行提示
        remindeUserAddEmailMain();
	}
	
	//===========================================
	//初始化工作
	//===========================================
	private void loadKidList() {
		// The offline copy is loaded and scanning started before the server answers, so monitoring
		// works even when the network fails.
		loadOfflineMode();
		runMainTask();
		notifyDataSetChanged();
		NetServiceHelper.getKidList(
			this, 
			new asyHttpResponseCallback() {
				@SuppressWarnings("unchecked")
				@Override
				public void callBack(int nType, Object obj) {
					if (nType == 1) {
						mergeOfflineAndOnlineData((List<IdaKidInfo>)((HashMap)obj).get("mykid"), (List<IdaKidInfo>)((HashMap)obj).get("authkid"));
					}
					else {
						// On failure the offline data stays in use, with a tip; a second tip
						// appears first when there are no kids at all.
						if (mListDataOfMonitoringKids.size() < 1) {
							showTip(getStringFromValues(R.string.no_kids_tip));
						}
						showTip(getBaseContext().getString(R.string.loading_offline_mode_tip));
					}
					
					// The user profile is fetched after the kid list in both cases.
					loadPersonalImg();
				}
			}
		);
	}
	
	/////////////////////////////////////////////////////////////////
	//AddOffLineData
	/////////////////////////////////////////////////////////////////
	private void dontCareAuth() {
		// Turns care off for every auth kid.
		for (IdaKidInfo info: mIdaKidInfoListOfAuth) {
			info.setCare(false);
		}
	}
	
	private void saveOfflineMode() {
		
		// Rewrites the whole offline copy on every call. Per kid index i, keys use the prefix a_
		// for auth and m_ for mine, with _k for auth keepers, _p for primary keepers and _d for
		// devices, each stored as i_j plus an i_size count. Example: mine kid 0 with two devices
		// writes m_id_d0_0, m_id_d0_1 and m_id_d0_size = 2.
		SharedPreferences sp = getSharedPreferences(ConstantTable.OFFLINE_SP, Context.MODE_PRIVATE);

		Editor editor = sp.edit();
		// Clearing first removes keys left over from a longer earlier list.
		editor.clear().commit();
		
		int i;
		int auSize;
		int j;
		
		//Auth存储
		int nSize = mIdaKidInfoListOfAuth.size();
		int nSizeMine = mIdaKidInfoListOfMine.size();
		if(nSize > 0) {
			for (i = 0; i < nSize; i++) {
				editor.putInt("a_id" + i, this.mIdaKidInfoListOfAuth.get(i).getId());
				editor.putString("a_name" + i, this.mIdaKidInfoListOfAuth.get(i).getName());
				editor.putString("a_img" + i, this.mIdaKidInfoListOfAuth.get(i).getImgURL());
				
				//保存地理位置
				editor.putString("a_location" + i, this.mIdaKidInfoListOfAuth.get(i).getLocationDetail());
				// Latitude and longitude are stored as strings and read back with Double.valueOf.
				editor.putString("a_locationX" + i, String.valueOf(this.mIdaKidInfoListOfAuth.get(i).getLatitude()));
				editor.putString("a_locationY" + i, String.valueOf(this.mIdaKidInfoListOfAuth.get(i).getLongitude()));
				
				auSize = 0;
				if (this.mIdaKidInfoListOfAuth.get(i).getAuthKeepers() != null && this.mIdaKidInfoListOfAuth.get(i).getAuthKeepers().size() > 0) {
					auSize = this.mIdaKidInfoListOfAuth.get(i).getAuthKeepers().size();
					for (j = 0; j < auSize; j++) {
						editor.putInt("a_id_k" + i + "_" + j, this.mIdaKidInfoListOfAuth.get(i).getAuthKeepers().get(j).getId());
						editor.putString("a_name_k" + i + "_" + j, this.mIdaKidInfoListOfAuth.get(i).getAuthKeepers().get(j).getName());
						editor.putString("a_img_k" + i + "_" + j, this.mIdaKidInfoListOfAuth.get(i).getAuthKeepers().get(j).getImgURL());
						editor.putString("a_rel_k" + i + "_" + j, this.mIdaKidInfoListOfAuth.get(i).getAuthKeepers().get(j).getRelation());
					}
				}
				// The count is written even when it is 0, so loading knows the kid has no auth
				// keepers.
				editor.putInt("a_id_k" + i + "_size", auSize);
				
				auSize = 0;
				if (this.mIdaKidInfoListOfAuth.get(i).getPrimaryKeepers() != null && this.mIdaKidInfoListOfAuth.get(i).getPrimaryKeepers().size() > 0) {
					auSize = this.mIdaKidInfoListOfAuth.get(i).getPrimaryKeepers().size();
					for (j = 0; j < auSize; j++) {
						editor.putInt("a_id_p" + i + "_" + j, this.mIdaKidInfoListOfAuth.get(i).getPrimaryKeepers().get(j).getId());
						editor.putString("a_name_p" + i + "_" + j, this.mIdaKidInfoListOfAuth.get(i).getPrimaryKeepers().get(j).getName());
						editor.putString("a_img_p" + i + "_" + j, this.mIdaKidInfoListOfAuth.get(i).getPrimaryKeepers().get(j).getImgURL());
						editor.putString("a_rel_p" + i + "_" + j, this.mIdaKidInfoListOfAuth.get(i).getPrimaryKeepers().get(j).getRelation());
					}
				}
				editor.putInt("a_id_p" + i + "_size", auSize);

				auSize = 0;
				if (this.mIdaKidInfoListOfAuth.get(i).getDeviceList() != null && this.mIdaKidInfoListOfAuth.get(i).getDeviceList().size() > 0) {
					auSize = this.mIdaKidInfoListOfAuth.get(i).getDeviceList().size();
					for (j = 0; j < auSize; j++) {
						editor.putInt("a_id_d" + i + "_" + j, this.mIdaKidInfoListOfAuth.get(i).getDeviceList().get(j).getId());
						editor.putString("a_name_d" + i + "_" + j, this.mIdaKidInfoListOfAuth.get(i).getDeviceList().get(j).getName());
						editor.putString("a_uuid_d" + i + "_" + j, this.mIdaKidInfoListOfAuth.get(i).getDeviceList().get(j).getMacaddress());
					}
				}
				editor.putInt("a_id_d" + i + "_size", auSize);
			}
		}
		// The auth count is written even when it is 0.
		editor.putInt("Auth", nSize);
		
		//Mine存储
		if(nSizeMine > 0) {
			for (i = 0; i < nSizeMine; i++) {
				editor.putInt("m_id" + i, this.mIdaKidInfoListOfMine.get(i).getId());
				editor.putString("m_name" + i, this.mIdaKidInfoListOfMine.get(i).getName());
				editor.putString("m_img" + i, this.mIdaKidInfoListOfMine.get(i).getImgURL());
				
				//保存地理位置
				editor.putString("m_location" + i, this.mIdaKidInfoListOfMine.get(i).getLocationDetail());
				editor.putString("m_locationX" + i, String.valueOf(this.mIdaKidInfoListOfMine.get(i).getLatitude()));
				editor.putString("m_locationY" + i, String.valueOf(this.mIdaKidInfoListOfMine.get(i).getLongitude()));
				
				//处理是否关注
				editor.putBoolean("m_care" + i, this.mIdaKidInfoListOfMine.get(i).isCare());
				
				//写入SOS详细信息
				IdaKidInfo kid = this.mIdaKidInfoListOfMine.get(i);
				// Only mine kids store the care flag and SOS details; auth kids store neither.
				if (kid.getMode() == IdaKidMode.SOS) {
					if(kid.getSosInfo() != null) {
						IdaSOSInfo sos = kid.getSosInfo();
						editor.putBoolean("m_sos" + i, true);
						editor.putInt("m_sos_id" + i, sos.getId());
						editor.putString("m_sos_loc" + i, sos.getLocationDetail());
						if (sos.getLostTime() != null) {
							// Written in the first pattern that loadOfflineMode tries when
							// parsing.
							editor.putString("m_sos_time" + i, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sos.getLostTime()));
						}
						// SOS coordinates are stored as floats, so they come back at float
						// precision.
						editor.putFloat("m_sos_lat" + i, (float)(sos.getLatin()));
						editor.putFloat("m_sos_lon" + i, (float)(sos.getLon()));
						editor.putString("m_sos_url" + i, sos.getShareURL());
					}
				}
				
				auSize = 0;
				if (this.mIdaKidInfoListOfMine.get(i).getAuthKeepers() != null && this.mIdaKidInfoListOfMine.get(i).getAuthKeepers().size() > 0) {
					auSize = this.mIdaKidInfoListOfMine.get(i).getAuthKeepers().size();
					for (j = 0; j < auSize; j++) {
						editor.putInt("m_id_k" + i + "_" + j, this.mIdaKidInfoListOfMine.get(i).getAuthKeepers().get(j).getId());
						editor.putString("m_name_k" + i + "_" + j, this.mIdaKidInfoListOfMine.get(i).getAuthKeepers().get(j).getName());
						editor.putString("m_img_k" + i + "_" + j, this.mIdaKidInfoListOfMine.get(i).getAuthKeepers().get(j).getImgURL());
						editor.putString("m_rel_k" + i + "_" + j, this.mIdaKidInfoListOfMine.get(i).getAuthKeepers().get(j).getRelation());
					}
				}
				editor.putInt("m_id_k" + i + "_size", auSize);
				
				auSize = 0;
				if (this.mIdaKidInfoListOfMine.get(i).getPrimaryKeepers() != null && this.mIdaKidInfoListOfMine.get(i).getPrimaryKeepers().size() > 0) {
					auSize = this.mIdaKidInfoListOfMine.get(i).getPrimaryKeepers().size();
					for (j = 0; j < auSize; j++) {
						editor.putInt("m_id_p" + i + "_" + j, this.mIdaKidInfoListOfMine.get(i).getPrimaryKeepers().get(j).getId());
						editor.putString("m_name_p" + i + "_" + j, this.mIdaKidInfoListOfMine.get(i).getPrimaryKeepers().get(j).getName());
						editor.putString("m_img_p" + i + "_" + j, this.mIdaKidInfoListOfMine.get(i).getPrimaryKeepers().get(j).getImgURL());
						editor.putString("m_rel_p" + i + "_" + j, this.mIdaKidInfoListOfMine.get(i).getPrimaryKeepers().get(j).getRelation());
					}
				}
				editor.putInt("m_id_p" + i + "_size", auSize);
				
				auSize = 0;
				if (this.mIdaKidInfoListOfMine.get(i).getDeviceList() != null && this.mIdaKidInfoListOfMine.get(i).getDeviceList().size() > 0) {
					auSize = this.mIdaKidInfoListOfMine.get(i).getDeviceList().size();
					for (j = 0; j < auSize; j++) {
						editor.putInt("m_id_d" + i + "_" + j, this.mIdaKidInfoListOfMine.get(i).getDeviceList().get(j).getId());
						editor.putString("m_name_d" + i + "_" + j, this.mIdaKidInfoListOfMine.get(i).getDeviceList().get(j).getName());
						editor.putString("m_uuid_d" + i + "_" + j, this.mIdaKidInfoListOfMine.get(i).getDeviceList().get(j).getMacaddress());
					}
				}
				editor.putInt("m_id_d" + i + "_size", auSize);
			}
		}
		// The mine count is written even when it is 0, like the auth count.
		editor.putInt("Mine", nSizeMine);
		
		editor.commit();

		//如果没有孩子，则需要跳转到AddKidGuide
		if(nSize + nSizeMine < 1){
			// Both lists are empty. exitApp sets mBExitApp before saving, so navi2AddKidGuide
			// returns at once during exit.
			navi2AddKidGuide();
		}
	}
	
	private void navi2AddKidGuide() {
		//已经主动退出了，所以不需要跳转
		if (mainActivity == null || mBExitApp) return;
		
		Intent it = new Intent(this, AddKidActivity.class);
		startActivity(it);
	}
	
	private boolean loadOfflineMode() {
		// Reverses saveOfflineMode's key layout. Missing counts read as -1, so their loops do not
		// run. Kids are appended to the lists, never replacing them, and each kid's keepers and
		// devices are added through get(i) on the list just filled.
		SharedPreferences sp = getSharedPreferences(ConstantTable.OFFLINE_SP, Context.MODE_PRIVATE);
		
		int nSize = sp.getInt("Auth", -1);
		
		int auSize;
		int id;
		String str;
		String url;
		String rel;
		IdaUserInfo userInfo;
		IdaKidInfo kid;
		IdaDeviceInfo deviceInfo;
		// Auth kids are restored without a care value, so they keep IdaKidInfo's default.
		if(nSize > 0) {
			for (int i = 0; i < nSize; i++) {
				id = sp.getInt("a_id" + i, -1);
				str = sp.getString("a_name" + i, "");
				url = sp.getString("a_img" + i, "");
				kid = new IdaKidInfo();
				kid.setName(str);
				kid.setId(id);
				kid.setImgURL(url);
				mIdaKidInfoListOfAuth.add(kid);
				
				//地址位置
				kid.setLocationDetail(sp.getString("a_location" + i, ""));
				kid.setLatitude(Double.valueOf(sp.getString("a_locationX" + i, "0.0")));
				kid.setLongitude(Double.valueOf(sp.getString("a_locationY" + i, "0.0")));
				
				auSize = sp.getInt("a_id_k" + i + "_size", -1);
				if (auSize > 0) {
					for(int j = 0; j < auSize; j++) {
						id = sp.getInt("a_id_k" + i + "_" + j, -1);
						str = sp.getString("a_name_k" + i + "_" + j, "");
						url = sp.getString("a_img_k" + i + "_" + j, "");
						rel = sp.getString("a_rel_k" + i + "_" + j, "");
						userInfo = new IdaUserInfo(str, id);
						userInfo.setImgURL(url);
						userInfo.setRelation(rel);
						mIdaKidInfoListOfAuth.get(i).getAuthKeepers().add(userInfo);
					}
				}
				
				auSize = sp.getInt("a_id_p" + i + "_size", -1);
				if (auSize > 0) {
					for(int j = 0; j < auSize; j++) {
						id = sp.getInt("a_id_p" + i + "_" + j, -1);
						str = sp.getString("a_name_p" + i + "_" + j, "");
						url = sp.getString("a_img_p" + i + "_" + j, "");
						rel = sp.getString("a_rel_p" + i + "_" + j, "");
						userInfo = new IdaUserInfo(str, id);
						userInfo.setImgURL(url);
						userInfo.setRelation(rel);
						mIdaKidInfoListOfAuth.get(i).getPrimaryKeepers().add(userInfo);
					}
				}
				
				auSize = sp.getInt("a_id_d" + i + "_size", -1);
				if (auSize > 0) {
					for(int j = 0; j < auSize; j++) {
						id = sp.getInt("a_id_d" + i + "_" + j, -1);
						str = sp.getString("a_name_d" + i + "_" + j, "");
						url = sp.getString("a_uuid_d" + i + "_" + j, "");
						deviceInfo = new IdaDeviceInfo(id, url, str);
						mIdaKidInfoListOfAuth.get(i).addDevice(deviceInfo);
					}
				}
			}
		}
		
		nSize = sp.getInt("Mine", -1);
		if(nSize > 0) {
			for (int i = 0; i < nSize; i++) {
				id = sp.getInt("m_id" + i, -1);
				str = sp.getString("m_name" + i, "");
				url = sp.getString("m_img" + i, "");
				// Mine kids without a stored care flag default to cared.
				boolean bCare = sp.getBoolean("m_care" + i, true);
				kid = new IdaKidInfo();
				kid.setName(str);
				kid.setId(id);
				kid.setImgURL(url);
				kid.setCare(bCare);
				mIdaKidInfoListOfMine.add(kid);
				
				//地址位置
				kid.setLocationDetail(sp.getString("m_location" + i, ""));
				kid.setLatitude(Double.valueOf(sp.getString("m_locationX" + i, "0.0")));
				kid.setLongitude(Double.valueOf(sp.getString("m_locationY" + i, "0.0")));
				
				// A stored SOS record puts the kid back in SOS mode and forces care on, with the
				// SOS id, place, share URL and coordinates restored.
				if (sp.getBoolean("m_sos" + i, false)) {
					IdaSOSInfo sos = new IdaSOSInfo("");
					int sos_id = sp.getInt("m_sos_id" + i, -1);
					String sos_loc = sp.getString("m_sos_loc" + i, sos.getLocationDetail());
					String sos_time = sp.getString("m_sos_time" + i, "");
					float lat = sp.getFloat("m_sos_lat" + i, (float)sos.getLatin());
					float lon = sp.getFloat("m_sos_lon" + i, (float)sos.getLon());
					sos.setShareURL(sp.getString("m_sos_url" + i, ""));
					
					
					sos.setLocationDetail(sos_loc);
					sos.setLatin(lat);
					sos.setLon(lon);
					sos.setId(sos_id);
					Date d = null;
					// The lost time is parsed with "yyyy-MM-dd HH:mm:ss" first and then
					// "yyyy/MM/dd HH:mm:ss". If both fail, the lost time stays null.
					try {
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						d = dateFormat.parse(sos_time);
					} catch (ParseException e) {
						e.printStackTrace();
						try {
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							d = dateFormat.parse(sos_time);
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
					}
					sos.setLostTime(d);
					kid.setMode(IdaKidMode.SOS);
					kid.setSosInfo(sos);
					//SOS状态的孩子必须处于关注状态
					kid.setCare(true);
				}
				
				
				auSize = sp.getInt("m_id_k" + i + "_size", -1);
				if (auSize > 0) {
					for(int j = 0; j < auSize; j++) {
						id = sp.getInt("m_id_k" + i + "_" + j, -1);
						str = sp.getString("m_name_k" + i + "_" + j, "");
						url = sp.getString("m_img_k" + i + "_" + j, "");
						rel = sp.getString("m_rel_k" + i + "_" + j, "");
						userInfo = new IdaUserInfo(str, id);
						userInfo.setImgURL(url);
						userInfo.setRelation(rel);
						mIdaKidInfoListOfMine.get(i).getAuthKeepers().add(userInfo);
					}
				}
				
				auSize = sp.getInt("m_id_p" + i + "_size", -1);
				if (auSize > 0) {
					for(int j = 0; j < auSize; j++) {
						id = sp.getInt("m_id_p" + i + "_" + j, -1);
						str = sp.getString("m_name_p" + i + "_" + j, "");
						url = sp.getString("m_img_p" + i + "_" + j, "");
						rel = sp.getString("m_rel_p" + i + "_" + j, "");
						userInfo = new IdaUserInfo(str, id);
						userInfo.setImgURL(url);
						userInfo.setRelation(rel);
						mIdaKidInfoListOfMine.get(i).getPrimaryKeepers().add(userInfo);
					}
				}
				
				auSize = sp.getInt("m_id_d" + i + "_size", -1);
				if (auSize > 0) {
					for(int j = 0; j < auSize; j++) {
						id = sp.getInt("m_id_d" + i + "_" + j, -1);
						str = sp.getString("m_name_d" + i + "_" + j, "");
						url = sp.getString("m_uuid_d" + i + "_" + j, "");
						deviceInfo = new IdaDeviceInfo(id, url, str);
						mIdaKidInfoListOfMine.get(i).addDevice(deviceInfo);
					}
				}
			}
		}
		
		// The restored mine kids go straight into monitoring so the first scans and polls have
		// kids to match.
		if (mIdaKidInfoListOfMine.size() > 0) {
			mListDataOfMonitoringKids.addAll(mIdaKidInfoListOfMine);
			notifyDataSetChanged();
		}
		
		// Always returns false.
		return false;
	}
	
	/////////////////////////////////////////////////////////////////
	//CONST_FUNCTION
	/////////////////////////////////////////////////////////////////
	@Override
	public void viewClick(String tag) {
		// Tags come from setViewEvent on the menu buttons and the monitor button. The two string
		// tags are set by setMonitorControlStatus; a null or unknown tag does nothing.
		if (tag != null) {
			if (tag.equals(ConstantTable.EVENT_ABOUT_US)) {
				nav2AboutUS();
			}
			else if (tag.equals(ConstantTable.EVENT_MORE_SETTING)) {
				nav2MoreSetting();
			}
			else if (tag.equals(ConstantTable.EVENT_KID_MANAGEMENT)) {
				nav2KidsManagement();
			}
			else if (tag.equals(ConstantTable.EVENT_DEVICE_MANAGEMENT)) {
				nav2DevsManagement();
			}
			else if (tag.equals(ConstantTable.EVENT_DEV_DETECTOR)) {
				nav2DeviceDetector();
			}
			else if (tag.equals(ConstantTable.EVENT_LOGOUT)) {
				logout();
			}
			else if (tag.equals(ConstantTable.EVENT_LEFT_MENU)) {
				openLeftMenu();
			}
			else if (tag.equals(ConstantTable.EVENT_RIGHT_MENU)) {
				openRightMenu();
			}
			else if (tag.equals(ConstantTable.EVENT_PERSONAL_VIEW)) {
				nav2PersonalView();
			}
			else if (tag.equals("EVENT_NOONE_MONITORING")) {
				nav2Monitoring(true);
			}
			else if (tag.equals("EVENT_HAS_MONITORING")) {
				nav2Monitoring(false);
			}
		}
	}
	
	private void nav2DeviceDetector() {
		Intent it = new Intent(this, DeviceDetectorActivity.class);
		startActivity(it);
	}

	/**
	 * Applies one care value to every monitored kid after the user confirms. Turning care off
	 * clears watchers and sets NO_KEEPER unless the kid has SOS info. Unlike toggleKidStatus it
	 * does not clear the found flag or nearest device, and it fetches no watchers when turning
	 * care on.
	 */
	private void nav2Monitoring(boolean bCare) {
		
		String title =getStringFromValues(R.string.all_in_monitoring);
		
		if(!bCare){
			title =getStringFromValues(R.string.no_one_monitoring);
		}
		
		showConfirmEX(title, new DialogClickHelp(){
			@Override
			public void onClick() {
				for (IdaKidInfo kid: mListDataOfMonitoringKids) {
					if (kid != null) {
							kid.setCare(bCare);
							if (bCare == false) {
								kid.getWatchers().clear();
								if (kid.getSosInfo() == null) {
									kid.setMode(IdaKidMode.NO_KEEPER);
								}
							}
					}
				}
				//Update the MonitoryControlButton
				updateMonitorContolStatus();
				//刷新mainThem LISTER|DETAIL
				if (mThemeMode == 0) {
					// Refreshes the visible theme directly instead of going through UIHandler.
					mListViewOfMineAdapter.notifyDataSetChanged();
				}
				else if (mThemeMode == 1) {
					mDetialViewHolder.circleMenuLayout.notifyDatasetChange(mListDataOfMonitoringKids);
					updateDetailView(false);
				}
				//saver for local
				saveOfflineMode();
				
			}
		});
	}
	
	private void nav2PersonalView() {
		Intent it = new Intent(this, PersonalDetailActivity.class);
		startActivity(it);
	}
	
	private void openLeftMenu() {
		mDrawerLayout.openDrawer(Gravity.LEFT);
	}
	
	private void openRightMenu() {
		mDrawerLayout.openDrawer(Gravity.RIGHT);
	}
	
	private void nav2AboutUS() {
		Intent it = new Intent(this, AboutUSActivity.class);
		startActivity(it);
	}
	
	private void nav2MoreSetting() {
		Intent it = new Intent(this, MoreSettingActivity.class);
		startActivity(it);
	}

	private void nav2KidsManagement() {
		Intent it = new Intent(this, MyKidManagementActivity.class);
		startActivity(it);
	}

	private void nav2DevsManagement() {
		Intent it = new Intent(this, MyDeviceManagementActivity.class);
		startActivity(it);
	}

	/**
	 * Logging out here only opens the exit confirmation.
	 */
	private void logout() {
		exitAppWithDialog();
	}

	@Override
	public void alertClick() {
	}

	/**
	 * Back closes an open left drawer first, then an open right drawer, and only otherwise asks
	 * whether to exit.
	 */
	@Override
	public void backButtonCkick() {
		
		if (mDrawerLayout == null) return;
		
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
		else if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			mDrawerLayout.closeDrawer(Gravity.RIGHT);
		}
		else {
			//点击返回，询问用户是否退出
			exitAppWithDialog();
		}
	}


	public void loadPersonalImg() {
		// Fetches the user profile and stores the image URL and the email.
		NetServiceHelper.getUser(
				this, 
				new asyHttpResponseCallback() {
					@Override
					public void callBack(int nType, Object obj) {
						// Ignored after exit, when mainActivity is null.
						if (mainActivity != null) {
							if (nType == 1) {
								HashMap re = (HashMap)obj;
								if (re != null) {
									if (re.containsKey("image")) {
										String imgUrl = (String)re.get("image");
										if (imgUrl == null) {
											imgUrl = "";
										}
										NetServiceHelper.userImgURL = imgUrl; 
										// The image URL is kept in the login preferences, the left
										// menu redraws it, and every keeper entry for this user
										// gets the new URL.
										SharedPreferences sp = getSharedPreferences(ConstantTable.SPNAME_LOGIN_INFO, Context.MODE_PRIVATE);
										Editor editor = sp.edit();
										editor.putString("img", NetServiceHelper.userImgURL);
										editor.commit();
										MenuLeftFragment leftMenu = (MenuLeftFragment) getSupportFragmentManager().findFragmentById(R.id.id_left_menu);
										leftMenu.updatePersonalImg();
										
										//更新孩子保护者中本人的头像
										updateKeeperImgOfMine();	
									}
									// A null email is stored as empty; remindeUserAddEmail checks
									// its length.
									if (re.containsKey("email")) {
										String email = (String)re.get("email");
										if (email == null) {
											email = "";
										}
										NetServiceHelper.email =  email;
									}
								}
							}
						}
					}
				});
	}
	
	public MenuLeftFragment getLeftFragment() {
		return (MenuLeftFragment) getSupportFragmentManager().findFragmentById(R.id.id_left_menu);
	}
	
	/**
	 * Updates the current user's entries in both keeper lists of every mine and auth kid, so their
	 * avatars use the new image.
	 */
	private void updateKeeperImgOfMine() {
		for (IdaKidInfo kidInfo: mIdaKidInfoListOfMine) {
			if (kidInfo == null) continue;
			
			for (IdaUserInfo u: kidInfo.getAuthKeepers()) {
				if (u == null) continue;
				
				if (u.getId() == NetServiceHelper.userId) {
					u.setImgURL(NetServiceHelper.userImgURL);
				}
			}
			
			for (IdaUserInfo u: kidInfo.getPrimaryKeepers()) {
				if (u == null) continue;
				
				if (u.getId() == NetServiceHelper.userId) {
					u.setImgURL(NetServiceHelper.userImgURL);
				}
			}
		}

		for (IdaKidInfo kidInfo: mIdaKidInfoListOfAuth) {
			if (kidInfo == null) continue;
			
			for (IdaUserInfo u: kidInfo.getAuthKeepers()) {
				if (u == null) continue;
				
				if (u.getId() == NetServiceHelper.userId) {
					u.setImgURL(NetServiceHelper.userImgURL);
				}
			}
			
			for (IdaUserInfo u: kidInfo.getPrimaryKeepers()) {
				if (u == null) continue;
				
				if (u.getId() == NetServiceHelper.userId) {
					u.setImgURL(NetServiceHelper.userImgURL);
				}
			}
		}
	}
	
    public void exitApp() {
    		// The order matters: saving comes before the lists are cleared, or the offline copy
    		// would be written empty.
    		stopAppStatusService();
    		
        // Set early so remindUser and navi2AddKidGuide, including the one reached through the save
        // below, do nothing while exiting.
        mBExitApp = true;
        
        stop_AllThread();
        
        //退出时也把本地数据存储
        saveOfflineMode();
        
        mBleManger.stopBLE();
        
        mBleManger = null;
        mListDataOfMonitoringKids.clear();
        mIdaKidInfoListOfMine.clear();
        mIdaKidInfoListOfAuth.clear();
        
        mDetialViewHolder.clickKid = null;
        // Cleared before finish so late callbacks see that the screen is gone.
        mainActivity = null;
        
        finish(); //返回
        BaseApplication.getInstance().exit();
    }

    /**
     * Stops and clears the same way as exitApp but neither saves the offline copy nor finishes the
     * activity; the caller decides what follows.
     */
    public void cleanAppData() {
        stopAppStatusService();
        
        mBExitApp = true;
        
        stop_AllThread();
        mBleManger.stopBLE();
        
        mBleManger = null;
        mListDataOfMonitoringKids.clear();
        mIdaKidInfoListOfMine.clear();
        mIdaKidInfoListOfAuth.clear();
        
        mDetialViewHolder.clickKid = null;
        
        NetServiceHelper.isJPushIDSend2Server = false;
    }
    
    /**
     * Static, so it can run without this activity. It wipes the login and offline preferences and
     * resets the user fields in NetServiceHelper, with userId set to -1.
     */
    public static void cleanAppProfile(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ConstantTable.SPNAME_LOGIN_INFO, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.clear();
        editor.commit();
        
        sp = context.getSharedPreferences(ConstantTable.OFFLINE_SP, Context.MODE_PRIVATE);
        editor = sp.edit();
        editor.clear();
        editor.commit();
        
        NetServiceHelper.userId = -1;
        NetServiceHelper.userName = "";
        NetServiceHelper.userPwd = "";
        NetServiceHelper.userImgURL = "";
        NetServiceHelper.email = "";
        NetServiceHelper.isJPushIDSend2Server = false;
        BaseApplication.getInstance().mJpushHandler.clearJPusSend2SeverStatus();
    }

	/**
	 * Clears runtime state, then finishes this activity and every other open one. The profile and
	 * offline data on disk stay unless the caller also calls cleanAppProfile, as logoutUser does.
	 */
	public void reLoadApp() {
		cleanAppData();
        
        mainActivity = null;
        
        //退出当前Activity
        finish(); 
        
        //关闭所有Activity
        BaseApplication.getInstance().finishAllActivity();
	}
	
	
	public void exitAppWithDialog() {
		showConfirmEX(getStringFromValues(R.string.exit), new DialogClickHelp() {
			@Override
			public void onClick() {
	        		exitApp();
			}
		});
	}
	
    /**
     * State and profile are wiped before the dialog shows; the user can only acknowledge, and then
     * every activity closes and the login screen opens.
     */
    public void processLogout(Intent intent) {
        cleanAppData();
        cleanAppProfile(this);
        
        showConfirmStyle2(getStringFromValues(R.string.login_already), getStringFromValues(R.string.iknow), new DialogClickHelp() {
            @Override
            public void onClick() {
                mainActivity = null;
                MainActivity.this.finish();

                //关闭所有Activity
                BaseApplication.getInstance().finishAllActivity();
                
                //回到登录页面
                Intent it = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(it);
            }
        });
    }
    
    /**
     * Profile data is wiped after the activities have been asked to close.
     */
    public void logoutUser() {
        reLoadApp();
        cleanAppProfile(this);
    }

    
    public void processSOSFound(Intent intent) {
	    	// The payload is a JSON string in the "extras" extra; an empty string is ignored.
	    	String sosFound = intent.getStringExtra("extras");
	    	
	    	if (sosFound.length() < 1) return;
	    	
	    	JSONObject jsonData = null;
	
		    // A malformed payload only prints the JSON error.
		    try {
		    	jsonData = new JSONObject(sosFound);
		        if (jsonData == null) return;
		        
		        parseSOSFoundObject(jsonData);
		    } catch (JSONException e) {
		    	e.printStackTrace();
		    }
    }
 
    /**
     * Only kid_id decides the outcome. When it is missing it stays -1 and no dialog is shown.
     */
    @SuppressWarnings("unused")
	private void parseSOSFoundObject(JSONObject jsonData) throws JSONException {
	    	if (mListDataOfMonitoringKids == null || mListDataOfMonitoringKids.size() < 1) return;

	    	Iterator<String> it = jsonData.keys();
        int id;
        String key;
        
        int kid_id = -1;
        Map<String, Object> alertMap = new HashMap<String, Object>();
        while(it.hasNext()) {
			key = it.next();
			if (key.equals("id")) {
			    id = jsonData.getInt("id");
			}
			else if (key.equals("found_longitude")){
				double found_longitude = jsonData.getDouble("found_longitude");
			}
			else if (key.equals("found_latitude")){
				double found_latitude = jsonData.getDouble("found_latitude");
			}
			else if (key.equals("found_location")){
				String found_location = jsonData.getString("found_location");
			}
			else if (key.equals("kid_id")){
				kid_id = jsonData.getInt("kid_id");
			}
			else if (key.equals("kid_name")){
				String kid_name = jsonData.getString("kid_name");
			}
			else if (key.equals("source")){
				String source = jsonData.getString("source");
			}
			else if (key.equals("wechat_user")){
				String wechat_user = jsonData.getString("wechat_user");
			}
        }
        
        if (kid_id != -1) {
        	processSOSFoundDialog(kid_id);
        }
    }

    /**
     * Acts on the first monitored kid with this id and only when it has SOS info: it beeps, then
     * offers to open that kid's detail screen.
     */
    private void processSOSFoundDialog(int kidId) {
    	if (kidId == -1) return;
    		
    	for (final IdaKidInfo kid: mListDataOfMonitoringKids) {
    		if (kid.getId() == kidId) {
    			if (kid.getSosInfo() != null) {
        			mBeepManager.playBeepSoundAndVibrate();
	        		showConfirmEX(kid.getName() + getStringFromValues(R.string.sos_found_kid_tip) + ",\n" + getStringFromValues(R.string.go_to_see) + "?", new DialogClickHelp() {
	    				@Override
	    				public void onClick() {
	    					nav2KidDetailViewMain(kid);
	    				}
	    			});
    			}
        		break;
        	}    			
    	}
    }
    
    //--------------------------------------------------------------------------------------------------
    private void showSosFoundNotification(String strTitle, String strMsg) {
		// Reuses notification id 0, so it replaces any danger notification; tapping opens
		// MainActivity.
		mBeepManager.playBeepSoundAndVibrate();
		mNotification.when = System.currentTimeMillis(); 
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.setLatestEventInfo(this, strTitle, strMsg, pendingIntent);
		mNotificationManager.notify(0, mNotification);  
	}
    
    /**
     * Parses an SOS push and saves the offline copy, even when parsing failed.
     */
    public void processSOS(Intent intent) {
    	String sos = intent.getStringExtra("extras");

    	if (sos.length() < 1) return;
    	
    	JSONObject jsonData = null;

	    try {
	    	jsonData = new JSONObject(sos);
	        if (jsonData != null) {
	        	parseSOSObject(jsonData);
	        }
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
	    saveOfflineMode();
    }
    
    @SuppressWarnings("unused")
    private void parseSOSObject(JSONObject jsonData) throws JSONException {
    		// Fields missing from the payload keep their defaults: -1 for the SOS id, 0 for the
    		// coordinates and empty strings for place and URL.
    		if (mListDataOfMonitoringKids == null || mListDataOfMonitoringKids.size() < 1) return;
    		
	    	Iterator<String> it = jsonData.keys();
        int id = -1;
        String key;
        
        double longtitude = 0;
        double latitude = 0;
        String location = "";
        int lost_user_id;
        int kid_id = -1;
        String shareURL = "";
        Map<String, Object> alertMap = new HashMap<String, Object>();
        while(it.hasNext()) {
			key = it.next();
			if (key.equals("id")) {
			    id = jsonData.getInt("id");
			}
			else if (key.equals("lost_longitude")){
				longtitude = jsonData.getDouble("lost_longitude");
			}
			else if (key.equals("lost_latitude")){
				latitude = jsonData.getDouble("lost_latitude");
			}
			else if (key.equals("lost_location")){
				location = jsonData.getString("lost_location");
			}
			else if (key.equals("lost_user_id")){
				lost_user_id = jsonData.getInt("lost_user_id");
			}
			else if (key.equals("kid_id")){
				kid_id = jsonData.getInt("kid_id");
			}
			else if (key.equals("url")){
				shareURL = jsonData.getString("url");
			}
        }
        
        // Without a kid id nothing changes.
        if (-1 == kid_id) return;
        
        for (IdaKidInfo k: mListDataOfMonitoringKids) {
        		if (k.getId() == kid_id) {
        			// The lost time is taken from Tools.getServerNow at arrival, not from the
        			// payload.
        			IdaSOSInfo sosInfo = new IdaSOSInfo("");
        			sosInfo.setShareURL(shareURL);
        			sosInfo.setId(id);
        			sosInfo.setLatin(latitude);
        			sosInfo.setLon(longtitude);
        			sosInfo.setLocationDetail(location);
        			sosInfo.setLostTime(Tools.getServerNow());
        			// setSosInfo also puts the kid in SOS mode.
        			k.setSosInfo(sosInfo);
        			// An SOS kid is always cared for, and any open danger popup for it is closed
        			// through dimessPopupDangerouDialog.
        			k.setCare(true);
        			dimessPopupDangerouDialog(k);
        			break;
        		}
        }
    }

    public void processCancelSOS(Intent intent) {
		// Without monitored kids the push is ignored and nothing is saved.
		if (mListDataOfMonitoringKids == null || mListDataOfMonitoringKids.size() < 1) return;
		
    	String extras = intent.getStringExtra("extras");
    	@SuppressWarnings("rawtypes")
		Map m = JsonHelper.JsonString2Map(extras);
    	if (m == null) return;
    	if (m.containsKey("kid_id") == false) return;
    	// The id is cast to Integer, so the JSON map must hold kid_id as a whole number.
    	int id = (Integer) m.get("kid_id"); //取ID
    	for (IdaKidInfo k: mListDataOfMonitoringKids) {
    		if (k!= null && k.getId() == id) {
    			// The SOS state is dropped and the local scan session cleared. The kid stays
    			// NO_KEEPER until a scan or poll finds it again.
    			k.setMode(IdaKidMode.NO_KEEPER);
    			k.setSosInfo(null);
    			clearLocalKidSession(k);
    			break;
    		}
    	}
		// Refresh and save run even when no kid matched the id.
		notifyDataSetChanged();
		saveOfflineMode();
    }
    
    /**
     * The payload maps kid id to watcher id to that watcher's report of distance, latitude,
     * longitude and location. For each kid the known watchers are rebuilt and, when any remain,
     * the kid's position is set from them.
     */
    public void processUpdateWatchersEvent(Intent intent) {
    		String extras = intent.getStringExtra("extras");
    		if (JPushUtil.isEmpty(extras)) return;
    		
    		JSONObject jsonData = null;
    		int kid;
    		int watcher_id;
    		double lat;
    		double lon;
    		String location;
    		List<IdaWatcherInfo> wlist;
    		JSONObject info;
    		JSONObject value;
    		IdaWatcherInfo watcherInfo;
    		double dis;
    		IdaKidInfo updatedKid;
    		
    		//推送数据：孩子ID -> 观察者ID -> 观察者上报的信息
		try {
			jsonData = new JSONObject(extras);
			
			if (jsonData != null) {
				Iterator<String> it_watcher;
				String key_watcher;
				
				Iterator<String> it = jsonData.keys();
				while(it.hasNext()) {
					// Each kid starts from these fixed position defaults. Each watcher that
					// reports a field overwrites it, so the last one to report wins.
					lat = 22;
					lon = 114;
					location = "";
					String key = it.next();
					kid = Integer.valueOf(key);
					//一个孩子对应一个观察者列表
					wlist = new ArrayList<IdaWatcherInfo>();
					
					value = jsonData.getJSONObject(key);
					if (value != null) {
						it_watcher = value.keys();
						while (it_watcher.hasNext()) {
							// A watcher without a distance keeps 999.
							dis = 999; //默认值
							//拿出观察者ID
							key_watcher = it_watcher.next();
							watcher_id = Integer.valueOf(key_watcher);
							info = value.getJSONObject(key_watcher);
							if (info != null) {
								if (info.has("distance")) {
									dis = NetServiceHelper.getDouble(info.get("distance"));
								}
								if (info.has("latitude")) {
									lat = NetServiceHelper.getDouble(info.get("latitude"));
								}
								if (info.has("longitude")) {
									lon = NetServiceHelper.getDouble(info.get("longitude"));
								}
								if (info.has("location")) {
									location = NetServiceHelper.getString(info.get("location"));
								}

								// Watcher ids that belong to no keeper of the kid are dropped.
								watcherInfo = getWatcherInfoByID(kid, watcher_id, dis);
								if (watcherInfo != null) {
									wlist.add(watcherInfo);
								}
							}
						}
					}
					updatedKid = updateKidWatcherByPush(kid, wlist);
					// The position is set only when at least one known watcher remained and the
					// kid is cared for.
					if (wlist.size() > 0 && updatedKid != null) {
						//更新孩子的位置
						updatedKid.setLongitude(lon);
						updatedKid.setLatitude(lat);
						updatedKid.setLocationDetail(location);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		finally{
			// Runs in finally, so the UI refreshes even after a JSON error.
			notifyDataSetChanged();
		}
    }
    
    /**
     * Works only on a cared kid with this id; otherwise it returns null. A non-empty list replaces
     * the watchers, and a NO_KEEPER kid becomes REMOTE and takes the first watcher's distance. An
     * empty list clears the watchers only when the kid is farther than 989.0.
     */
    private IdaKidInfo updateKidWatcherByPush(int kid, List<IdaWatcherInfo> wlist) {
    		if (wlist == null) return null;

    		for (IdaKidInfo info : mListDataOfMonitoringKids) {
			if (info == null) continue;
			
			if (info.getId() == kid) {
				if (info.isCare()) {
					//如果无人关注状态，则后台可以远程跟踪
					if (info.getMode() == IdaKidMode.NO_KEEPER && wlist.size() > 0) {
						info.setMode(IdaKidMode.REMOTE);
					}
					
					if (wlist.size() > 0) {
						// Any open danger popup for the kid is closed before the watchers are
						// replaced.
						dimessPopupDangerouDialog(info);
						
			    			info.removeWatchers();
			    			info.addWatcherList(wlist);
			    			if (info.getMode() == IdaKidMode.REMOTE) {
			    				info.setNearestDistance(wlist.get(0).getDistance());
			    			}
			    			return info;
					}
					else {
						if (info.getNearestDistance() > 989.0) {
							info.removeWatchers();
						}
					}
					return info;
				}
				// Found but not cared for.
				return null;
			}
		}
		return null;
    }
    
    /**
     * Builds a watcher from the kid's keeper record with the pushed distance, checking primary
     * keepers before auth keepers. It returns null when the id is not a keeper or the kid is not
     * monitored.
     */
    private IdaWatcherInfo getWatcherInfoByID(int kidId, int wid, double dis) {
		for (IdaKidInfo kid: mListDataOfMonitoringKids) {
			if (kid == null) continue;
			
			if (kid.getId() == kidId) {
				//先在主要保护人中查找
				for (IdaUserInfo usr: kid.getPrimaryKeepers()) {
					if (usr.getId() == wid) {
						IdaWatcherInfo info = new IdaWatcherInfo(usr.getName(), usr.getId());
						info.setImgURL(usr.getImgURL());
						info.setDistance(dis);
						info.setRelation(usr.getRelation());
						return info;
					}
				}
				
				//再在权限保护人中查找
				for (IdaUserInfo usr: kid.getAuthKeepers()) {
					if (usr.getId() == wid) {
						IdaWatcherInfo info = new IdaWatcherInfo(usr.getName(), usr.getId());
						info.setImgURL(usr.getImgURL());
						info.setDistance(dis);
						info.setRelation(usr.getRelation());
						return info;
					}
				}
			}
		}		
		
		return null;
    }
    
    ///////////////////////////////////////////////////////
    //Function Start UIHandler
    ///////////////////////////////////////////////////////
    private class UIHandler extends Handler {

    	    /**
    	     * The message contents are not read. Theme 0 refreshes the list adapter and theme 1
    	     * refreshes the circle detail view, which is throttled to once every 1.5 s.
    	     */
    	    @Override
    	    public void handleMessage(Message msg) {
    	        super.handleMessage(msg);
    	        
    			//根据内部变量，选择刷新模式
    			if (mThemeMode == 0) {
						//Listview
    				mListViewOfMineAdapter.notifyDataSetChanged();
    			}
    			else if (mThemeMode == 1) {
						//DetailView
    				notifyDataChange4DetailView();
    			}
    	    }
    }
    
    ///////////////////////////////////////////////////////
    //defining Class
    ///////////////////////////////////////////////////////
    public class reportKidLocalData2ServerRegularlyThread implements Runnable {
    	/**
    	 * Sleeps REPORT_LOCALKID_STATUS between checks and, unlike the other loops, has no
    	 * separate elapsed-time test: any tick that finds the last report finished starts a new
    	 * one.
    	 */
    	private boolean bRunning = true;
    	
    	public void stop() {
    		this.bRunning = false;
    	}
    	
		@Override
		public void run() {
			while (bRunning) {
				try {
					Thread.sleep(ConstantTable.REPORT_LOCALKID_STATUS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// The flag is set to false before posting, so the next tick skips until the
				// report's callback sets it true again.
				if (isreportKidLocalData2ServerFinish == true) {
					isreportKidLocalData2ServerFinish = false;
					
					Message message = new Message();
					message.what = 1;
					reportKidLocalData2ServerRegularlyhandler.sendMessage(message);
				}
			}
		}
    }
    
    //---------------------------------------------------
    public class UpdateKidStatusByRemoteThread implements Runnable {
    	/**
    	 * Checks every 1500 ms and posts when the previous remote round is done and more than
    	 * UPDATE_KIDSTATUS_IN_REMOTE_MODE has passed since the last post.
    	 */
    	private boolean bRunning = true;
    	
    	public void stop() {
    		this.bRunning = false;
    	}
    	
		@Override
		public void run() {
			while(bRunning) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (MainActivity.gsBFinishUpdateKidStatusByRemote == true) {
					//定时从服务器中取孩子的远程状态
					Date now = new Date();
					if (now.getTime() - mLastUpdateKidRemoteStatusDate.getTime() > ConstantTable.UPDATE_KIDSTATUS_IN_REMOTE_MODE) {
						mLastUpdateKidRemoteStatusDate = now;
						
						MainActivity.gsBFinishUpdateKidStatusByRemote = false;
						
						Message message = new Message(); 
						message.what = 1;
						UpdateKidStatusByRemoteHandler.sendMessage(message); 
					}
				}
			}
		}
    }
    
    //---------------------------------------------------
    public class UpdateNoWatcherKidStatusThread implements Runnable {
    	/**
    	 * The sleep and the elapsed test both use UPDATE_NOWATCHER_KID_STATUS_TIME. A wake-up
    	 * exactly one interval after the last stamp fails the strict > test, and that round waits
    	 * for the next tick.
    	 */
    	private boolean bRunning = true;
    	
    	public void stop() {
    		this.bRunning = false;
    	}
    	
		@Override
		public void run() {
			while(bRunning) {
				try {
					Thread.sleep(ConstantTable.UPDATE_NOWATCHER_KID_STATUS_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (MainActivity.gsBFinishUpdateNoWatcherKidStatus == true) {
					Date now = new Date();
					if (now.getTime() - mLastUpdateNoWatcherKidStatusDate.getTime() > ConstantTable.UPDATE_NOWATCHER_KID_STATUS_TIME) {
						mLastUpdateNoWatcherKidStatusDate = now;
						MainActivity.gsBFinishUpdateNoWatcherKidStatus = false;
						
						Message message = new Message(); 
						message.what = 1;
						UpdateNoWatcherKidStatusHandler.sendMessage(message); 
					}
				}
			}
		}
    }
    
    //---------------------------------------------------
    public class UpdateICareKidWatchersThread implements Runnable {
    	/**
    	 * Uses the same interval constant as the no-watcher loop for both the sleep and the
    	 * elapsed test.
    	 */
    	private boolean bRunning = true;
    	
    	public void stop() {
    		this.bRunning = false;
    	}
    	
		@Override
		public void run() {
			while(bRunning) {
				try {
					Thread.sleep(ConstantTable.UPDATE_NOWATCHER_KID_STATUS_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (MainActivity.gsBFinishUpdateICareKidWatchers == true) {
					//定时更新关注孩子的观察者
					Date now = new Date();
					if (now.getTime() - mLastUpdateICareKidWatchersDate.getTime() > ConstantTable.UPDATE_NOWATCHER_KID_STATUS_TIME) {
						mLastUpdateICareKidWatchersDate= now;
						MainActivity.gsBFinishUpdateICareKidWatchers = false;
						
						Message message = new Message(); 
						message.what = 1;
						UpdateICareKidWatchersHandler.sendMessage(message); 
					}
				}
			}
		}
    }
	
    ///////////////////////////////////////////////////////
    //ListUI Class
    ///////////////////////////////////////////////////////
	class ListItemClickHelpImp implements ListItemClickHelp {
		/**
		 * Positions outside the monitoring list are ignored. The switch widget flips care for that
		 * row's kid; the item itself opens that kid's detail screen.
		 */
		@Override
		public void onClick4List(View item, View widget, int position, int which) {
			if (position < 0 || position >= mListDataOfMonitoringKids.size()) return;
			
			if (ConstantTable.EVENT_SWITCH == which) {
				toggleKidStatus(mListDataOfMonitoringKids.get(position), ((mListDataOfMonitoringKids.get(position).isCare())? false: true));
				notifyDataSetChanged();
			}
			else if (ConstantTable.EVENT_ITEM_DETAIL == which) {
				nav2KidDetailViewMain(mListDataOfMonitoringKids.get(position));
			}
		}		
	}
	
	class BLEScanResultCallbackImp implements BLEScanResultCallback {
		
		/**
		 * Each beacon is matched against mine first and then auth. Auth matches may add the kid to
		 * the monitoring list.
		 */
		@Override
		public void onBLeScan(IBeacon beacon) {
			updateKidStatusByBLEScanningResult(mIdaKidInfoListOfMine, beacon.getMac(), beacon.getAccuracy(), beacon.getZendaraInfo().power, false);
			updateKidStatusByBLEScanningResult(mIdaKidInfoListOfAuth, beacon.getMac(), beacon.getAccuracy(), beacon.getZendaraInfo().power, true);
		}
	}

	class BLEScanStopCallbackImp implements BLEScanStopCallback {
		@Override
		public void onBLeScanStop() {
		}
	}
	
	/**
	 * Shows the action name as a tip for ACL connect, ACL disconnect and adapter state broadcasts.
	 */
	public class BLEConnectionReceiverImp extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED == action){//已连接  
            	showTip(action);
            }
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED == action){//未连接  
            	showTip(action);
            }
            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
            	showTip(action);
            }
		}
		
	}

	
////////////////////////////////////////////////////////////////////
// Add Rule
////////////////////////////////////////////////////////////////////  
  Handler addEmailhandler = new Handler();
    /**
     * Posted 5 s after each server merge by remindeUserAddEmailMain.
     */
    Runnable addEmailRunnable = new Runnable() {
        @Override
        public void run() {
            remindeUserAddEmail();
        }
    };
    
    /**
     * Runs 5 s after the merge. It reminds the user only when no email longer than 3 characters is
     * set, the user has at least one kid, and none of those kids has a keeper other than the user.
     */
    private void remindeUserAddEmail() {
		if (mainActivity == null) return;
		
		//已设置邮箱，则不提醒
        if (NetServiceHelper.email.length() > 3) return;
		 
        if (this.mIdaKidInfoListOfMine.size() < 1) return;
        
        //只要有一个孩子有用户以外的保护者，则不提醒添加邮箱
        for (IdaKidInfo kid: mIdaKidInfoListOfMine) {
        	if (kid == null) continue;
	        	
	        	// The keepers are copied into a new list so addAll does not change the kid's own
	        	// primary keeper list.
	        	List<IdaUserInfo> keepers = new ArrayList<IdaUserInfo>(kid.getPrimaryKeepers());
	        	keepers.addAll(kid.getAuthKeepers());
	        	for (IdaUserInfo usr: keepers) {
	        		// A single keeper who is not the current user is enough to skip the reminder.
	        		if (usr.getId() != NetServiceHelper.userId.intValue()) return;
	        	}
        }
        
        Intent it = new Intent(MainActivity.this, PopupRemindSetting.class);
        startActivity(it);
    }
    
    private void remindeUserAddEmailMain() {
    	// Every merge posts another check, so several merges in a row run several checks.
    	addEmailhandler.postDelayed(addEmailRunnable, 5000);
    }
    
    public void processAlertEvent(Intent intent) {
    	String extras = intent.getStringExtra("extras");
    	// An empty payload is ignored.
    	if (JPushUtil.isEmpty(extras)) return;
    	
    	remindUserByJPush(extras);
    }
    
    /**
     * Parses an alert push into date, alerting keeper and kid. It raises the danger popup for the
     * first matching cared, non-SOS kid that this phone does not see locally.
     */
    private void remindUserByJPush(String message) {
    	Map ret = null;
    	
    	try {
    		JSONObject jsonData = new JSONObject(message);
    		if (jsonData != null) {
    			ret = parseAlertEventObject(jsonData);
    		}
    	} catch (JSONException e) {
    		e.printStackTrace();
    		ret = null;
    	}
    	
    	if (ret == null) return;
    	
    	Date date = (Date) ret.get("date");
    	int alertId = (Integer) ret.get("alertby");
    	int kid = (Integer) ret.get("kid");
    	for (IdaKidInfo k: mListDataOfMonitoringKids) {
    		if (k.getId() == kid && k.isCare() && k.getMode() != IdaKidMode.SOS) {
    			// A kid found locally and nearer than 989.0 only has its popup closed, and the
    			// search goes on instead of raising an alarm.
    			if (k.isFound() && k.getNearestDistance() < 989.0) {
    				Log.e("Alert", "如果本地找到了,则把本地弹出的窗口关闭");
    				Log.e("Alert", "KidMode:" + k.getMode());
    				dimessPopupDangerouDialog(k);
    				continue;
    			}
    			remindUser(k, date, alertId);
    			return;
    		}
    	}
    }
    
    /**
     * Only the first id of the "kids" array is kept; the timestamp is turned into a Date by
     * NetServiceHelper.getDate.
     */
    private HashMap parseAlertEventObject(JSONObject jsonData) throws JSONException {
    	Iterator<String> it = jsonData.keys();
    	HashMap<String, Object> map = new HashMap<String, Object>();
    	String key;
    	while (it.hasNext()) {
    		key = it.next();
    		if (key.equals("timestamp")) {
    			map.put("date", NetServiceHelper.getDate(jsonData.getString("timestamp")));
    		}
    		else if (key.equals("kids")) {
    			JSONArray kids = jsonData.getJSONArray("kids");
    			if (kids.length() > 0) {
    				map.put("kid", (Integer) kids.get(0));
    			}
    		}
    		else if (key.equals("alertby")) {
    			map.put("alertby", jsonData.getInt("alertby"));
    		}
    	}
    	return map;
    }
    
    private void dimessPopupDangerouDialog(IdaKidInfo kid) {
    	// The popup is closed only while the kid is not ready to SOS; otherwise it stays open.
    	if (kid.isReady2SOS() == false) {
    		dimessPopuDangeroudDialogMain(kid.getName());
    	}
    }
    
    private void dimessPopuDangeroudDialogMain(String name) {
    	localSession session = localSession.getSession();
    	// An open popup registers itself in localSession under the kid's name. Clearing that entry
    	// before finishing lets popupDangerousDialog open a new one later.
    	PopupDangerousDialog pop = (PopupDangerousDialog) session.get(name);
    	if (pop != null) {
    		pop.clearKidNameSession();
    		pop.finish();
    	}
    }
	
	/**
	 * Registers a new BLEConnectionReceiverImp for ACTION_CONNECTION_STATE_CHANGED.
	 */
	private void initBLESattusReceiver() {
		BLEConnectionReceiverImp bleconnectionReceiverImp = new BLEConnectionReceiverImp();
	       IntentFilter filter = new IntentFilter();  
	       filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);  
	       registerReceiver(bleconnectionReceiverImp, filter);
	}
	
    private Handler updateAppHandler = new Handler();
    /**
     * The version request starts from a NetHelpHandler job; the result is handled in the HTTP
     * callback.
     */
    private Runnable updateAppRunable = new Runnable() {
    		@Override
    		public void run() {
    			NetHelpHandler.getHandler().start(new NetHelpInterface() {
    					@Override
    					public NetHelpMessage doHndler() {
    						NetServiceHelper.getAppVersion(MainActivity.this, new asyHttpResponseCallback() {
	    						@Override
	    						public void callBack(int nType, Object obj) {
	    							// This request's callback acts on nType 0.
	    							if (nType == 0) {
		    							@SuppressWarnings("unchecked")
										HashMap<String, Object> map = (HashMap<String, Object>)obj;
		    							if (map.containsKey("android") == false) return;
		    							
		    							String version = (String) map.get("android");
		    							
		    							final String appVer = Tools.getVersion(MainActivity.this);
		    							// Any difference between the server's "android" version
		    							// string and the installed one prompts, whether the server
		    							// version is newer or older. A true "update" flag asks for
		    							// the forced prompt.
		    							if (version.equals(appVer) == false) {
		    							    boolean bUpdate = false;
		    							    if(map.containsKey("update")){
		    							        bUpdate = (Boolean) map.get("update");
		    							    }
		    								appUpdateConfirm(bUpdate);
		    							}
	    							}
	    						}
    						});
		        			return null;
    					}
    					@Override
    					public void callBack(NetHelpMessage message) {
    					}
        			});
    		}
    };
    
    /**
     * Zero delay: the check starts on a later turn of the main looper.
     */
    private void runUpdateHandler() {
    		updateAppHandler.postDelayed(updateAppRunable, 0);
    }
    
    /**
     * A forced update shows a dialog with only an update-now button; otherwise the dialog also
     * offers a later option. Confirming either opens the download link and exits the app.
     */
    private void appUpdateConfirm(boolean bUpdate) {
       if(bUpdate){
          showConfirmStyle2(getStringFromValues(R.string.app_update_tip),getStringFromValues(R.string.app_update_now), new DialogClickHelp() {
              @Override
              public void onClick() {
                  upgradeApp();
                  exitApp();
              }
          });
       }
       else{
    		    showConfirmEX(getStringFromValues(R.string.app_update_tip), getStringFromValues(R.string.app_update_later),getStringFromValues(R.string.app_update_now), new DialogClickHelp() {
    		        
    				@Override
    				public void onClick() {
    					upgradeApp();
    					exitApp();
    		    	}
    		});
    	}
    }
    
    private void upgradeApp() {
        // ACTION_VIEW hands the download URL to whichever app on the device handles it.
        Uri uri = Uri.parse(NetServiceHelper.APK_DOWNLOAD_URL);  
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
        startActivity(intent);
    }

    /**
     * Holds the circle theme's widgets, its three border colours, the two shake animations and the
     * selected kid.
     */
    class DetialViewHolder {
        public TextView name;
        public TextView msg;
        
        public TextView sos_status;
        
        /**
         * The menu's view-to-kid map decides which tapped item becomes clickKid.
         */
        public CircleMenuLayout circleMenuLayout;
        public int normalColor;
        public int warningColor;
        public int sosColor;
        
    	public SlideSwitch switchView;
    	
        /**
         * Three avatar slots with their ImageLoader targets; updateDetailView loads the third and
         * later watchers all into slot three.
         */
        public RoundedImageView keeper1;
        public RoundedViewAware keeper1Aware;
        public RoundedImageView keeper2;
        public RoundedViewAware keeper2Aware;
        public RoundedImageView keeper3;
        public RoundedViewAware keeper3Aware;

        public RoundedImageView kidHeader;
        public RoundedViewAware kidHeaderAware;
        
        public Animation warningAnimation = null;
        public Animation sosAnimation = null;
        
        /**
         * The kid shown in the detail view. Menu taps, the first-time build and removeKid set it;
         * it is null before any kid is shown and after the last kid is removed.
         */
        public IdaKidInfo clickKid = null;
    }
}
