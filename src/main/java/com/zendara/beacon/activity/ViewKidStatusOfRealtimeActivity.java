/*
 * Shows one kid's live status: a map marker with the kid's avatar, a list of the people watching
 * the kid, and up to three device badges. The kid is handed over through the local session and
 * removed from it on arrival. While the screen is resumed, a Handler polls the server for the
 * kid's watchers every ten seconds. Each result is merged with the kid's keeper lists, and the
 * current user can be added locally. The share button combines a map snapshot with a window
 * screenshot and passes the saved image to WechatTools. The radar button puts the kid back in the
 * session and moves to RadarActivity.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zendara.beacon.MapController.IdaLBS.IdaLocationInterface;
import com.zendara.beacon.MapController.IdaLBS.IdaLocationUtil;
import com.zendara.beacon.MapController.IdaMap.IdaMapFactory;
import com.zendara.beacon.MapController.IdaMap.IdaMapView;
import com.zendara.beacon.MapController.IdaMapTools;
import com.zendara.beacon.R;
import com.zendara.beacon.ShareUtil.wxapi.WechatTools;
import com.zendara.beacon.adapter.ViewKidRealStatusWatchersListAdpter;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaKidMode;
import com.zendara.beacon.domain.IdaUserInfo;
import com.zendara.beacon.domain.IdaWatcherInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.ScreenShot;
import com.zendara.beacon.util.Tools;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.NetHelpHandler;
import com.zendara.beacon.util.nethelper.NetHelpInterface;
import com.zendara.beacon.util.nethelper.NetHelpMessage;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The radar view is the only one that registers this activity as its click listener. It is tagged
 * with the same EVENT_RADAR string that viewClick tests.
 */
public class ViewKidStatusOfRealtimeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the session in initData. When it is null the screen finishes and onCreate stops
     * before any view or map is built.
     */
    private IdaKidInfo mKidInfo;
    private TextView mTextView4Title;
    private LinearLayout mLinearLayoutBack;
    private IdaMapView mIdaMap = null;

    private ListView mWatcherList;
    private List<IdaWatcherInfo> mWatcherListData;
    /**
     * Wraps the same list instance as mWatcherListData, so changes to that list show only after
     * notifyDataSetChanged.
     */
    private ViewKidRealStatusWatchersListAdpter viewKidRealStatusWatchersListAdapter;

    /**
     * The badge rows and the name views are parallel arrays of three, filled together by
     * updateDevIcon.
     */
    private LinearLayout[] mLinearLayout4Dev;
    private TextView[] mTextView4Dev;

    /**
     * The marker bitmap, built once in loadBDMap and passed to the map on every updateMap call.
     */
    private Bitmap bitmap4BD;

    /**
     * True only when no watcher request is pending. onResume and each server callback set it; the
     * start of a request and stopUpdateKidInfo clear it. This keeps a slow response from stacking
     * up requests.
     */
    private boolean  mBUpdateKidWatchersFinish = false;
    private  Handler handler = new Handler();
    /**
     * The runnable reschedules itself on every run and is stopped only by removeCallbacks in
     * stopUpdateKidInfo.
     */
    private Runnable mUpdateKidWatcherInfo = new Runnable(){

        @Override
        public void run() {
            Log.e("PopupKidDetailActivity", "continue to update, why?");
            // Rescheduling comes before the check, so a tick that finds a request still pending
            // just waits another ten seconds.
            handler.postDelayed( this,10*1000);
            if(mBUpdateKidWatchersFinish)
                updateKidWatchers();
        }

    };

    /**
     * Makes one server fetch. On success the shown list is replaced; on failure the old list is
     * kept, but the current user may still be appended. Both paths re-place the marker and refresh
     * the adapter.
     */
    private void updateKidWatchers()
    {
        mBUpdateKidWatchersFinish = false;

        if(mKidInfo != null) {
            NetServiceHelper.getKidWatchers(this, new NetServiceHelper.asyHttpResponseCallback() {
                @Override
                public void callBack(int nType, Object obj) {
                    // Cleared before any processing, so the next tick may poll again whatever the
                    // result type.
                    mBUpdateKidWatchersFinish = true;

                    // Only type 1 replaces the list contents.
                    if (nType == 1) {
                        mWatcherListData.clear();
                        // The response maps kid id strings to watcher lists; a kid with id 42 is
                        // looked up under "42".
                        HashMap<String, List<IdaWatcherInfo>> kidWatcherMap = (HashMap) obj;
                        List<IdaWatcherInfo> watchers = kidWatcherMap.get(String.valueOf(mKidInfo.getId()));
                        // No list for this kid: an empty one, so that the current user that
                        // recheckLocalStatus may add is shown.
                        if (watchers == null)
                            watchers = new ArrayList<>();
                        // This runs before updateWatcherRelation, so an entry it adds also goes
                        // through that merge. There the keeper's image replaces userImgURL.
                        recheckLocalStatus(watchers);

                        if (watchers != null) {
                            updateWatcherRelation(mKidInfo, watchers);
                            mWatcherListData.addAll(watchers);
                        }

                        updateDevIcon();
                    } else {
                        recheckLocalStatus(mWatcherListData);
                    }
                    // With false, the map is moved without the first-time flag that onReady
                    // passes.
                    updateMap(getKidLatlng(), false);
                    viewKidRealStatusWatchersListAdapter.notifyDataSetChanged();
                }
            }, String.valueOf(mKidInfo.getId()));
        }else
            mBUpdateKidWatchersFinish = true;
    }

    /**
     * Appends an entry for the current user when that user is not already in the list and the kid
     * meets the conditions below. The early return keeps the user from being listed twice.
     */
    private void recheckLocalStatus(List<IdaWatcherInfo> watchers)
    {
        if(watchers != null)
        {
            for(IdaWatcherInfo w :watchers)
                if(w.getId() == NetServiceHelper.userId)
                    return;
        }

        // 1。孩子是本地模式。2。孩子有距离值，距离小于999。3。当前用户是孩子的监护人或授权人
        if(mKidInfo.getMode() == IdaKidMode.LOCAL
           && mKidInfo.getNearestDistance() < 999)
        {
            IdaWatcherInfo usr = null;

            // Primary keepers are searched first, so a user found in both lists takes the primary
            // relation.
            for(IdaUserInfo iu : mKidInfo.getPrimaryKeepers())
            {
                if(iu.getId() != NetServiceHelper.userId)
                    continue;

                usr = new IdaWatcherInfo(NetServiceHelper.userName, NetServiceHelper.userId);
                usr.setDistance(mKidInfo.getNearestDistance());
                usr.setImgURL(NetServiceHelper.userImgURL);
                usr.setRelation(iu.getRelation());
                break;
            }

            if(usr == null)
            {
                for(IdaUserInfo iu : mKidInfo.getAuthKeepers())
                {
                    if(iu.getId() != NetServiceHelper.userId)
                        continue;

                    usr = new IdaWatcherInfo(NetServiceHelper.userName, NetServiceHelper.userId);
                    usr.setDistance(mKidInfo.getNearestDistance());
                    usr.setImgURL(NetServiceHelper.userImgURL);
                    usr.setRelation(iu.getRelation());
                    break;
                }
            }

            if(watchers == null)
                watchers = new ArrayList<>();

            if(usr != null)
                watchers.add(usr);

            // Device badges are refreshed here only when the local-mode conditions hold.
            updateDevIcon();
        }
    }

    /**
     * Hides all three badges, then fills slots in device-list order with devices whose validate
     * distance is below 999. For example, five devices at 10, 1200, 30, 5 and 7 fill slots with
     * the first, third and fourth, and the fifth is not shown.
     */
    private void updateDevIcon()
    {
        mLinearLayout4Dev[0].setVisibility(View.GONE);
        mLinearLayout4Dev[1].setVisibility(View.GONE);
        mLinearLayout4Dev[2].setVisibility(View.GONE);
        int i = 0;
        for(IdaDeviceInfo dev : mKidInfo.getDeviceList())
        {
            if(dev.getValidateDistance() < 999)
            {
                mLinearLayout4Dev[i].setVisibility(View.VISIBLE);
                mTextView4Dev[i].setText(dev.getName());
                mTextView4Dev[i].setBackground(Tools.getBackgroundByColor(getBaseContext(), dev.getColor()));
                // Incrementing before the test stops the loop right after the third slot, so the
                // index never reaches 3.
                if(++i >= 3) break;
            }
        }
    }

    /**
     * Runs two passes, authorized keepers first and then primary keepers. A watcher in both lists
     * ends with the primary keeper's relation and image, because the second pass overwrites the
     * first. Watchers in neither list keep the server's values.
     */
    private void updateWatcherRelation(IdaKidInfo kid, List<IdaWatcherInfo> watchers)
    {
        for(IdaWatcherInfo watcherInfo : watchers)
        {
            for(IdaUserInfo iu : kid.getAuthKeepers())
            {
                if(watcherInfo.getId() == iu.getId())
                {
                    watcherInfo.setRelation(iu.getRelation());
                    watcherInfo.setImgURL(iu.getImgURL());
                    break;
                }
            }
        }

        for(IdaWatcherInfo watcherInfo : watchers)
        {
            for(IdaUserInfo iu : kid.getPrimaryKeepers())
            {
                if(watcherInfo.getId() == iu.getId())
                {
                    watcherInfo.setRelation(iu.getRelation());
                    watcherInfo.setImgURL(iu.getImgURL());
                    break;
                }
            }
        }
    }

    /**
     * Removes any queued tick. A request already sent still completes and sets the flag, but its
     * callback posts nothing, so polling stays stopped until onResume.
     */
    private void stopUpdateKidInfo()
    {
        mBUpdateKidWatchersFinish = false;
        if(handler != null)
            handler.removeCallbacks(mUpdateKidWatcherInfo);
    }

    /**
     * Builds the avatar marker and then creates the map. Once the map is ready, it is centered on
     * the kid with the first-time flag.
     */
    private void loadBDMap(IdaLocationUtil.MAPMODE mode){

        // Reset so that the fallback check below can tell whether composing succeeded.
        bitmap4BD = null;

        String p = "";
        // Looks up the kid's image in the image loader's disk cache. If the lookup throws, p stays
        // empty and the default icon is used.
        try {
            p = ImageLoader.getInstance().getDiskCache().get(mKidInfo.getImgURL()).getPath();
        } catch(Exception e){}

        Bitmap bmp = null;
        if(p.length() > 1)
        {
            try
            {
                bmp = BitmapFactory.decodeFile(p);
            }catch (Exception e){}
        }

        // Covers both a missing cached file and a decode that returned null.
        if(bmp == null)
        {
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.detail_default_icon);
        }

        try
        {
            // scale the avatar to fit inside the marker outline
            Bitmap  bmpOutline = BitmapFactory.decodeResource(getResources(), R.drawable.map_person_outline);
            // The avatar layout is defined for an outline 172 px wide: a 154 px square at offset
            // (9, 10). It is scaled by the outline's real width. An outline decoded at 258 px
            // gives a rate of 1.5, so a 231 px avatar at (13, 15), since the int casts truncate
            // 13.5 to 13.
            final int base = 154;
            final int baseWO = 172;
            int newWO = bmpOutline.getWidth();
            double dRate = newWO / (double)baseWO;
            int baseNew = (int)(base * dRate);
            int offX = (int)(9 * dRate);
            int offY = (int)(10 * dRate);

            Bitmap bmpScale = Bitmap.createScaledBitmap(bmp, baseNew, baseNew, false);
            // The avatar is rounded at its full size and drawn over the outline.
            bmpScale = Tools.getRoundedCornerBitmap(bmpScale, baseNew);
            bitmap4BD = Tools.combineBitmap(bmpOutline, bmpScale, offX, offY);
        }catch (Exception e){
        }

        // Reached when any step of composing threw, leaving no marker.
        if(bitmap4BD == null) {
            bitmap4BD = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.icon_gcoding);
        }

        // The map mode picks the implementation. The map is placed in the R.id.mpv container of
        // whichever layout onCreate chose.
        mIdaMap = IdaMapFactory.getInstance().createMap(this, R.id.mpv, mode, new IdaMapView.MapReady2UseCallback() {
            @Override
            public void onReady() {
                updateMap(getKidLatlng(), true);
            }
        });
    }

    /**
     * Uses the kid's stored position unless its latitude is within 1e-7 of zero. In that case the
     * device's own location is used. Either point goes through GCJ02ToBD09ll, with x as latitude
     * and y as longitude.
     */
    private IdaLocationInterface.IdaPoint getKidLatlng()
    {
        IdaLocationInterface.IdaPoint cenpt;

        if(Math.abs(mKidInfo.getLatitude()) > 0.0000001)
            cenpt = new IdaLocationInterface.IdaPoint( mKidInfo.getLatitude(), mKidInfo.getLongitude() );
        else
            cenpt = new IdaLocationInterface.IdaPoint( IdaLocationUtil.getInstance(getBaseContext()).getLatitude(),
                    IdaLocationUtil.getInstance(getBaseContext()).getLongitude() );

        return IdaLocationUtil.getInstance(getBaseContext()).GCJ02ToBD09ll(cenpt.x, cenpt.y);
    }

    /**
     * Moves the map header and the marker to the same point, using the bitmap from loadBDMap.
     */
    private void updateMap(IdaLocationInterface.IdaPoint idaPoint, boolean bFirst){

        mIdaMap.updateHeaderPosition(idaPoint.x, idaPoint.y, bFirst);
        mIdaMap.updateMarker(idaPoint.x, idaPoint.y, bitmap4BD);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IdaLocationUtil.MAPMODE  mode = IdaMapTools.getInstance().getMapType(this);
        // Both layouts must provide every view id that initView and the share capture look up.
        if(mode == IdaLocationUtil.MAPMODE.Baidu)
            setContentView(R.layout.activity_view_kid_status_of_realtime_baidu);
        else
            setContentView(R.layout.activity_view_kid_status_of_realtime_google);

        mKidInfo = null;

        // initData must run before initView, because initView and loadFirstWatcherData read
        // mKidInfo; without a kid initData finishes the screen and onCreate stops.
        initData();
        if(mKidInfo == null)
            return;
        initView();
        loadBDMap(mode);

        NetHelpHandler.getHandler();
    }

    /**
     * Binds the views and gives the adapter the watcher list it shares with this activity.
     */
    private void initView() {

        mTextView4Title = (TextView) findViewById(R.id.editNameText);
        if(mKidInfo != null)
            mTextView4Title.setText(mKidInfo.getName());
        mLinearLayoutBack = (LinearLayout) findViewById(R.id.btn_back);
        setViewEvent(mLinearLayoutBack, ConstantTable.EVENT_BACK);

        mWatcherList = (ListView) findViewById(R.id.listView);
        mWatcherListData = new ArrayList<>();
        viewKidRealStatusWatchersListAdapter = new ViewKidRealStatusWatchersListAdpter(this, mWatcherListData, null);
        mWatcherList.setAdapter(viewKidRealStatusWatchersListAdapter);

        mTextView4Dev = new TextView[3];
        mTextView4Dev[0] = (TextView)findViewById(R.id.name1);
        mTextView4Dev[1] = (TextView)findViewById(R.id.name2);
        mTextView4Dev[2] = (TextView)findViewById(R.id.name3);

        mLinearLayout4Dev = new LinearLayout[3];
        mLinearLayout4Dev[0] = (LinearLayout)findViewById(R.id.dev1);
        mLinearLayout4Dev[1] = (LinearLayout)findViewById(R.id.dev2);
        mLinearLayout4Dev[2] = (LinearLayout)findViewById(R.id.dev3);

        // Badges start hidden until updateDevIcon finds devices to show.
        mLinearLayout4Dev[0].setVisibility(View.GONE);
        mLinearLayout4Dev[1].setVisibility(View.GONE);
        mLinearLayout4Dev[2].setVisibility(View.GONE);

        Button share = (Button)findViewById(R.id.share);
        setViewEvent(share, "share");

        loadFirstWatcherData(mWatcherListData);
        viewKidRealStatusWatchersListAdapter.notifyDataSetChanged();

        View radar = findViewById(R.id.radar);
        radar.setTag(ConstantTable.EVENT_RADAR);
        radar.setOnClickListener(this);
    }

    /**
     * Seeds the list with the delayed watchers carried on the kid, so the list is filled before
     * the first poll returns.
     */
    private void loadFirstWatcherData(List<IdaWatcherInfo> wcs)
    {
        if(mKidInfo.getWatchers4Delay().size() > 0)
            wcs.addAll(mKidInfo.getWatchers4Delay());

        updateDevIcon();
    }

    /**
     * Takes the kid out of the session, making the handoff one-time. Without a kid the activity
     * finishes.
     */
    private void initData() {

        localSession session = localSession.getSession();

        mKidInfo = (IdaKidInfo)session.get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
        if(mKidInfo == null)
            finish();
        else {
            session.remove(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
            loadNetImg();
        }
    }

    private void loadNetImg(){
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
        // The map is resumed before the activity, mirroring onPause, where it is paused first.
        mIdaMap.onResume();
        super.onResume();
        // Set before posting so the first tick is allowed to fetch. The 1 ms delay runs the first
        // fetch almost at once; later fetches follow every ten seconds.
        mBUpdateKidWatchersFinish = true;
        handler.postDelayed( mUpdateKidWatcherInfo, 1 );
    }

    @Override
    protected void onPause() {
        mIdaMap.onPause();
        super.onPause();
        // Polling stops whenever the screen is hidden, including when it is left for the radar
        // screen.
        stopUpdateKidInfo();
    }

    @Override
    protected void onDestroy() {
        // no map when onCreate stopped without a kid
        if(mIdaMap != null)
            mIdaMap.onDestroy();
        super.onDestroy();
    }

    @Override
    public void viewClick(String str) {

        // The strings match the tags given to views through setViewEvent and setTag in initView.
        if(str.equals(ConstantTable.EVENT_BACK)){
            finishEX();
        }else if(str.equals("share")){
            navShare();
        }
        else if(str.equals(ConstantTable.EVENT_RADAR))
        {
            navi2RadarView();
        }
    }

    /**
     * Puts the kid back under the key initData reads, along with this class under "CLS", then
     * starts the radar screen and finishes this one.
     */
    private void navi2RadarView()
    {
        localSession session = localSession.getSession();
        session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mKidInfo);
        session.put("CLS", ViewKidStatusOfRealtimeActivity.class);
        Intent it = new Intent(this,RadarActivity.class);
        startActivity(it);
        this.finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Stops polling before finishing, so no tick fires against a closing screen.
     */
    private void finishEX(){
        stopUpdateKidInfo();

        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret;
        // Back runs finishEX and still passes the key to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finishEX();
            ret = super.onKeyDown(keyCode, event);
        }else
            ret = super.onKeyDown(keyCode, event);

        return  ret;
    }

    private void navShare() {
        captureScreenForBaiduMap();
    }

    /**
     * Shows a loading dialog and asks the map for an asynchronous snapshot. In the callback, the
     * snapshot is layered into a copy of a window screenshot, saved, announced to the gallery and
     * shared.
     */
    public Bitmap captureScreenForBaiduMap() {
        showNoCancelLoading(getStringFromValues(R.string.processing));
        final LinearLayout map_overlay = (LinearLayout) findViewById(R.id.map_overlay);
        mIdaMap.snapshot(new IdaMapView.SnapshotReadyCallback() {

            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                if (bitmap != null) {
                    Bitmap screenShot = ScreenShot.takeScreenShot(ViewKidStatusOfRealtimeActivity.this);
                    // A new bitmap of the same size and config receives the screenshot and the
                    // layers drawn on top of it.
                    Bitmap shareBitmap = Bitmap.createBitmap(screenShot.getWidth(), screenShot.getHeight(), screenShot.getConfig());
                    Canvas canvas = new Canvas(shareBitmap);
                    canvas.drawBitmap(screenShot, new Matrix(), null);
                    int title = Tools.dip2px(ViewKidStatusOfRealtimeActivity.this, 52);
                    // The map snapshot is drawn 52 dp below the top edge.
                    canvas.drawBitmap(bitmap, 0, title, null);
                    // Places the overlay's top 150 dp above the bottom of the map snapshot. With a
                    // 1000 px snapshot and 2 px per dp, the offset is 1000 + 104 − 300 = 804.
                    canvas.translate(0, bitmap.getHeight() + title - Tools.dip2px(ViewKidStatusOfRealtimeActivity.this, 150));
                    map_overlay.draw(canvas);
                    final String imgPath = ScreenShot.saveImageToPath(getBaseContext(), shareBitmap);
                    // The gallery notification runs through NetHelpHandler; its callback has
                    // nothing to do.
                    NetHelpHandler.getHandler().start(new NetHelpInterface() {
                        @Override
                        public NetHelpMessage doHndler() {
                            ScreenShot.notifyToGallery(getBaseContext(), imgPath);
                            return null;
                        }

                        @Override
                        public void callBack(NetHelpMessage message) {

                        }
                    });
                    WechatTools.getInstance().share(ViewKidStatusOfRealtimeActivity.this, imgPath, "http://www.appsite.example",
                            getResources().getString(R.string.app_name), new String[]{imgPath});

                }
                // Outside the null check, so the loading dialog closes even when no snapshot
                // arrives.
                hideNoCancelLoading();
            }
        });
        return null;
    }



}
