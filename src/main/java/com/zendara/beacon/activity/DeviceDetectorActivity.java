/*
 * Finds the nearest known tag by Bluetooth LE scanning and opens its kid's detail screen. A tap on
 * the scan button starts up to six 3000 ms scan rounds through BLEManger. The scan callback keeps
 * the MAC of the strongest beacon above a moving RSSI floor, and the stop callback either starts
 * the next round with another floor or ends the search. A found MAC is looked up through
 * MainActivity.mainActivity, and the matching IdaKidInfo is handed to
 * KidDetail4DeviceDetectorActivity through localSession before this screen finishes. Meanwhile a
 * hand image shakes, pauses about four seconds, and shakes again.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.R;
import com.zendara.beacon.beacon.ble.BLEManger;
import com.zendara.beacon.beacon.ble.radiusnetworks.ibeacon.IBeacon;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.NetHelpHandler;
import com.zendara.beacon.util.nethelper.NetHelpInterface;
import com.zendara.beacon.util.nethelper.NetHelpMessage;

public class DeviceDetectorActivity extends BaseActivity {

    private Button mBtnScanning;
    private LinearLayout mLinearLayout4Back;
    private LinearLayout mLinearLayout4Add;
    private TextView mTextView4LiudouTip;

    /**
     * Scan round counter: 0 while idle, 1 during the first scan, and one higher after each scan
     * stop; start2getNearbyDevice refuses to start while it is above 0.
     */
    private int findTime = 0;
    /**
     * MAC of the strongest beacon seen in the current search; empty means none yet, which the stop
     * callback tests as a length below 2.
     */
    private String mStrMacaddress = "";
    private BLEManger mBleManger = null;
    /**
     * Lowest RSSI a beacon must beat to be taken; it is raised to each accepted beacon's RSSI, so
     * only a stronger beacon can replace the current one.
     */
    private int mSearchRSSI = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_detector);

        initView();
    }

    private void initView() {
        mTextView4LiudouTip = (TextView) findViewById(R.id.liudou_tip);
        mTextView4LiudouTip.setText("");
        mBtnScanning = (Button)findViewById(R.id.btn_scanning);
        setViewEvent(mBtnScanning, ConstantTable.EVENT_SCANNING);

        mLinearLayout4Back = (LinearLayout) findViewById(R.id.btn_back);
        setViewEvent(mLinearLayout4Back, ConstantTable.EVENT_BACK);

        mLinearLayout4Add = (LinearLayout) findViewById(R.id.done);
        setViewEvent(mLinearLayout4Add, ConstantTable.EVENT_NEXT);

        mLinearLayout4Add.setVisibility(View.INVISIBLE);

        final LinearLayout lHand = (LinearLayout)findViewById(R.id.lhand);
        final Animation mShowAction = AnimationUtils.loadAnimation(DeviceDetectorActivity.this, R.anim.button_shake_hori);
        lHand.startAnimation(mShowAction);
        mShowAction.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each time the shake ends, the helper task waits 4000 ms and its callback starts
                // the same animation again, giving a repeating shake-and-pause loop.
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

            @Override public void onAnimationRepeat(Animation animation) {  }
        });
    }

    @Override
    public void viewClick(String tag) {
        if (tag != null) {
            if (tag.equals(ConstantTable.EVENT_SCANNING)) {
                // Cleared here so the guard in start2getNearbyDevice lets the new search begin.
                findTime = 0;
                start2getNearbyDevice();
            } else if (tag.equals(ConstantTable.EVENT_BACK)) {
                finish();
            }
        }
    }

    /**
     * Starts a fresh search: shows a loading dialog, clears the previous MAC, sets the first RSSI
     * floor and launches the first 3000 ms scan; the rest of the search runs in the two callbacks.
     */
    private void start2getNearbyDevice() {
        if (this.findTime > 0)
            return;
        mTextView4LiudouTip.setText("");
        showNoCancelLoading(getBaseContext().getResources().getString(R.string.scanning_ongoing_tip));
        mBtnScanning.setText(getBaseContext().getResources().getString(R.string.scanning_ongoing_tip));
        mStrMacaddress = "";
        mSearchRSSI = ConstantTable.RSSI_THRESHOLD;
        findTime = 1;
        mBleManger = new BLEManger(this, new BLEManger.BLEScanResultCallback() {
            @Override
            public void onBLeScan(IBeacon beacon) {
                // For example, with a floor of -80, beacons at -75 and then -70 are each taken and
                // the floor ends at -70; a later one at -72 is ignored.
                if (beacon.getRssi() > mSearchRSSI) {
                    mSearchRSSI = beacon.getRssi();
                    mStrMacaddress = beacon.getMac();
                }
            }
        }, new BLEManger.BLEScanStopCallback() {
            @Override
            public void onBLeScanStop() {
                // The first stop raises findTime from 1 to 2, so cases 2 to 6 cover the five
                // rescans; after the sixth scan it is 7, no case matches, and the search ends.
                ++findTime;
                // Nothing found yet: rescan with alternating RSSI thresholds for a limited number of rounds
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
                    }
                }

                // Reached when a MAC was found or all six rounds are used; resetting to 0 lets the
                // next tap start a new search.
                findTime = 0;
                hideNoCancelLoading();
                if (mStrMacaddress.length() < 2) {
                    mBtnScanning.setText(getBaseContext().getResources().getString(R.string.scanning_more));
                } else {
                    mBtnScanning.setText(getBaseContext().getResources().getString(R.string.re_scanning));
                    navi2KidDetail();
                }
            }
        });

        mBleManger.setScanPeriod(3000);
        mBleManger.startDiscovery();
    }

    private void navi2KidDetail() {
        // Without a live main screen or a kid whose MAC matches, the screen stays open and shows
        // the not-found text, then the MAC label and the scanned MAC.
        if (MainActivity.mainActivity == null) {
            mTextView4LiudouTip.setText(getStringFromValues(R.string.detecting_no) +
                    "," + getStringFromValues(R.string.mac) + mStrMacaddress);
            return;
        }

        IdaKidInfo kid = MainActivity.mainActivity.getKidByMac(mStrMacaddress);
        if (kid == null) {
            mTextView4LiudouTip.setText(getStringFromValues(R.string.detecting_no) +
                    "," + getStringFromValues(R.string.mac) + mStrMacaddress);
            return;
        }

        // The kid is passed through the shared session, not the intent; the detail screen reads
        // and removes this key when it starts.
        localSession session = localSession.getSession();
        session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);
        Intent it = new Intent(this, KidDetail4DeviceDetectorActivity.class);
        startActivity(it);
        // Finishing here takes this screen off the back stack, which is why the detail screen's
        // back button starts a new one.
        finish();
    }

    @Override
    public void alertClick() {

    }

    @Override
    public void backButtonCkick() {
        finish();
    }
}
