/*
 * Shows one kid's active SOS: elapsed time since the loss, last known address, the SOS position
 * drawn on a Baidu or Google map with the kid's photo as the marker, two contact rows and actions
 * for cancelling the SOS, sharing, clues, updating details and the radar view. The kid arrives
 * through localSession under VIEW_KID_DETAIL_SESSION_INFO and is read once in initData, which must
 * succeed before initView and loadBDMap run. A Handler loop refreshes the elapsed time every 50
 * seconds while the screen is resumed and is stopped on pause and on every exit path. Other
 * screens get the kid by putting it back into localSession under their own keys before starting
 * them.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.ImageLoader.ImageLoaderWrapper;
import com.zendara.beacon.ImageLoader.RoundedViewAware;
import com.zendara.beacon.MapController.IdaLBS.IdaLocationInterface;
import com.zendara.beacon.MapController.IdaLBS.IdaLocationUtil;
import com.zendara.beacon.MapController.IdaMap.IdaMapFactory;
import com.zendara.beacon.MapController.IdaMap.IdaMapView;
import com.zendara.beacon.MapController.IdaMapTools;
import com.zendara.beacon.R;
import com.zendara.beacon.ShareUtil.wxapi.WechatTools;
import com.zendara.beacon.activity.customerview.DialogClickHelp;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaKidMode;
import com.zendara.beacon.domain.IdaUserInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.StringTools;
import com.zendara.beacon.util.Tools;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Date;

/**
 * Clicks from views registered through setViewEvent, and the radar view that uses this class as
 * its listener, all arrive in viewClick as event strings.
 */
public class ViewKidStatusOfSOSActivity extends BaseActivity implements View.OnClickListener{
    //厂商地图接口
    private IdaMapView mIdaMap = null;

    //标题、走失信息和联系人
    private TextView mTextView4Title;
    /**
     * Text is set once in initView and then rewritten on each tick of mUpdateKidLostTime.
     */
    private TextView mTextView4Last_dismiss_time;
    private LinearLayout mLinearLayout4Contact1;
    private LinearLayout mLinearLayout4Contact2;
    private TextView mTextView4Contact1Name;
    private TextView mTextView4Contact1Phone;
    private TextView mTextView4Contact2Name;
    private TextView mTextView4Contact2Phone;
    /**
     * Entry point to the SOS clue screen, wired to EVENT_SOS_CLUE in initView.
     */
    private LinearLayout mLinearLayout4SOSClue;

    //主页
    private LinearLayout mLinearLayoutBack;

    //Data
    private IdaKidInfo mKidInfo;

    //宝宝信息
    private TextView mTextViewOfDetailName;
    private TextView mTextViewOfDetailAgeAndSex;
    private RoundedImageView mRoundedImageViewOfDetailImg;
    private Button mButtonOfUpdateDetail;


    //定时更新走失时长
    private boolean mBUpdateKidLostTimeFinish = false;

    /**
     * Runs on the thread that creates the activity, so both the timer runnable and the text
     * updates stay on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Self-rescheduling tick: onResume posts it after 1 ms, and each run posts itself again, so it
     * keeps firing every 50 seconds until stopUpdateKidInfo removes it.
     */
    private Runnable mUpdateKidLostTime = new Runnable() {
        @Override
        public void run() {
            // Reposting before the update keeps the 50-second cadence regardless of what
            // updateKidLostTime does.
            handler.postDelayed(this, 50 * 1000);
            // The flag is false while an update is running or after stopUpdateKidInfo, so that
            // tick only reschedules.
            if(mBUpdateKidLostTimeFinish){
                updateKidLostTime();
            }
        }
    };

    private Handler updateMarkerHandler = new Handler();

    /**
     * Clears the flag while working and sets it back on both branches; with no lost time the view
     * gets an empty string rather than keeping old text.
     */
    private void updateKidLostTime(){
        mBUpdateKidLostTimeFinish = false;
        if(mKidInfo!=null){
            String strT = "";
            if(mKidInfo.getSosInfo()!=null){
                if(mKidInfo.getSosInfo().getLostTime()!=null){
                    strT = Tools.getDiffTime(ViewKidStatusOfSOSActivity.this,new Date(),mKidInfo.getSosInfo().getLostTime());
                }
            }
            if(mTextView4Last_dismiss_time!=null)
                mTextView4Last_dismiss_time.setText(strT);
            mBUpdateKidLostTimeFinish = true;
        }else{
            mBUpdateKidLostTimeFinish = true;
        }
    }

    /**
     * Clearing the flag before removing the callbacks also makes a tick that is already queued
     * skip its update.
     */
    private void stopUpdateKidInfo(){
        mBUpdateKidLostTimeFinish = false;
        if(handler!=null){
            handler.removeCallbacks(mUpdateKidLostTime);
        }
    }


    /*********聚合寻回**********/
    private void navi2RadarView() {
        // The class stored under CLS tells the radar screen which screen to reopen; that new
        // instance reads the kid again from VIEW_KID_DETAIL_SESSION_INFO.
        localSession session = localSession.getSession();
        session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mKidInfo);
        session.put("CLS", ViewKidStatusOfSOSActivity.class); //返回时回到原先页面
        Intent intent = new Intent(this, RadarActivity.class);
        startActivity(intent);
        // This screen closes instead of staying behind the radar screen.
        finish();
    }


    private void loadBDMap(IdaLocationUtil.MAPMODE mapmode){
        // The SOS coordinates are converted from GCJ-02 to BD-09ll before use. The callback later
        // passes idaPoint.x as latitude and idaPoint.y as longitude.
        final IdaLocationInterface.IdaPoint idaPoint = IdaLocationUtil.getInstance(getBaseContext()).GCJ02ToBD09ll(mKidInfo.getSosInfo().getLatin(),mKidInfo.getSosInfo().getLon());

        Bitmap bitmap = null;

        String filePath="";

        try{
            // Any failure here, such as no cached file for this URL, falls back to an empty path
            // and then to the default head image.
            filePath = ImageLoader.getInstance().getDiskCache().get(mKidInfo.getImgURL()).getPath();
        }catch (Exception e){
            filePath = "";
        }

        Bitmap bmpHeader= null;

        // A path of zero or one character counts as no file.
        if(filePath.length()>1){
            try{
                bmpHeader = BitmapFactory.decodeFile(filePath);
            }catch (Exception e){
            }
        }

        // Covers both a missing cache file and a file that fails to decode.
        if(bmpHeader==null){
            bmpHeader = BitmapFactory.decodeResource(getResources(), R.drawable.detail_default_icon);
        }


        try {
            // The marker is the outline image with the round photo drawn inside it; any failure
            // while building it leaves bitmap null.
            Bitmap drawMarker = BitmapFactory
                    .decodeResource(getResources(), R.drawable.map_person_outline);

            //基准尺寸：头像宽度与外框宽度，按外框实际宽度等比缩放
            int baseWidth = 154;
            int baseWidthOfOutLine = 172;

            int newWidthOfOutLine = drawMarker.getWidth();
            // Worked example: an outline decoded 258 px wide gives dRate 1.5, a 231 px head and
            // offsets of 13 and 15 px.
            double dRate = newWidthOfOutLine/(double) baseWidthOfOutLine;
            int newBaseWidth = (int) (baseWidth*dRate);


            int offSetX = (int)(9.0*dRate);
            int offSetY = (int)(10.0*dRate);


            // Scaling to a square first makes the rounding in the next step give a circle.
            Bitmap head = Bitmap.createScaledBitmap(bmpHeader, newBaseWidth, newBaseWidth, false);

            head = Tools.getRoundedCornerBitmap(head, newBaseWidth);

            bitmap = Tools.combineBitmap(drawMarker, head, offSetX, offSetY);

        }catch (Exception e){

        }

        // Last resort when the composite could not be built.
        if(bitmap==null)
            //默认宝宝头像添加
            bitmap = BitmapFactory.decodeResource(this.getResources() ,R.drawable.icon_gcoding);


        final Bitmap finalBitmap = bitmap;
        // The marker is only placed once the map reports ready, using the point and bitmap
        // captured above.
        mIdaMap = IdaMapFactory.getInstance().createMap(this, R.id.mpv, mapmode,new IdaMapView.MapReady2UseCallback() {

            @Override
            public void onReady() {
                updateMarkerMain(idaPoint.x,idaPoint.y, finalBitmap);
            }
        });
    }

    private void updateMarkerMain(double lat,double lon,Bitmap bitmap){
        // The view is moved to the point first, then the marker is set at that same point.
        mIdaMap.updateHeaderPosition(lat, lon, true);
        mIdaMap.updateMarker(lat, lon, bitmap);
    }







    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //引入地图
        IdaLocationUtil.MAPMODE mapmode = IdaMapTools.getInstance().getMapType(this);

        // Only the Baidu map type picks the Baidu layout; every other type uses the Google layout,
        // and both must contain R.id.mpv.
        if(mapmode== IdaLocationUtil.MAPMODE.Baidu)
            setContentView(R.layout.activity_view_kid_status_of_sos_baidu);
        else
            setContentView(R.layout.activity_view_kid_status_of_sos_google);


        // initView and loadBDMap dereference mKidInfo and its SOS info without checks, so they run
        // only when initData found both.
        mKidInfo = null;
        //如果默认传值为空，不显示页面。
        if(initData()){
            initView();
            loadBDMap(mapmode);
        }
    }

    private void initView(){
        //信息栏和主页等
        mTextView4Title = (TextView)findViewById(R.id.editNameText);
        mTextView4Last_dismiss_time = (TextView)findViewById(R.id.last_dismiss_time);
        final TextView location = (TextView)findViewById(R.id.last_dismiss_position);

        if(mKidInfo!=null){
            mTextView4Title.setText(mKidInfo.getName());
            //更新时间
            if(mKidInfo.getSosInfo()!=null){
                String strT = "";
                if(mKidInfo.getSosInfo().getLostTime()!=null){
                    strT = Tools.getDiffTime(this,new Date(),mKidInfo.getSosInfo().getLostTime());
                }
                mTextView4Last_dismiss_time.setText(strT);


                // Addresses of two characters or fewer count as missing and trigger a reverse
                // geocode of the SOS point.
                if(mKidInfo.getSosInfo().getLocationDetail().length()>2){
                    location.setText(mKidInfo.getSosInfo().getLocationDetail());
                }else{
                    location.setText(getStringFromValues(R.string.sos_no_data));

                    IdaLocationInterface.IdaPoint idaPoint = IdaLocationUtil.getInstance(getBaseContext()).GCJ02ToBD09ll(mKidInfo.getSosInfo().getLatin(),mKidInfo.getSosInfo().getLon());
                    // The placeholder text stays unless the asynchronous lookup returns an address
                    // longer than two characters.
                    IdaLocationUtil.getInstance(getBaseContext()).geodecode(idaPoint.x, idaPoint.y, new IdaLocationInterface.IdaGeodecodeCallBack(){
                        public void onGeodecodeFinish(String strAddrDetail){
                            if(strAddrDetail!=null&&strAddrDetail.length()>2){
                                location.setText(strAddrDetail);
                            }
                        }
                    });
                }
            }
        }

        mLinearLayoutBack = (LinearLayout)findViewById(R.id.btn_back);
        setViewEvent(mLinearLayoutBack, ConstantTable.EVENT_BACK);

        //取消SOS
        Button cancelSOSButton = (Button)findViewById(R.id.send_sos);
        setViewEvent(cancelSOSButton, ConstantTable.EVENT_SOS);

        //宝宝信息展示
        mTextViewOfDetailName = (TextView)findViewById(R.id.name);
        // Runs outside the null check above, relying on initData having rejected a null kid.
        mTextViewOfDetailName.setText(mKidInfo.getName());

        mTextViewOfDetailAgeAndSex = (TextView)findViewById(R.id.sexandage);
        // Worked example: sex and age become a single line such as the sex label, ':', the
        // resolved sex string, ', ', the age label, ':', and the age number; onResume rebuilds the
        // same text.
        mTextViewOfDetailAgeAndSex.setText(getStringFromValues(R.string.sex) + ":" + StringTools.getResourceString(ViewKidStatusOfSOSActivity.this,mKidInfo.getSex()) + ", " + getStringFromValues(R.string.age) + ":" + String.valueOf(mKidInfo.getAge()));

        mRoundedImageViewOfDetailImg = (RoundedImageView)findViewById(R.id.imageViewHeader);
        ImageLoader.getInstance().displayImage(mKidInfo.getImgURL(), new RoundedViewAware(mRoundedImageViewOfDetailImg),ImageLoaderWrapper.getWrapper().getOptions());

        mButtonOfUpdateDetail = (Button)findViewById(R.id.update);
        setViewEvent(mButtonOfUpdateDetail, ConstantTable.EVENT_KID_DATA_DETAIL);


        mLinearLayout4Contact1 = (LinearLayout)findViewById(R.id.contact1);
        mTextView4Contact1Name = (TextView)findViewById(R.id.contact1_name);
        mTextView4Contact1Phone = (TextView)findViewById(R.id.contact1_num);
        // Starts a direct call (ACTION_CALL) to whatever text the number view currently holds.
        mLinearLayout4Contact1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                    Intent intent = new Intent(
                            "android.intent.action.CALL", Uri.parse("tel:" + mTextView4Contact1Phone.getText().toString()));
                    startActivity(intent);
            }
        });


        mLinearLayout4Contact2 = (LinearLayout)findViewById(R.id.contact2);
        mTextView4Contact2Name = (TextView)findViewById(R.id.contact2_name);
        mTextView4Contact2Phone = (TextView)findViewById(R.id.contact2_num);
        mLinearLayout4Contact2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(
                        "android.intent.action.CALL", Uri.parse("tel:" + mTextView4Contact2Phone.getText().toString()));
                startActivity(intent);
            }
        });

        // Both rows start hidden and are shown only when a keeper is assigned to them, so an empty
        // keeper list shows no contacts.
        mLinearLayout4Contact1.setVisibility(View.GONE);
        mLinearLayout4Contact2.setVisibility(View.GONE);
        //优先显示父亲、母亲作为联系人
        int k = 0;
        String fatherString = getApplicationContext().getString(R.string.father);
        String motherString = getApplicationContext().getString(R.string.mother);

        // First pass takes up to two keepers whose relation equals the localized father or mother
        // string, in list order.
        for (IdaUserInfo pkeeper : mKidInfo.getPrimaryKeepers()) {
            if(fatherString.equals(pkeeper.getRelation()) || motherString.equals(pkeeper.getRelation())){
                if(k==0){
                    mLinearLayout4Contact1.setVisibility(View.VISIBLE);
                    mTextView4Contact1Name.setText(pkeeper.getRelation());
                    mTextView4Contact1Phone.setText(pkeeper.getName());
                    k = k+1;
                }else if(k==1){
                    mLinearLayout4Contact2.setVisibility(View.VISIBLE);
                    mTextView4Contact2Name.setText(pkeeper.getRelation());
                    mTextView4Contact2Phone.setText(pkeeper.getName());
                    k = k+1;
                    break;
                }

            }
        }

        // Worked example: keepers [grandma, mother, uncle] give mother in the first row after the
        // first pass, then grandma, the first non-parent, in the second.
        if(k==1){
            for (IdaUserInfo pkeeper : mKidInfo.getPrimaryKeepers()) {

                if(!fatherString.equals(pkeeper.getRelation()) && !motherString.equals(pkeeper.getRelation())){
                    mLinearLayout4Contact2.setVisibility(View.VISIBLE);
                    mTextView4Contact2Name.setText(pkeeper.getRelation());
                    mTextView4Contact2Phone.setText(pkeeper.getName());
                    break;
                }
            }

        }else if(k==0){  //没有指定关系的，只能随意的指定出两个联系电话
            // With no father or mother, the first two keepers in list order fill the rows.
            for (IdaUserInfo pkeeper : mKidInfo.getPrimaryKeepers()) {
                if(k==0){
                    mLinearLayout4Contact1.setVisibility(View.VISIBLE);
                    mTextView4Contact1Name.setText(pkeeper.getRelation());
                    mTextView4Contact1Phone.setText(pkeeper.getName());
                    k = k+1;
                }else if(k==1){
                    mLinearLayout4Contact2.setVisibility(View.VISIBLE);
                    mTextView4Contact2Name.setText(pkeeper.getRelation());
                    mTextView4Contact2Phone.setText(pkeeper.getName());
                    break;
                }
            }
        }

        mLinearLayout4SOSClue = (LinearLayout)findViewById(R.id.sos_clue);
        setViewEvent(mLinearLayout4SOSClue, ConstantTable.EVENT_SOS_CLUE);

        Button bt_share = (Button) findViewById(R.id.share);
        setViewEvent(bt_share, ConstantTable.EVENT_SHARE_WX);

        View view_radar = findViewById(R.id.radar);
        // The radar view is tagged and handled directly rather than through setViewEvent, but
        // still reaches viewClick with EVENT_RADAR.
        view_radar.setTag(ConstantTable.EVENT_RADAR);
        view_radar.setOnClickListener(this);



    }

    /**
     * Takes the kid info out of the session and removes it immediately, so a later screen cannot
     * reuse stale data; onSaveInstanceState puts it back for a re-created one. The page requires
     * both the kid and its SOS info, and finishes at once if either is missing.
     */
    private boolean initData(){
        localSession session = localSession.getSession();

        mKidInfo = (IdaKidInfo) session.get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);

        session.remove(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);

        if(mKidInfo==null || mKidInfo.getSosInfo()==null){
            finish();
            return false;
        }
        return true;
    }


    @Override
    public void alertClick() {

    }

    @Override
    public void backButtonCkick() {
        // Same exit path as the back button and back key, so the timer is always stopped before
        // finishing.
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
        // mIdaMap is created in loadBDMap, so the map lifecycle here depends on onCreate having
        // got that far.
        mIdaMap.onResume();
        super.onResume();

        mBUpdateKidLostTimeFinish = true;
        // A 1 ms delay makes the first refresh almost immediate; later ticks follow every 50
        // seconds.
        handler.postDelayed(mUpdateKidLostTime,1);
        // Refreshes sex and age, which the detail-update screen reached from this page can change
        // on the shared kid object.
        if(mKidInfo!=null && mTextViewOfDetailAgeAndSex!=null){
            mTextViewOfDetailAgeAndSex.setText(getStringFromValues(R.string.sex) + ":" + StringTools.getResourceString(ViewKidStatusOfSOSActivity.this,mKidInfo.getSex()) + ", " + getStringFromValues(R.string.age) + ":" + String.valueOf(mKidInfo.getAge()));
        }
    }

    @Override
    protected void onPause() {
        mIdaMap.onPause();
        super.onPause();
        // Stopping the timer on pause keeps it from running while the screen is not visible.
        stopUpdateKidInfo();
    }

    @Override
    protected void onDestroy() {
        // no map when initData finished the screen without a kid or SOS
        if(mIdaMap!=null)
            mIdaMap.onDestroy();
        super.onDestroy();
    }

    @Override
    public void viewClick(String strEvent) {
        // Each branch matches one event string registered in initView; unmatched events are
        // ignored.
        if(strEvent.equals(ConstantTable.EVENT_BACK)){
            finishEX();
        }else if(strEvent.equals(ConstantTable.EVENT_SOS)){
            //send to server to cancel sos.
            if(mKidInfo!=null){
                cancelSOS();
            }else{
                Tools.showTip(getApplicationContext(),getResources().getString(R.string.app_error));
            }
        }else if(strEvent.equals(ConstantTable.EVENT_KID_DATA_DETAIL)){
            nav2AddLivingImg4SOS();
        }else if(strEvent.equals(ConstantTable.EVENT_SOS_CLUE)){
            nav2SOSClue();
        }else if(strEvent.equals(ConstantTable.EVENT_SHARE_WX)) {
            nav2Share();
        }else if(strEvent.equals(ConstantTable.EVENT_RADAR)){
            navi2RadarView();
        }
    }



    private void nav2Share(){
        String url =  NetServiceHelper.Website;
        // The per-SOS share URL replaces the site URL only when it holds more than one character.
        if(mKidInfo.getSosInfo().getShareURL()!=null && mKidInfo.getSosInfo().getShareURL().length()>1 ){
            url =  mKidInfo.getSosInfo().getShareURL();
        }
        String title = mKidInfo.getName() + getStringFromValues(R.string.share_lost_kid);



        // the disk cache has no file for a photo never loaded: the share then takes the app's icon
        File img = ImageLoader.getInstance().getDiskCache().get(mKidInfo.getImgURL());
        WechatTools.getInstance().share(ViewKidStatusOfSOSActivity.this,
                img == null ? null : img.getPath(),
                url, title, null);
    }

    /**
     * Scales the cached photo to 80 by 80, or uses the wx_icon drawable when the photo is not
     * cached.
     */
    private Bitmap getShareThumb() {
        File f = ImageLoader.getInstance().getDiskCache().get(mKidInfo.getImgURL());
        Bitmap thumb = null;
        if(f != null) {
            thumb = Tools.zoomImage(BitmapFactory.decodeFile(f.getPath()), 80.0, 80.0);
        } else  {
            thumb = BitmapFactory.decodeResource(getResources(), R.drawable.wx_icon);
        }

        return thumb;
    }




    private void nav2SOSClue(){
        //跳转到SOS SOSClue
        localSession session = localSession.getSession();
        // This screen stays open underneath, so returning from the clue screen shows it again.
        session.put(ConstantTable.SOS_KID_SESSION_INFO_4_SOS_CLUE, mKidInfo);
        Intent intent = new Intent(this, ViewKidStatusOfSOSClueActivity.class);
        startActivity(intent);
    }


    private void nav2AddLivingImg4SOS(){
        localSession session = localSession.getSession();
        // The send screen works on the same kid object, which is why onResume redraws the sex and
        // age line.
        session.put(ConstantTable.SOS_KID_SESSION_INFO_4_SEND,mKidInfo);

        Intent intent = new Intent(this, SendSOSActivity.class);
        startActivity(intent);
    }


    private void cancelSOS(){
        String strAlert = getStringFromValues(R.string.sos_cancel);
        // The cancel request is sent only after the user confirms the dialog.
        showConfirmEX(strAlert,new DialogClickHelp(){
            @Override
            public void onClick() {
                //取消SOS请求
                sendCancelSOSRQ();
            }
        });
    }

    private void sendCancelSOSRQ(){
        //显示loading页
        showNoCancelLoading();
        // The loading view is hidden on every callback, whether it succeeds or fails.
        NetServiceHelper.sendSOSCancelRequest(this,new NetServiceHelper.asyHttpResponseCallback(){
            @Override
            public void callBack(int nType, Object obj) {
                //隐藏Loading页面
                hideNoCancelLoading();
                // nType 1 means a response arrived; its body is an Integer where 0 means the
                // cancel was accepted.
                if(nType == 1){
                    Integer response = (Integer)obj;
                    if(response.intValue() != 0){
                        showTip(getStringFromValues(R.string.server_error));
                    }else{
                        // Resets the shared kid object to a no-SOS state before leaving, so
                        // screens holding the same object see the cancel.
                        mKidInfo.setFound(false);
                        mKidInfo.setMode(IdaKidMode.NO_KEEPER);
                        mKidInfo.setSosInfo(null);
                        finishEX();
                    }
                }else{
                    showTip(getStringFromValues(R.string.server_error));
                }
            }
        },mKidInfo);
    }

    private void finishEX(){
        // Stopping the timer first keeps the 50-second tick from running after the screen is
        // closed.
        stopUpdateKidInfo();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key stops the timer and then lets the default handling run as well.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finishEX();
            return super.onKeyDown(keyCode, event);
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
