/*
 * Lets the user find the nearest BLE beacon and register it as a device of a kid taken from the
 * shared session. The scan button runs up to six 3-second scans. Each scan keeps the strongest
 * beacon above a signal threshold. Once a MAC is found, the same button is re-tagged so the next
 * tap sends the device to the server. The server's reply either attaches the device to the kid and
 * opens the next screen, or explains why the device is already bound and offers a rescan. The
 * fields mStrMacaddress, mSearchRSSI and findTime are shared by the scan callbacks, the finishing
 * step and add2DB.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.R;
import com.zendara.beacon.beacon.ble.BLEManger;
import com.zendara.beacon.beacon.ble.radiusnetworks.ibeacon.IBeacon;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.NetHelpHandler;
import com.zendara.beacon.util.nethelper.NetHelpInterface;
import com.zendara.beacon.util.nethelper.NetHelpMessage;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import java.util.HashMap;

public class AddDeviceActivity extends BaseActivity {
    /**
     * Kid the device is bound to; added devices go into its device list, and it is put back into
     * the session before leaving.
     */
    private IdaKidInfo mIdaKidInfo;
    private TextView mTextView4LiudouTip;
    private Button mBtnScanning;
    /**
     * 0 while no scan runs; during a scan it holds the number of the current round, starting at 1.
     */
    private int findTime=0;
    private LinearLayout mLinearLayout4Back;
    private LinearLayout mLinearLayout4Add;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStrMacaddress="";
        loadSession();
        setContentView(R.layout.activity_add_device);
        initView();
    }
    /**
     * The kid is removed from the session once read, so it is taken out only once;
     * onSaveInstanceState and nav2AddKeeper put it back.
     */
    private void loadSession(){
        localSession session=localSession.getSession();
        mIdaKidInfo=(IdaKidInfo)session.get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
        session.remove(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A re-created screen (say, after a rotation) reads the kid from the session again.
        localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
    }

    private void initView(){
        mTextView4LiudouTip=(TextView)findViewById(R.id.liudou_tip);
        mTextView4LiudouTip.setText("");
        mBtnScanning=(Button)findViewById(R.id.btn_scanning);
        // The tag given here is the string viewClick compares to choose an action.
        setViewEvent(mBtnScanning, ConstantTable.EVENT_SCANNING);
        mLinearLayout4Back=(LinearLayout)findViewById(R.id.btn_back);
        setViewEvent(mLinearLayout4Back,ConstantTable.EVENT_BACK);
        mLinearLayout4Add=(LinearLayout)findViewById(R.id.done);
        setViewEvent(mLinearLayout4Add,ConstantTable.EVENT_NEXT);
        // The add button stays hidden; adding is reached through the scan button once it is
        // re-tagged with EVENT_NEXT.
        mLinearLayout4Add.setVisibility(View.INVISIBLE);
        final LinearLayout lHand=(LinearLayout)findViewById(R.id.lhand);
        final Animation mShowAction = AnimationUtils.loadAnimation(this, R.anim.button_shake_hori);
        lHand.startAnimation(mShowAction);
        // Loops the hand hint. Each time the shake ends, doHndler sleeps 4 seconds and callBack
        // restarts the same animation, so shakes repeat with a pause between them.
        mShowAction.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                NetHelpHandler.getHandler().start(new NetHelpInterface() {
                    @Override
                    public NetHelpMessage doHndler() {
                        try {
                            Thread.sleep(4000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public void callBack(NetHelpMessage message) {
                        lHand.startAnimation(mShowAction);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }
    @Override
    public void backButtonCkick() {
        finish();
    }

    @Override
    public void viewClick(String tag) {
        if(tag!=null){
            if(tag.equals(ConstantTable.EVENT_SCANNING)){
                start2getNearbyDevice();
            }else if(tag.equals(ConstantTable.EVENT_NEXT)){
                add2DB();
            }else if(tag.equals(ConstantTable.EVENT_BACK)){
                this.finish();
            }
        }
    }


    @Override
    public void alertClick() {

    }

    private BLEManger mBleManger=null;
    private String mStrMacaddress="";
    /**
     * Running best signal. Only a beacon with a strictly higher RSSI replaces the stored MAC and
     * raises this bar.
     */
    private int mSearchRSSI=0;
    /**
     * Several starts must not overlap, because every round reuses mBleManger and the shared
     * fields; findTime guards this.
     */
    private void start2getNearbyDevice(){
        if(findTime>0)return;
        mTextView4LiudouTip.setText("");
        showNoCancelLoading(getBaseContext().getResources().getString(R.string.scanning_ongoing_tip));
        mBtnScanning.setText(getBaseContext().getResources().getString(R.string.scanning_ongoing_tip));
        mStrMacaddress="";
        // Each search starts with the bar at the base threshold, so a weak beacon below it is
        // never picked.
        mSearchRSSI= ConstantTable.RSSI_THRESHOLD;
        findTime=1;
        mBleManger=new BLEManger(this, new BLEManger.BLEScanResultCallback() {
            @Override
            public void onBLeScan(IBeacon iBeacon) {
                // Say the bar is -80 and beacons report -75 and then -90: the first one replaces
                // the MAC and lifts the bar to -75, and the second is ignored.
                if(iBeacon.getRssi()> mSearchRSSI){
                    mSearchRSSI=iBeacon.getRssi();
                    mStrMacaddress=iBeacon.getMac();
                }
            }
        }, new BLEManger.BLEScanStopCallback() {
            @Override
            public void onBLeScanStop() {
                // A round ends here. findTime goes from n to n+1 before the switch picks the next
                // round's threshold.
                findTime++;
                // nothing found yet: rescan, cycling through the RSSI thresholds
                if(mStrMacaddress.length()<2){
                    // Rounds 2 and 5 use RSSI_THRESHOLD_L2, rounds 3 and 6 use RSSI_THRESHOLD_L3,
                    // and round 4 uses the base threshold again. After round 6, findTime is 7,
                    // matches no case and falls through to finish, giving six scans at most.
                    switch (findTime){
                        case 2:
                            mSearchRSSI=ConstantTable.RSSI_THRESHOLD_L2;
                            mBleManger.setScanPeriod(3000);
                            mBleManger.startDiscovery();
                            return;
                        case 3:
                            mSearchRSSI=ConstantTable.RSSI_THRESHOLD_L3;
                            mBleManger.setScanPeriod(3000);
                            mBleManger.startDiscovery();
                            return;
                        case 4:
                            mSearchRSSI=ConstantTable.RSSI_THRESHOLD;
                            mBleManger.setScanPeriod(3000);
                            mBleManger.startDiscovery();
                            return;
                        case 5:
                            mSearchRSSI=ConstantTable.RSSI_THRESHOLD_L2;
                            mBleManger.setScanPeriod(3000);
                            mBleManger.startDiscovery();
                            return;
                        case 6:
                            mSearchRSSI=ConstantTable.RSSI_THRESHOLD_L3;
                            mBleManger.setScanPeriod(3000);
                            mBleManger.startDiscovery();
                            return;
                    }
                }
                // Resetting to 0 lets the next tap start a fresh search.
                findTime=0;
                hideNoCancelLoading();
                if(mStrMacaddress.length()<2){
                    mBtnScanning.setText(getBaseContext().getResources().getString(R.string.scanning_more));
                }else{
                    mTextView4LiudouTip.setText(getStringFromValues(R.string.liudou_available));
                    mBtnScanning.setText(getStringFromValues(R.string.add_ex));
                    setViewEvent(mBtnScanning, ConstantTable.EVENT_NEXT);
                }
            }
        });
        mBleManger.setScanPeriod(3000);
        mBleManger.startDiscovery();
    }
    /**
     * An empty name is checked before a missing MAC, so only one tip shows. The device is built
     * with id -1, meaning the server has not assigned one yet.
     */
    private void add2DB(){
     final    String name=((EditText)findViewById(R.id.name)).getText().toString();
        if(name.length()<1){
            showTip(getStringFromValues(R.string.dev_name_error_tip));
        }else if(mStrMacaddress.length()<2){
            showTip(getStringFromValues(R.string.dev_nofound_error_tip));
        }else{
            Log.e("MAC",mStrMacaddress);
            final IdaDeviceInfo dev=new IdaDeviceInfo(-1,mStrMacaddress,name);
            dev.setBindingKid(mIdaKidInfo);
            showNoCancelLoading();
           NetServiceHelper.sendCreateMyDeviceRequest(this, new NetServiceHelper.asyHttpResponseCallback() {
               @Override
               public void callBack(int nType, Object obj) {
                   hideNoCancelLoading();
                   // When nType is not 1, the reply was not a usable map and a generic server
                   // error is shown.
                   if(nType==1){
                       HashMap<String,Object> ret=(HashMap<String,Object>)obj;
                       int code=(Integer)ret.get("code");
                       String msg=(String)ret.get("msg");
                       // Code 1 means the device was created. The new id is read from data.id
                       // while the local device still has -1, then the device joins the kid's
                       // list.
                       if(code==1){
                           if(dev.getId()==-1){
                               int id=(Integer)((HashMap<String,Object>)ret.get("data")).get("id");
                               dev.setId(id);
                           }
                           mIdaKidInfo.getDeviceList().add(dev);
                           nav2AddKeeper();
                       }else if(code==201){
                               HashMap<String,Object> mapDev=null;
                               if(ret.containsKey("data")){
                                   mapDev=(HashMap<String,Object> )ret.get("data");
                               }
                           // If a 201 reply has no data map, no message is shown and the screen
                           // only drops its loading state.
                           if(mapDev!=null){
                               int devId=-1;
                               String devName="";
                               String mac_address="";
                               int color=0;
                               String kidName="";
                               int kidId=-1;
                               int userId=-1;
                               // Each field is read only when present and not a Boolean, so a
                               // Boolean value is treated as missing and the default above stays.
                               if(mapDev.containsKey("id")&&!(mapDev.get("id") instanceof Boolean)){
                                   devId=NetServiceHelper.getInt(mapDev.get("id"));
                               }
                               if(mapDev.containsKey("name")&&!(mapDev.get("name") instanceof Boolean)){
                                   devName=(String)mapDev.get("name");
                               }
                               if(mapDev.containsKey("mac_id")&&!(mapDev.get("mac_id") instanceof Boolean)){
                                   mac_address=(String)mapDev.get("mac_id");
                               }
                               if(mapDev.containsKey("color")&&!(mapDev.get("color") instanceof Boolean)){
                                   color=NetServiceHelper.getInt(mapDev.get("color"));
                               }
                               if(mapDev.containsKey("kid_id")&&!(mapDev.get("kid_id") instanceof Boolean)){
                                   kidId=NetServiceHelper.getInt(mapDev.get("kid_id"));
                               }
                               if(mapDev.containsKey("kid_name")&&!(mapDev.get("kid_name") instanceof Boolean)){
                                   kidName=(String)mapDev.get("kid_name");
                               }
                               if(mapDev.containsKey("user")){
                                   userId=NetServiceHelper.getInt(mapDev.get("user"));
                               }
                               // The device belongs to this same kid on the server.
                               if(kidId==mIdaKidInfo.getId()){
                                   if(devId!=-1){
                                       // The device is already in the local list, so the user is
                                       // told and the button is set back to scanning.
                                       for (IdaDeviceInfo d:mIdaKidInfo.getDeviceList()) {
                                           if(d.getId()==devId){
                                            showLongTip(getStringFromValues(R.string.device_already_exit)+kidName);
                                               retryScanning();
                                               return;
                                           }
                                       }
                                       // The server knows the device but this kid's list does not,
                                       // so a local copy is built from the server's id, MAC, name
                                       // and color and the flow continues as on success.
                                       IdaDeviceInfo deviceInfo=new IdaDeviceInfo(devId, mac_address, devName);
                                       deviceInfo.setColor(color);
                                       mIdaKidInfo.addDevice(deviceInfo);
                                       deviceInfo.setBindingKid(mIdaKidInfo);
                                       nav2AddKeeper();
                                   }else{
                                      showTip(msg);
                                       retryScanning();
                                   }
                               }else {
                                   // The device is bound to a different kid. The message names
                                   // that kid when the owner is the logged-in user; otherwise it
                                   // only says another user holds it.
                                   if(userId!=-1&&userId==NetServiceHelper.userId.intValue()){
                                       showLongTip(getStringFromValues(R.string.device_already_exit)+kidName);
                                   }else{
                                       showLongTip(getStringFromValues(R.string.device_already_usedby_other));
                                   }
                                       retryScanning();
                               }
                           }
                       }else{
                           // Any other code shows the server's own message without resetting the
                           // button.
                           showTip(msg);
                       }
                   }else{
                       showTip(getStringFromValues(R.string.server_error));
                   }
               }
           }, dev);
        }
    }
    /**
     * Puts the button back into scan mode. The old MAC stays stored until start2getNearbyDevice
     * clears it.
     */
    private void retryScanning(){
        mTextView4LiudouTip.setText("");
        mBtnScanning.setText(getStringFromValues(R.string.re_scanning));
        setViewEvent(mBtnScanning, ConstantTable.EVENT_SCANNING);
    }
    /**
     * The kid goes back into the session because loadSession removed it. finish closes this screen
     * so going back does not return to it.
     */
    private void nav2AddKeeper(){
        localSession session=localSession.getSession();
        session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO,mIdaKidInfo);
        Intent intent=new Intent(this,AfterAddDevicePageActivity.class);
        startActivity(intent);
        finish();
    }
}
