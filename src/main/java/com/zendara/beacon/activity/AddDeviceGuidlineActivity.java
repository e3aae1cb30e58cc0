/*
 * Guides the user through adding a beacon device to a kid: a scan button runs repeated Bluetooth
 * LE scans to pick the strongest nearby beacon's MAC, then a typed name and that MAC go to the
 * server as a create-device request. The kid arrives through the local session under
 * VIEW_KID_DETAIL_SESSION_INFO, is removed on load, and is put back before any relaunch or
 * hand-off to the next screen. Taps reach viewClick by tag, and a completed scan rebinds the scan
 * button to EVENT_NEXT so the same button becomes the add action. An accepted device is added to
 * the kid before moving on to AfterAddDeviceGuidlinePageActivity; a rejected one resets the button
 * for another scan.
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

public class AddDeviceGuidlineActivity extends BaseActivity {
    /**
     * During a scan, the RSSI a beacon must exceed to be taken; each accepted beacon raises it to
     * that beacon's RSSI, so it ends as the best signal seen.
     */
    private int mSearchRSSI ;
    private IdaKidInfo mIdaKidInfo;
    private TextView mTextView4LiudouTip;
    private LinearLayout mLinearLayout4Next,mLinearLayout4Back;
    /**
     * Scan round counter: 0 means idle and lets a new scan start, 1 to 6 mark the round in
     * progress, and it returns to 0 when scanning ends.
     */
    private int findTime = 0;
    private Button mBtnScanning;
    /**
     * MAC of the chosen beacon; empty means none found, which the code tests as a length below 2.
     */
    private String mStrMacaddress = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStrMacaddress = "";
        // The session entry is taken out here, so every path that starts a screen needing the kid
        // puts it back first.
        loadSession();
        setContentView(R.layout.activity_add_device);
        initView();
    }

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
        setViewEvent(mBtnScanning, ConstantTable.EVENT_SCANNING);
        mLinearLayout4Back=(LinearLayout)findViewById(R.id.btn_back);
        setViewEvent(mLinearLayout4Back, ConstantTable.EVENT_BACK);


        mLinearLayout4Next =(LinearLayout)findViewById(R.id.done);
        setViewEvent(mLinearLayout4Next, ConstantTable.EVENT_NEXT);
        // Stays invisible; after a successful scan the scan button itself carries EVENT_NEXT
        // instead.
        mLinearLayout4Next.setVisibility(View.INVISIBLE);
        final LinearLayout lHand=(LinearLayout)findViewById(R.id.lhand);
        final Animation mShowAction = AnimationUtils.loadAnimation(this,R.anim.button_shake_hori);
        lHand.startAnimation(mShowAction);
        mShowAction.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Loops the hand hint: doHndler sleeps 4000 ms and returns null, and when the
                // handler delivers that to callBack the same animation starts again, so the shake
                // repeats with a pause of about four seconds.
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
    public void backButtonCkick(){
        finish();
    }


    public void viewClick(String tag){
        if(tag!=null){
            if(tag.equals(ConstantTable.EVENT_SCANNING)){

                // Ignored while a scan is running, because start2getNearbyDevice only starts when
                // findTime is 0.
                start2getNearbyDevice();




            }else if(tag.equals(ConstantTable.EVENT_NEXT)){
                add2DB();
            } else if(tag.equals(ConstantTable.EVENT_BACK)){


                // Going back relaunches this same activity and finishes the current one, which
                // resets scan state and fields; the new one reads the kid from the session again.
                localSession ses=localSession.getSession();
                ses.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
                Intent intent=new Intent(this,AddDeviceGuidlineActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    public void alertClick(){

    }


    private void nav2AddKeeper(){
        // Stores this activity's class under CLS_ADDDEV and the kid in the session before starting
        // the follow-up screen, then finishes this one.
        localSession session=localSession.getSession();
        session.put("CLS_ADDDEV",AddDeviceGuidlineActivity.class);
        session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
        Intent intent=new Intent(this,AfterAddDeviceGuidlinePageActivity.class);

        startActivity(intent);
        finish();
    }
    private void navi2Main(){
        Intent intent=new Intent(this,MainActivity.class);
        startActivity(intent);
        finish();
    }
    /**
     * Validates the name and scanned MAC, then sends the device to the server; the callback
     * decides whether the device is attached to the kid and the flow moves on, or whether the user
     * is sent back to scanning.
     */
    private void add2DB(){
        EditText nameEditor=(EditText)findViewById(R.id.name);
        String name=nameEditor.getText().toString();
        if(name.length()<1){
            showTip(getStringFromValues(R.string.dev_name_error_tip));
        }else if(mStrMacaddress.length()<2){
            showTip(getStringFromValues(R.string.dev_nofound_error_tip));
        }else {
            Log.e("MAC",mStrMacaddress);

            // -1 marks an id the server has not assigned yet; the code 1 branch replaces it from
            // the response.
            final IdaDeviceInfo dev = new IdaDeviceInfo(-1,mStrMacaddress ,name);
            dev.setBindingKid(mIdaKidInfo);
            showNoCancelLoading();
            NetServiceHelper.sendCreateMyDeviceRequest(this, new NetServiceHelper.asyHttpResponseCallback() {
                @Override
                public void callBack(int nType, Object obj) {
                    // Loading is hidden first so every outcome below, including an unhandled one,
                    // leaves the screen usable.
                    hideNoCancelLoading();

                    // nType 1 carries the parsed response map; any other value is reported as a
                    // server error.
                    if (nType == 1) {

                        HashMap ret = (HashMap) obj;
                        int code = (int) ret.get("code");
                        String msg = (String) ret.get("msg");
                        if (code == 1) {

                            // Code 1 means created: the new id is read from data, and the device
                            // joins the kid's list before navigating on.
                            if (dev.getId() == -1) {
                                HashMap mapRet = (HashMap) ret.get("data");
                                int id = (int) mapRet.get("id");
                                dev.setId(id);
                            }

                            mIdaKidInfo.getDeviceList().add(dev);
                            nav2AddKeeper();
                        } else if(code == 201){
                            HashMap mapDev =null;
                            if(ret.containsKey("data")) {
                                mapDev = (HashMap) ret.get("data");
                            }
                            if(mapDev!=null){
                                int devId=-1;
                                String devName="";
                                String mac_address="";

                                int color=0;
                                String kidName="";
                                int kidId=-1;

                                int userId=-1;
                                // Each field is read only when present and not a Boolean, so a key
                                // sent as false keeps the default shown above.
                                if(mapDev.containsKey("id")&&!(mapDev.get("id") instanceof  Boolean)){
                                    devId=NetServiceHelper.getInt(mapDev.get("id"));
                                }
                                if(mapDev.containsKey("name")&&!(mapDev.get("name") instanceof  Boolean)){
                                    devName=(String) mapDev.get("name");
                                }
                                if(mapDev.containsKey("mac_id")&&!(mapDev.get("mac_id") instanceof  Boolean)){
                                    mac_address=(String) mapDev.get("mac_id");
                                }

                                if(mapDev.containsKey("color")&&!(mapDev.get("color") instanceof  Boolean)){
                                    color=NetServiceHelper.getInt(mapDev.get("color"));
                                }
                                if(mapDev.containsKey("kid_id")&&!(mapDev.get("kid_id") instanceof  Boolean)){
                                    kidId=NetServiceHelper.getInt(mapDev.get("kid_id"));
                                }
                                if(mapDev.containsKey("kid_name")&&!(mapDev.get("kid_name") instanceof  Boolean)){
                                    kidName=(String) mapDev.get("kid_name");
                                }
                                if(mapDev.containsKey("user")){
                                    userId=NetServiceHelper.getInt(mapDev.get("user"));
                                }
                                // Same kid: attach the server's device unless this kid already
                                // lists a device with that id.
                                if(kidId==mIdaKidInfo.getId()){

                                    if(devId!=-1){
                                        for(IdaDeviceInfo d:mIdaKidInfo.getDeviceList()){
                                            if(d.getId()==devId){
                                                showLongTip(getStringFromValues(R.string.device_already_exit) + kidName);
                                                retryScanning();
                                                return;
                                            }
                                        }
                                        // Rebuilt from the server record, so the object carries
                                        // the server id, MAC, name and color rather than the typed
                                        // name.
                                        IdaDeviceInfo deviceInfo = new IdaDeviceInfo(devId,mac_address,devName);
                                        deviceInfo.setColor(color);
                                        mIdaKidInfo.addDevice(deviceInfo);

                                        deviceInfo.setBindingKid(mIdaKidInfo);
                                        nav2AddKeeper();
                                    }else{
                                        showTip(msg);
                                        retryScanning();
                                    }
                                }else {
                                    // Different kid: the message depends on whether the record's
                                    // user is the logged-in user; either way the device is not
                                    // attached.
                                    if(userId!=-1&&userId==NetServiceHelper.userId.intValue()){
                                        showLongTip(getStringFromValues(R.string.device_already_exit) +kidName);
                                    }else{
                                        showLongTip(getStringFromValues(R.string.device_already_usedby_other));
                                    }
                                    retryScanning();
                                }

                            }

                        } else{
                            // Any other code shows the server's own message and leaves the button
                            // as it was.
                            showTip(msg);
                        }
                    } else {
                        showTip(getStringFromValues(R.string.server_error));
                    }


                }

            }, dev);


        }
    }

    /**
     * Returns the scan button to the scan action after a rejected add; the old MAC stays set, but
     * the next scan clears it.
     */
    private void retryScanning(){
        mTextView4LiudouTip.setText("");
        mBtnScanning.setText(getStringFromValues(R.string.re_scanning));
        setViewEvent(mBtnScanning,ConstantTable.EVENT_SCANNING);
    }
    private BLEManger mBleManger=null;
    private void start2getNearbyDevice(){
        // findTime above 0 means a scan is in progress, so repeated taps do not start a second
        // BLEManger.
        if(findTime<=0) {
            mTextView4LiudouTip.setText("");
            showNoCancelLoading(this.getBaseContext().getResources().getString(R.string.scanning_ongoing_tip));
            mBtnScanning.setText(this.getBaseContext().getResources().getString(R.string.scanning_ongoing_tip));
            mStrMacaddress = "";
            mSearchRSSI = ConstantTable.RSSI_THRESHOLD;
            findTime = 1;

            // Kept in a field so the stop callback can restart discovery on the same instance.
            mBleManger = new BLEManger(this, new BLEManger.BLEScanResultCallback() {
                @Override
                public void onBLeScan(IBeacon beacon) {

                    // Keeps the strongest beacon above the threshold: say the threshold were -80
                    // and beacons arrived at -75, -60 and -70; -75 is taken, -60 replaces it, -70
                    // is rejected, so the -60 beacon's MAC remains.
                    if (beacon.getRssi() > mSearchRSSI) {
                        mSearchRSSI = beacon.getRssi();
                        mStrMacaddress = beacon.getMac();

                    }
                }
            }, new BLEManger.BLEScanStopCallback() {
                @Override
                public void onBLeScanStop() {
                    // Trace with nothing found: the first stop makes findTime 2 and rescans with
                    // RSSI_THRESHOLD_L2, then L3, the base threshold, L2 and L3 for 3 to 6; after
                    // the sixth scan findTime is 7 and falls through. A found MAC skips the switch
                    // at any stop.
                    findTime++;

                    // Nothing found yet: rescan with another RSSI threshold until the retries run out
                    if (mStrMacaddress.length() < 2) {
                        switch (findTime) {
                            case 2:
                                mSearchRSSI = ConstantTable.RSSI_THRESHOLD_L2;
                                mBleManger.setScanPeriod(3000);
                                mBleManger.startDiscovery();
                                return;
                            case 3:
                                mSearchRSSI = ConstantTable.RSSI_THRESHOLD_L3;
                                mBleManger.setScanPeriod(3000);
                                mBleManger.startDiscovery();
                                return;
                            case 4:
                                mSearchRSSI = ConstantTable.RSSI_THRESHOLD;
                                mBleManger.setScanPeriod(3000);
                                mBleManger.startDiscovery();
                                return;
                            case 5:
                                mSearchRSSI = ConstantTable.RSSI_THRESHOLD_L2;
                                mBleManger.setScanPeriod(3000);
                                mBleManger.startDiscovery();
                                return;
                            case 6:
                                mSearchRSSI = ConstantTable.RSSI_THRESHOLD_L3;
                                mBleManger.setScanPeriod(3000);
                                mBleManger.startDiscovery();
                                return;
                            default:
                                break;
                        }
                    }
                    // Back to idle so the button can start a new scan; mSearchRSSI is reset at
                    // that start.
                    findTime=0;
                    hideNoCancelLoading();
                    if (mStrMacaddress.length() < 2) {
                        // Nothing found after all rounds: only the label changes, and the button
                        // keeps EVENT_SCANNING.
                        mBtnScanning.setText(AddDeviceGuidlineActivity.this.getBaseContext().getResources().getString(R.string.scanning_more));

                    }
                    else {
                        mTextView4LiudouTip.setText(getStringFromValues(R.string.liudou_available));
                        mBtnScanning.setText(getStringFromValues(R.string.add_ex));
                        // From here a tap on the scan button calls add2DB with the MAC just found.
                        setViewEvent(mBtnScanning, ConstantTable.EVENT_NEXT);

                    }
                    return;
                }
            });
            // The first of up to six 3000 ms scans; later rounds are started from the stop
            // callback.
            mBleManger.setScanPeriod(3000);
            mBleManger.startDiscovery();
        }
    }



}
