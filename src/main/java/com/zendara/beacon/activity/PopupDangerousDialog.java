/*
 * Shows an alarm popup for one kid whose info is read from the local session under
 * SOS_KID_SESSION_INFO, beeping and vibrating every three seconds until the popup finishes. Which
 * buttons appear depends on whether the current user raised the alert. That user can start an SOS
 * or mark the kid safe, while other users can view remote help options or stop watching the kid.
 * The activity registers itself in the session under the kid's name so that entry can be cleared
 * later. If no MainActivity is alive, the popup opens the login screen instead and closes.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zendara.beacon.ImageLoader.ImageLoaderWrapper;
import com.zendara.beacon.ImageLoader.RoundedViewAware;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.DialogClickHelp;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaKidMode;
import com.zendara.beacon.domain.IdaSOSInfo;
import com.zendara.beacon.util.BeepManager;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.StatusCode;
import com.zendara.beacon.util.Tools;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.network.NetConnectionReceiver;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

public class PopupDangerousDialog extends BaseActivity{
    /**
     * Created in onCreate only after kid info is found, before alertRunnable is first posted,
     * which relies on it being set.
     */
    private BeepManager  mBeepManager = null;
    private RoundedImageView    roundedImageView;
    private TextView            textView4SOSTip;
    private Button mButton4Get2knownWhat;
    private Button mButton4Safe;
    private Button mButton4Nolonger;
    private Button mButton4SOS;
    private IdaKidInfo mIdaKidInfo;

    private Handler handler = new Handler();
    /**
     * Reschedules itself before beeping, so the alert repeats every 3000 ms until stopAlert
     * removes it; the first run is posted with a 1 ms delay.
     */
    private Runnable alertRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 3000);
            mBeepManager.playBeepSoundAndVibrate();
        }
    };
    /**
     * Called from finish, onDestroy and the navigation paths; removing a runnable that is not
     * queued does nothing, so repeated calls change nothing.
     */
    private void stopAlert(){
        if(null!=handler) handler.removeCallbacks(alertRunnable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_dangerous_dialg);


        if(MainActivity.mainActivity == null){//主界面不存在，需要重新回到登陆界面
            fisrtTimeLoading();
            finish();
        }else{
            localSession session = localSession.getSession();
            mIdaKidInfo =(IdaKidInfo) session.get(ConstantTable.SOS_KID_SESSION_INFO);

            // A missing kid entry closes the popup before any view, sound or session registration
            // is set up.
            if(mIdaKidInfo==null){
                session.remove(ConstantTable.SOS_KID_SESSION_INFO);
                finish();
            }else{
                recordPopupWindowStatus();
                initView();

                mBeepManager = new BeepManager(this, R.raw.beep);
                handler.postDelayed(alertRunnable, 1);
            }
        }

    }

    /**
     * Maps the kid's name to this activity in the session; clearKidNameSession removes the same
     * key, so both depend on the name staying unchanged.
     */
    private void recordPopupWindowStatus(){
        localSession session = localSession.getSession();
        session.put(mIdaKidInfo.getName(),this);
    }

    private void fisrtTimeLoading(){
        Intent it = new Intent(this,LoginActivity.class);
        startActivity(it);
    }

    private void initView(){
        TextView alert_time = (TextView)findViewById(R.id.alert_time);
        // The alert time passes through formatServerTime before being formatted for display.
        alert_time.setText(getStringFromValues(R.string.time)+":"+Tools.formatDate2String(Tools.formatServerTime(mIdaKidInfo.getAlertTime())));

        //头像
        roundedImageView = (RoundedImageView)this.findViewById(R.id.imageViewHeader);
        ImageLoader.getInstance().displayImage(mIdaKidInfo.getImgURL(), new RoundedViewAware(roundedImageView), ImageLoaderWrapper.getWrapper().getOptions());//显示圆角图片

        //SOS 提示文本区
        textView4SOSTip = (TextView)this.findViewById(R.id.sos_text);
        textView4SOSTip.setText(mIdaKidInfo.getName());

        mButton4SOS = (Button)findViewById(R.id.sos);
        setViewEvent(mButton4SOS,ConstantTable.EVENT_SOS);

        mButton4Safe = (Button)findViewById(R.id.sos_safe);
        setViewEvent(mButton4Safe,ConstantTable.EVENT_SAFE);

        mButton4Get2knownWhat =(Button)findViewById(R.id.sos_detail);
        setViewEvent(mButton4Get2knownWhat,ConstantTable.EVENT_CALL_LAST_WATCHER);

        mButton4Nolonger = (Button)findViewById(R.id.ignore);
        setViewEvent(mButton4Nolonger,ConstantTable.EVENT_NOMONITORING);

        // When a keeper other than the logged-in user raised the alert, only the detail and ignore
        // buttons show; when this user raised it, only SOS and safe show. For example, alert
        // keeper 12 with userId 12 shows SOS and safe.
        if(mIdaKidInfo.getAlertByKeeper() != NetServiceHelper.userId.intValue()){
            mButton4SOS.setVisibility(View.GONE);
            mButton4Safe.setVisibility(View.GONE);
            mButton4Get2knownWhat.setVisibility(View.VISIBLE);
            mButton4Nolonger.setVisibility(View.VISIBLE);
        }else{
            mButton4SOS.setVisibility(View.VISIBLE);
            mButton4Safe.setVisibility(View.VISIBLE);
            mButton4Get2knownWhat.setVisibility(View.GONE);
            mButton4Nolonger.setVisibility(View.GONE);
        }
    }

    @Override
    public void backButtonCkick() {

    }

    @Override
    public void alertClick() {

    }

    /**
     * Overridden so that every call to finish, including those from network callbacks, also stops
     * the repeating beep.
     */
    @Override
    public void finish() {
        stopAlert();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        stopAlert();
        super.onDestroy();
    }

    /**
     * Removes the entry that recordPopupWindowStatus stored under the kid's name; nothing is
     * removed when kid info was never loaded.
     */
    public void clearKidNameSession(){
        if(null!=mIdaKidInfo){
            localSession session = localSession.getSession();
            session.remove(mIdaKidInfo.getName());
        }
    }

    @Override
    public void viewClick(String strTag) {
        if(null!=strTag){
            if(strTag.equals(ConstantTable.EVENT_SOS)){
                nav2SOS();
            }else if(strTag.equals(ConstantTable.EVENT_CALL_LAST_WATCHER)){
                nav2KnowWhatHappen();
            }else if(strTag.equals(ConstantTable.EVENT_SAFE)){
                nav2Safe();
            }
            else if(strTag.equals(ConstantTable.EVENT_NOMONITORING)){
                nav2Nomonitoring();
            }else if(strTag.equals(ConstantTable.EVENT_DISMISS)){
                nav2Dismiss();
            }else if(strTag.equals(ConstantTable.EVENT_EXIT_APP)){
                nav2ExitApp();
            }else if(strTag.equals(ConstantTable.EVENT_BACK)){
                finish();
            }
        }
    }

    /**
     * Hands the kid to the next popup through SOS_KID_SESSION_INFO_4_SEND, then stops the alert
     * itself before calling super.finish directly, which gives the same result as the overridden
     * finish.
     */
    private void nav2KnowWhatHappen(){
        localSession session = localSession.getSession();
        session.put(ConstantTable.SOS_KID_SESSION_INFO_4_SEND,mIdaKidInfo);
        Intent it = new Intent(this,PopupRemoteHelpMethod.class);
        startActivity(it);
        stopAlert();
        super.finish();
    }

    private void nav2SOSMainUI(){
        localSession session = localSession.getSession();
        session.put(ConstantTable.SOS_KID_SESSION_INFO_4_SEND,mIdaKidInfo);
        Intent it = new Intent(this,PopupHelpMethod.class);
        startActivity(it);
        stopAlert();
        super.finish();
    }


    private void nav2SOS(){
        // The ready-to-SOS flag stays set while the request runs and is cleared first thing in the
        // callback, whatever the outcome.
        mIdaKidInfo.setReady2SOS(true);
        showNoCancelLoading(getStringFromValues(R.string.sos_upload_kid_progress_tip));
        NetServiceHelper.sendSOSCreateRequestByKid(this, new NetServiceHelper.asyHttpResponseCallback() {
            @Override
            public void callBack(int nType, Object obj) {
                hideNoCancelLoading();
                mIdaKidInfo.setReady2SOS(false);
                //-1 为网络异常断网
                if(nType==-1){
                    sendSOSFail(getStringFromValues(R.string.network_error_sos));
                    return;
                }else if(nType==1){
                    HashMap<String, Object> resMap = (HashMap<String, Object>)obj;
                    if(resMap!=null&&resMap.containsKey("code")){
                        int nCode = (Integer)resMap.get("code");
                        String strMsg = (String)resMap.get("msg");
                        // Code 1 counts as created only if data carries an Integer 'id'. A missing
                        // or non-Integer id leaves sosID at -1, so a reply of code 1 with id "7"
                        // as a string falls through to the failure tip. 'url' is optional and
                        // defaults to empty.
                        int  sosID = -1;
                        String strURL = "";
                        HashMap<String, Object> data = (HashMap<String, Object>)resMap.get("data");
                        if(null!=data){
                            if(data.containsKey("id")) {
                                if(data.get("id") instanceof Integer)  sosID    = (Integer)data.get("id");
                            }
                            if(data.containsKey("url")) strURL = NetServiceHelper.getString(data.get("url"));
                        }
                        if(1==nCode&&-1!=sosID){
                            // The new SOS record takes the kid's current location and the server's
                            // current time as the lost time, and the kid switches to SOS mode
                            // before the help screen opens.
                            IdaSOSInfo sosInfo = new IdaSOSInfo("");
                            sosInfo.setLatin(mIdaKidInfo.getLatitude());
                            sosInfo.setLon(mIdaKidInfo.getLongitude());
                            sosInfo.setLocationDetail(mIdaKidInfo.getLocationDetail());
                            sosInfo.setId(sosID);
                            sosInfo.setShareURL(strURL);
                            sosInfo.setLostTime(Tools.getServerNow());
                            mIdaKidInfo.setSosInfo(sosInfo);
                            mIdaKidInfo.setMode(IdaKidMode.SOS);
                            showTip(getStringFromValues(R.string.sos_t_cmy_suc));
                            nav2SOSMainUI();
                            return;
                        }else if(201==nCode){
                            //已由他人发起呼救，使用返回的sos信息
                            IdaSOSInfo sosInfo  = (IdaSOSInfo)resMap.get("201");
                            // Without an IdaSOSInfo under the '201' key, the reply falls through
                            // to the failure tip.
                            if(null!=sosInfo){
                                showLongTip(getStringFromValues(R.string.sos_t_cmy_suc_byother));
                                mIdaKidInfo.setSosInfo(sosInfo);
                                mIdaKidInfo.setMode(IdaKidMode.SOS);
                                nav2SOSMainUI();
                                return;
                            }
                        }
                    }
                }
                // Reached for any nType other than -1 and 1, for replies without a 'code', and for
                // codes that did not lead to the help screen.
                sendSOSFail(getStringFromValues(R.string.sos_upload_kid_progress_fail_tip));
            }
        },mIdaKidInfo,"");
    }

    private void sendSOSFail(String strTip){
        showTip(strTip);
        // Only a disconnected network status leads to the offline help screen, with the kid passed
        // through the session. Otherwise the popup stays open after the tip, and the alert keeps
        // running.
        if(NetConnectionReceiver.getStatus()== StatusCode.NetWorkConnectionErr){
            //这里 跳转到离线 保存sos信息
            localSession session = localSession.getSession();
            session.put(ConstantTable.SOS_KID_SESSION_INFO_4_SEND, mIdaKidInfo);
            Intent it = new Intent(this, PopupNoNetHelpMethod.class);
            startActivity(it);
            finish();
        }
    }

    //拍照的界面
    private void nav2AddLivingImg4SOS() {
        // Passes the kid to SendSOSActivity through the same session key the help screens use,
        // then stops the alert and finishes.
        localSession session = localSession.getSession();
        session.put(ConstantTable.SOS_KID_SESSION_INFO_4_SEND,mIdaKidInfo);
        Intent it = new Intent(this,SendSOSActivity.class);
        startActivity(it);
        stopAlert();
        super.finish();
    }

    private void nav2Safe(){
        //这里需要想服务器发送已经安全的信号
        NetServiceHelper.sendKidSafeSignal(this, new NetServiceHelper.asyHttpResponseCallback() {
            @Override
            public void callBack(int nType, Object obj) {
                //不关注是否成功，直接关闭
                finish();
            }
        },mIdaKidInfo);
        // The local reset and the jump to MainActivity happen at once, without waiting for the
        // server reply; the popup itself closes only when the callback runs.
        setKid2Safe();
    }

    private void setKid2Safe(){
        if(null!=mIdaKidInfo){
            // Returning the kid to NO_KEEPER also clears its watchers and found flag, and the main
            // list is refreshed if MainActivity exists.
            mIdaKidInfo.setMode(IdaKidMode.NO_KEEPER);
            mIdaKidInfo.removeWatchers();
            mIdaKidInfo.setFound(false);
            if(null!=MainActivity.mainActivity)MainActivity.mainActivity.notifyDataSetChanged();
        }
        clearKidNameSession();//这里需要清除掉 Session
        stopAlert();
        Intent it = new Intent(this,MainActivity.class);
        startActivity(it);
    }

    private void nav2Nomonitoring(){
        if(null!=mIdaKidInfo){
            // Unlike the safe path, this also turns off care for the kid, sends nothing to the
            // server and closes at once.
            mIdaKidInfo.setCare(false);
            mIdaKidInfo.setMode(IdaKidMode.NO_KEEPER);
            mIdaKidInfo.removeWatchers();
            mIdaKidInfo.setFound(false);
            if(null!=MainActivity.mainActivity)MainActivity.mainActivity.notifyDataSetChanged();
        }

        clearKidNameSession();
        finish();
    }

    private void nav2Dismiss(){
        finish();
    }

    private void nav2ExitApp(){
        // The exit confirmation is offered only while MainActivity is alive; confirming exits
        // through it and then closes this popup.
        if(MainActivity.mainActivity!=null){
            showConfirmEX(getStringFromValues(R.string.exit), new DialogClickHelp() {
                @Override
                public void onClick() {
                    MainActivity.mainActivity.exitApp();
                    finish();
                }
            });
        }
    }
}
