/*
 * Drives a popup that offers to register the phone number passed in the launching intent, then to
 * share an app download link over WX. onCreate shows only the create-user panel. Button taps
 * arrive as string tags in viewClick, which either sends the signup request or, from the resend
 * button, asks the server for an auth code. A successful signup swaps the create-user panel for
 * the share panel. A successful code request swaps it for the code panel and starts a 60-second
 * countdown driven by mTimerHandler and mTimerRunnable. A broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, closes the popup once a WX_ACTION broadcast arrives.
 */
package com.zendara.beacon.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.R;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class PopupCreateUser extends BaseActivity{
    private Button mButtonResend;
    private EditText mEditTextAuthCode;
    private String mStringVeriCode;
    /**
     * Seconds left before resend is offered again; afterGeveriCode resets it to 60 before each
     * countdown.
     */
    private int mLeftSeconde = 60;
    private String mPhone;

    private LinearLayout create_user_linear;
    private LinearLayout veri_code_linear;
    private LinearLayout send_by_wx_linear;

    private IWXAPI wxApi;//微信实例

    private Handler  mTimerHandler = new Handler();
    /**
     * Ticks once per second: while seconds remain it reschedules itself and decrements, then
     * refreshes the button. Started at 60, the first run (posted with a 1 ms delay) shows 59, and
     * the sixtieth run reaches 0, stops rescheduling and restores the resend label.
     */
    private Runnable mTimerRunnable = new Runnable() {

        public void run() {
            if(mLeftSeconde>0){
                mTimerHandler.postDelayed(this, 1000);
                mLeftSeconde--;
            }
            updateTime();
        }
    };

    private void updateTime(){
        if(mLeftSeconde>0){
            // The 'ignore' tag matches no branch in viewClick, so taps during the countdown do
            // nothing.
            mButtonResend.setTag("ignore");
            mButtonResend.setText(String.valueOf(mLeftSeconde)+getStringFromValues(R.string.time_unit));
        }else{
            mButtonResend.setText(getStringFromValues(R.string.signup_resend_auth_code_tip));
            // Rebinding the EVENT_RESEND tag makes the next tap route to nav2GetVeriCode.
            setViewEvent(mButtonResend, ConstantTable.EVENT_RESEND);
        }
    }

    private void initwxApi(){
        // The receiver is registered here, so the unregister in onDestroy depends on onCreate
        // having reached initwxApi.
        initReceiver();
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        wxApi.registerApp("YOUR_WX_APP_ID");// 将该app注册到微信

    }

    /**
     * Builds a webpage share pointing at the APK download URL, titled with the app name and
     * carrying the wx_icon thumbnail. A flag of 0 targets a chat session and any other value the
     * timeline; the current time in milliseconds serves as the transaction id.
     */
    private void wechatShare(int flag){
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl                  = NetServiceHelper.APK_DOWNLOAD_URL;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title           = getStringFromValues(R.string.app_name);
        msg.description     = getStringFromValues(R.string.play_with_me);

        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.wx_icon);
        msg.setThumbImage(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message     = msg;
        req.scene       = flag == 0 ? SendMessageToWX.Req.WXSceneSession :SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    /**
     * Runs from the WX_ACTION receiver: shows the same success tip as the 'next time' button and
     * closes the popup.
     */
    private void afterWechat(){
        showLongTip(getStringFromValues(R.string.sign_up_other_suc_tip));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_create_user);

        create_user_linear = (LinearLayout)findViewById(R.id.create_user_linear);
        veri_code_linear = (LinearLayout)findViewById(R.id.veri_code_linear);
        // Only the create-user panel is visible at start; afterGeveriCode reveals the code panel
        // and nav2WXShare reveals the share panel.
        veri_code_linear.setVisibility(View.GONE);

        send_by_wx_linear = (LinearLayout)findViewById(R.id.send_by_wx);
        send_by_wx_linear.setVisibility(View.GONE);
        mButtonResend   = (Button)findViewById(R.id.resend);

        Button cancel2 = (Button)findViewById(R.id.cancel2);
        setViewEvent(cancel2, "cancel");

        Button cancel = (Button)findViewById(R.id.cancel);
        setViewEvent(cancel, "cancel");

        Button ok2 = (Button)findViewById(R.id.ok2);
        setViewEvent(ok2, "get_veri_code");

        Button ok = (Button)findViewById(R.id.ok);
        setViewEvent(ok, "add_user");

        // getExtras() is dereferenced directly, so the popup expects to be launched with a 'phone'
        // extra.
        mPhone      = this.getIntent().getExtras().getString("phone");

        TextView phone_number = (TextView)findViewById(R.id.phone_number);
        phone_number.setText(mPhone);

        mEditTextAuthCode = (EditText)findViewById(R.id.auth_code);

        TextView no_user_tip = (TextView)findViewById(R.id.no_user_tip);
        no_user_tip.setText(getStringFromValues(R.string.create_user_tip_pre)+ mPhone + getStringFromValues(R.string.create_user_tip_pro));

        Button next_time = (Button)findViewById(R.id.next_time);
        setViewEvent(next_time, "next_time");

        Button share_by_wx = (Button)findViewById(R.id.share_by_wx);
        setViewEvent(share_by_wx, "share_by_wx");

        initwxApi();

    }

    @Override
    public void viewClick(String strTag) {
        if(null!=strTag){
            // The 'get_veri_code' and 'add_user' buttons both send the signup request.
            if(strTag.equals("get_veri_code")){
                nav2AddUser();
            }else if(strTag.equals("add_user")){
                nav2AddUser();
            }else if(strTag.equals("cancel")){
                finish();
            }else if(strTag.equals(ConstantTable.EVENT_RESEND)){
                nav2GetVeriCode();
            }else if(strTag.equals("share_by_wx")){
                wechatShare(0);
            }else if(strTag.equals("next_time")){
                showLongTip(getStringFromValues(R.string.sign_up_other_suc_tip));
                finish();
            }
        }
    }

    private void nav2GetVeriCode(){
        sendAuthReqByHttp();
    }

    @Override
    public void backButtonCkick() {

    }

    @Override
    public void alertClick() {
    }

    @Override
    protected void onDestroy() {
       unRegReceiver();
        super.onDestroy();
    }

    /**
     * Switches to the code-entry panel and starts the countdown after a code arrives; the 1 ms
     * delay runs the first tick almost at once.
     */
    private void afterGeveriCode(){
        create_user_linear.setVisibility(View.GONE);
        veri_code_linear.setVisibility(View.VISIBLE);

        mLeftSeconde = 60;
        mTimerHandler.postDelayed(mTimerRunnable, 1);
    }

    private void nav2WXShare(){
        create_user_linear.setVisibility(View.GONE);
        send_by_wx_linear.setVisibility(View.VISIBLE);

        TextView reg_tip = (TextView)findViewById(R.id.reg_tip);
        reg_tip.setText(getStringFromValues(R.string.create_user_suc_prefix_tip)+ mPhone + getStringFromValues(R.string.create_user_suc_stuffix_tip));
    }

    private void sendAuthReqByHttp(){
        showNoCancelLoading();//这里需要显示loading进度条 之后 ，再隐藏掉
        NetServiceHelper.sendAuthCode(this, mPhone, new NetServiceHelper.asyHttpResponseCallback() {
            @Override
            public void callBack(int nType, Object obj) {
                hideNoCancelLoading();
                // nType 1 means a parsed reply, and a map holding both 'code' and 'res' is
                // required; otherwise only the loading is hidden. res 1 means the number is
                // already registered, so the popup closes. Any other res stores the returned code
                // and opens the code panel.
                if(nType == 1 ){
                    HashMap<String, Object> MapObj = (HashMap<String, Object>)obj;
                    if(MapObj!=null&& MapObj.containsKey("code") &&MapObj.containsKey("res")){
                        if(NetServiceHelper.getInt(MapObj.get("res"))==1){
                            showLongTip(getStringFromValues(R.string.already_used_by));
                            finish();
                        }else{
                            mStringVeriCode  = NetServiceHelper.getString(MapObj.get("code"));
                            afterGeveriCode();
                        }
                    }
                }else{
                    showTip(getResources().getString(R.string.server_error));
                }
            }
        });
    }

    private boolean veryAuthCode(){
        return mStringVeriCode.equals(mEditTextAuthCode.getText().toString());
    }

    private void nav2AddUser(){
           sendSignupReq();
    }


    private void sendSignupReq(){
        showNoCancelLoading();
        // The phone number is passed for all three signup arguments.
        NetServiceHelper.sendSignupViaHttp(this , mPhone, mPhone, mPhone, new NetServiceHelper.asyHttpResponseCallback() {
            @Override
            public void callBack(int nType, Object obj) {
                hideNoCancelLoading();
                if(nType==1){
                    HashMap<String, Object> MapObj = (HashMap<String, Object>)obj;
                    if(MapObj != null && MapObj.containsKey("code")){
                        // Codes 1 and 201 both count as success: the countdown is cancelled so it
                        // stops touching the resend button, and the share panel is shown. Other
                        // codes show the server's 'msg' when present, else a generic failure tip.
                        if(NetServiceHelper.getInt(MapObj.get("code")) == 1 || NetServiceHelper.getInt(MapObj.get("code")) == 201){
                            mTimerHandler.removeCallbacks(mTimerRunnable);
                            nav2WXShare();
                        }else{
                            String strMsg = getStringFromValues(R.string.sign_up_fail_tip);
                            if(MapObj.containsKey("msg")) strMsg = NetServiceHelper.getString(MapObj.get("msg"));
                            showTip(strMsg);
                        }
                        // Returning here keeps a parsed reply that has a code from also showing
                        // the server-error tip below. That tip is reached only when nType is not 1
                        // or the map lacks 'code'.
                        return;
                    }
                }
               showTip(getStringFromValues(R.string.server_error));
            }
        });

    }

    WXActionReceiver wxActionReceiver = null;
    /**
     * Listens for the custom WX_ACTION broadcast; the receiver is an inner class so it can call
     * afterWechat on this activity.
     */
    private void initReceiver(){
        wxActionReceiver    = new WXActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("WX_ACTION");
        this.registerReceiver(wxActionReceiver, filter);
    }

    private void unRegReceiver(){
        this.unregisterReceiver(wxActionReceiver);
    }

    public class WXActionReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            afterWechat();

        }
    }

}
