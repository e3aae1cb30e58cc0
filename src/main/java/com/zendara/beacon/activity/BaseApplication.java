/*
 * Process-wide application object that, on creation, stores a static instance and sets up crash
 * handling, the push handler, the image loader, a network-change receiver, saved tuning values,
 * language, the map SDK in Baidu mode, location monitoring and fonts. Activities added through
 * addActivity are tracked so exit and finishAllActivity can finish them. Tuning values live in
 * ConstantTable static fields; loadAppDefaultConfig fills them from a private preferences file and
 * saveAppDefaultConfig rewrites that file from them. A second preferences file holds the chosen
 * country code and name, with a default picked by user area.
 */
package com.zendara.beacon.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;
import com.zendara.beacon.MapController.IdaLBS.IdaLocationUtil;
import com.zendara.beacon.MapController.IdaMapTools;
import com.zendara.beacon.R;
import com.zendara.beacon.jpush.JPushHandler;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.StatusCode;
import com.zendara.beacon.util.framework.SettingService;
import com.zendara.beacon.util.nethelper.network.NetConnectionReceiver;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;
import com.zendara.beacon.util.nethelper.network.NetworkState;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.sloop.utils.fonts.FontsManager;

import java.util.ArrayList;
import java.util.List;

public class BaseApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static BaseApplication instance;
    public JPushHandler mJpushHandler = null;
    /**
     * Grows through addActivity and shrinks only in finishActivity; exit and finishAllActivity
     * finish entries without removing them.
     */
    private List<Activity> activities = new ArrayList<>();
    private NetConnectionReceiver netConnectionReceiver;

    public static BaseApplication getInstance(){
        return instance;
    }

    public void addActivity(Activity activity){
        activities.add(activity);
    }

    /**
     * A null activity is ignored; otherwise it is removed from the list and then finished.
     */
    public void finishActivity(Activity activity){
        if(null != activity){
            activities.remove(activity);
            activity.finish();
        }
    }

    public Typeface getFont(){
        return FontsManager.defaultTypeface;
    }

    public void updateFonts(Activity activity){
        FontsManager.changeFonts(activity);
    }

    public void updateFonts(View v){
        FontsManager.changeFonts(v);
    }

    /**
     * Cleans up first, finishes each tracked non-null activity, then System.exit(0) ends the
     * process.
     */
    public void exit(){
        cleanAppENV();
        for(Activity activity : activities){
            if(null != activity){
                activity.finish();
            }
        }
        System.exit(0);
    }

    public void finishAllActivity(){
        for(Activity activity : activities){
            if(null != activity){
                activity.finish();
            }
        }
    }

    public JPushHandler getJpushHandler(){ return mJpushHandler;    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        addCrashHandler();

        // Created before the network callback and getJPushRegID below, both of which use it.
        mJpushHandler = new JPushHandler(getBaseContext());

        //初始化UIL图片加载类
        initImageLoader(getApplicationContext());

        //初始化网络状态监听服务
        if(NetworkState.isNetworkAvailable(this) && NetworkState.isWifiActive(this)){
            // WIFI only when a network is available and Wi-Fi is active; every other case,
            // including no network at all, starts as MOBILE.
            NetConnectionReceiver.setStatus(StatusCode.WIFI);
        }
        else{
            NetConnectionReceiver.setStatus(StatusCode.MOBILE);
        }
        netConnectionReceiver = new NetConnectionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Listens for connectivity changes until cleanAppENV unregisters the receiver.
        registerReceiver(netConnectionReceiver, filter);

        netConnectionReceiver.setNetChangeCallback(new NetConnectionReceiver.NetChangeCallback() {
            @Override
            public void onChange(boolean bIsConncted,int netType) {
                // Only a reconnect triggers intJPush; a lost connection is ignored here.
                if(bIsConncted)
                {   //网络恢复后连接Jpush服务
                    mJpushHandler.intJPush();
                }
            }
        });

        //注册JPUSH
        mJpushHandler.getJPushRegID();
        // Fills ConstantTable from saved preferences before the later setup steps in onCreate run.
        loadAppDefaultConfig();
        // 自动加载语言
        SettingService.getSettings().autoSetLanguage(getBaseContext());
        //初始化百度地图ＳＤＫ
        if(IdaMapTools.getInstance().getMapType(this)== IdaLocationUtil.MAPMODE.Baidu) {
            // The map SDK is initialised only when the saved map type is Baidu, the same check the
            // map activities use to pick their layout.
            SDKInitializer.initialize(this);
        }

        // Location monitoring starts here and is stopped in cleanAppENV.
        IdaLocationUtil.getInstance(getApplicationContext()).startMonitor();

        //初始化字体
        FontsManager.initFormAssets(this, "fonts/ltjh.TTF");

    }

    private void addCrashHandler(){
        CrashHandler.getInstance().init(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        cleanAppENV();
    }

    /**
     * Called from both exit and onTerminate; the receiver field is nulled after unregistering, so
     * a second call skips unregisterReceiver.
     */
    private void cleanAppENV(){
        IdaLocationUtil.getInstance(this).stopMonitor();
        Log.d("Tag", "App关闭");
        super.onTerminate();

        if (netConnectionReceiver != null) {
            unregisterReceiver(netConnectionReceiver);
            netConnectionReceiver = null;
        }
    }

    /**
     * Static so it can be called with any context; it initialises the shared ImageLoader singleton
     * that BDPropertyActivity reads the disk cache from.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // NORM_PRIORITY - 2 is 5 - 2 = 3, below normal, so image loading yields to other work.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 50 * 1024 * 1024 is 52428800 bytes of disk cache.
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        // LIFO runs the most recently queued image requests first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Each key falls back to the default shown when absent, for example 30 * 1000 = 30000 and 5 *
     * 60 = 300.
     */
    private void loadAppDefaultConfig()
    {
        SharedPreferences sp = this.getSharedPreferences(ConstantTable.APP_CONFIG_SP, Context.MODE_PRIVATE);
        ConstantTable.UPDATE_NOWATCHER_KID_STATUS_TIME = sp.getInt("UPDATE_NOWATCHER_KID_STATUS_TIME",30 * 1000);
        ConstantTable.UPDATE_KIDSTATUS_IN_REMOTE_MODE = sp.getInt("UPDATE_KIDSTATUS_IN_REMOTE_MODE",15 * 1000);
        ConstantTable.REPORT_LOCALKID_STATUS =sp.getInt("REPORT_LOCALKID_STATUS",15 * 1000);
        ConstantTable.REFRESH_LOCALKID_DISTANCE = sp.getInt("REFRESH_LOCALKID_DISTANCE",5 * 1000);
        ConstantTable.RSSI_MAX_AVG_TIME = sp.getInt("RSSI_MAX_AVG_TIME",30 * 1000);
        ConstantTable.RSSI_MAX_AVG_TIME_BASELINE = sp.getInt("RSSI_MAX_AVG_TIME_BASELINE",30 * 1000);
        ConstantTable.RSSI_THRESHOLD = sp.getInt("RSSI_THRESHOLD",-41) ;
        ConstantTable.RSSI_THRESHOLD_L2 = sp.getInt("RSSI_THRESHOLD_L2",-51) ;
        ConstantTable.RSSI_THRESHOLD_L3 = sp.getInt("RSSI_THRESHOLD_L3",-61) ;
        ConstantTable.WARNING_TOO_FAR_INCREMENT = sp.getInt("WARNING_TOO_FAR_INCREMENT",10);
        // Stored as an int and widened to double, so only whole values survive a save and load.
        ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_BASELINE = Double.valueOf(sp.getInt("WARNING_DISTANCE_DEFAULT_VALUE_BASELINE",15));
        ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_FOR_COMPARE = Double.valueOf(sp.getInt("WARNING_DISTANCE_DEFAULT_VALUE_FOR_COMPARE",15));
        ConstantTable.GPS_UPDATE_TIME = sp.getInt("GPS_UPDATE_TIME",5 * 60);
        ConstantTable.WARNING_SOUND =  sp.getBoolean("WARNING_SOUND",false);
        ConstantTable.LOCATION_MODE_BY_USER =  sp.getBoolean("LOCATION_MODE_BY_USER",false);

    }

    public void saveAppDefaultConfig()
    {
        SharedPreferences sp = this.getSharedPreferences(ConstantTable.APP_CONFIG_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Wipes the whole file first, so any key not put again below is removed.
        editor.clear().commit();

        editor.putInt("UPDATE_NOWATCHER_KID_STATUS_TIME", ConstantTable.UPDATE_NOWATCHER_KID_STATUS_TIME  );
        editor.putInt("UPDATE_KIDSTATUS_IN_REMOTE_MODE", ConstantTable.UPDATE_KIDSTATUS_IN_REMOTE_MODE );
        editor.putInt("REPORT_LOCALKID_STATUS", ConstantTable.REPORT_LOCALKID_STATUS );
        editor.putInt("REFRESH_LOCALKID_DISTANCE", ConstantTable.REFRESH_LOCALKID_DISTANCE  );
        editor.putInt("RSSI_MAX_AVG_TIME", ConstantTable.RSSI_MAX_AVG_TIME  );
        editor.putInt("RSSI_MAX_AVG_TIME_BASELINE" , ConstantTable.RSSI_MAX_AVG_TIME_BASELINE );
        editor.putInt("RSSI_THRESHOLD" , ConstantTable.RSSI_THRESHOLD );
        editor.putInt("RSSI_THRESHOLD_L2" , ConstantTable.RSSI_THRESHOLD_L2  );
        editor.putInt("RSSI_THRESHOLD_L3" , ConstantTable.RSSI_THRESHOLD_L3  );
        editor.putInt("WARNING_TOO_FAR_INCREMENT" , ConstantTable.WARNING_TOO_FAR_INCREMENT  );
        // intValue truncates, so 15.7 is saved as 15.
        editor.putInt("WARNING_DISTANCE_DEFAULT_VALUE_BASELINE" , (Double.valueOf(ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_BASELINE)).intValue()   );
        editor.putInt("WARNING_DISTANCE_DEFAULT_VALUE_FOR_COMPARE", (Double.valueOf(ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_FOR_COMPARE)).intValue()   );
        editor.putInt("GPS_UPDATE_TIME" , ConstantTable.GPS_UPDATE_TIME );
        editor.putBoolean("WARNING_SOUND" , ConstantTable.WARNING_SOUND);
        editor.putBoolean("LOCATION_MODE_BY_USER" , ConstantTable.LOCATION_MODE_BY_USER);

        editor.commit();

    }

    /**
     * Fills the two builders as out-parameters, clearing them first so earlier contents never leak
     * into the result.
     */
    public void getDefaultCountryCode(StringBuilder strCode,StringBuilder strName)
    {
        strCode.delete(0,strCode.length());
        strName.delete(0,strName.length());

        loadCountryCodeConfig(strCode, strName);
        // An empty or one-character saved code counts as unset; area 2 then gives "+1" with the
        // abroad name, any other area "+86" with the default name.
        if(strCode.length() <= 1)
        {
            strCode.delete(0, strCode.length());
            strName.delete(0, strName.length());
            if(NetServiceHelper.getUserCountryArea() == 2)
            {
                strName.append(getResources().getString(R.string.default_country_abroad) );
                strCode.append("+1");
            }
            else
            {
                strName.append(getResources().getString(R.string.default_country));
                strCode.append("+86");
            }
        }
    }

    public void saveCountryCodeConfig(String strCode,String strName)
    {
        SharedPreferences sp = this.getSharedPreferences("CountryCodeConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Clears the file before writing so only these two keys remain.
        editor.clear().commit();
        editor.putString("code",strCode);
        editor.putString("name",strName);
        editor.commit();
    }

    private void loadCountryCodeConfig(StringBuilder strCode,StringBuilder strName)
    {
        SharedPreferences sp = this.getSharedPreferences("CountryCodeConfig", Context.MODE_PRIVATE);
        // Appends rather than replaces, relying on the caller having emptied the builders; the
        // default for both is an empty string.
        strCode.append( sp.getString("code","") );
        strName.append( sp.getString("name","") );
    }
}
