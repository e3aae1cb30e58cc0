/*
 * Starts and stops the push service for one context, keeps its registration ID, reports that ID to
 * the server, and passes in-app custom messages to the main activity. intJPush initializes and
 * resumes push, then registers a MessageReceiver for the internal message action, and stopJPush
 * unregisters it only if intJPush ran. The registration ID lives in the static
 * NetServiceHelper.JPushID and is filled from the "JPUSH" preferences or from the push library.
 * sendJPushID2ServerAfterVerifyCodeInput posts a runnable that sends the ID and reposts itself
 * until the server accepts it. Acceptance is then persisted in the "JPUSH_2SERVER" preferences.
 */
package com.zendara.beacon.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.util.UUID;

import cn.jpush.android.api.JPushInterface;

import com.zendara.beacon.activity.BaseApplication;
import com.zendara.beacon.activity.MainActivity;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

public class JPushHandler {
    /**
     * Generated once per process; JPushReceiver puts it in the "token" extra and MessageReceiver
     * drops any intent whose token differs, so only broadcasts built in this same process are
     * dispatched.
     */
    static final String MESSAGE_TOKEN = UUID.randomUUID().toString();
    private MessageReceiver mMessageReceiver;
    /**
     * Guards against a second init and against unregistering a receiver that was never registered.
     */
    public boolean mBInitJPush = false;
    public Context mCt = null;

    public JPushHandler(Context mCt) {
        this.mCt = mCt;
    }

    /**
     * Runs once while mBInitJPush is true; a later call does nothing until stopJPush resets the
     * flag.
     */
    public void intJPush() {
        if (!mBInitJPush) {
            JPushInterface.init(mCt);
            JPushInterface.resumePush(mCt);
            registerMessageReceiver();
            mBInitJPush = true;
        }
    }

    /**
     * stopPush runs even when init never happened; only the receiver step depends on the flag.
     */
    public void stopJPush() {
        if (mBInitJPush) {
            mCt.unregisterReceiver(mMessageReceiver);
        }
        mBInitJPush = false;
        JPushInterface.stopPush(mCt);
    }

    public boolean isJPushInitFinish() {
        return mBInitJPush;
    }

    /**
     * Each call creates a new receiver and replaces mMessageReceiver, so stopJPush can unregister
     * only the most recent one.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction("com.example.jpushdemo.MESSAGE_RECEIVED_ACTION");
        mCt.registerReceiver(mMessageReceiver, filter);
    }

    public void sendJPushID2ServerAfterVerifyCodeInput() {
        // Clearing the flag first lets sendRegistrationID2Server go ahead; a delay of 0 still runs
        // the send later on the handler's thread, not inside this call.
        NetServiceHelper.isJPushIDSend2Server = false;
        sendJPushIDHandler.postDelayed(sendJPushIDRunnable, 0);
    }

    /**
     * An ID shorter than 2 characters counts as absent. Lookup goes memory, then the preferences
     * cache, then the push library, which is asked only once init is done. Example: memory "" and
     * cache "" after init asks the library; if it also returns "", the result is false.
     */
    public boolean getJPushRegID() {

        if (NetServiceHelper.JPushID.length() < 2) {
            NetServiceHelper.JPushID = getJPushRegistrationIDFromCache();
        }

        if (NetServiceHelper.JPushID.length() < 2 && 
        		BaseApplication.getInstance().getJpushHandler().isJPushInitFinish()) {
            NetServiceHelper.JPushID = JPushInterface.getRegistrationID(mCt);
            saveJPushRegistrationIDToCache(NetServiceHelper.JPushID);
        }
        return (NetServiceHelper.JPushID.length() >= 2);
    }

    private String getJPushRegistrationIDFromCache() {
        // Also writes the static field, so the returned value and NetServiceHelper.JPushID always
        // match after this call.
        NetServiceHelper.JPushID = mCt.getSharedPreferences(
        		"JPUSH", Context.MODE_PRIVATE).getString("id", "");
        return NetServiceHelper.JPushID;
    }

    private void saveJPushRegistrationIDToCache(String regId) {
        SharedPreferences.Editor editor = mCt.getSharedPreferences(
        		"JPUSH", Context.MODE_PRIVATE).edit();
        // Clearing and committing before the put leaves "id" as the only key in the file.
        editor.clear().commit();
        NetServiceHelper.JPushID = regId;
        editor.putString("id", NetServiceHelper.JPushID);
        editor.commit();
    }
    
    private void saveJPusSend2SeverStatus() {
        SharedPreferences.Editor editor = mCt.getSharedPreferences(
        		"JPUSH_2SERVER", Context.MODE_PRIVATE).edit();
        // Same clear-then-write order, so "to" is the only key stored.
        editor.clear().commit();
        editor.putBoolean("to", true);
        editor.commit();
    }
    
    public void clearJPusSend2SeverStatus() {
        SharedPreferences.Editor editor = mCt.getSharedPreferences(
        		"JPUSH_2SERVER", Context.MODE_PRIVATE).edit();
        editor.clear().commit();
    }
    
    /**
     * Copies the persisted flag into the static field; a missing key reads as false, which lets
     * the next send go ahead.
     */
    public boolean updateJPusSend2SeverStatusByCache() {
        NetServiceHelper.isJPushIDSend2Server = mCt.getSharedPreferences(
        		"JPUSH_2SERVER", Context.MODE_PRIVATE).getBoolean("to", false);
        
        return NetServiceHelper.isJPushIDSend2Server;
    }

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * this object.
     */
    Handler sendJPushIDHandler = new Handler();
    Runnable sendJPushIDRunnable = new Runnable() {
        @Override
        public void run() {
            sendRegistrationID2Server();
        }
    };

    /**
     * Skips the network call once the ID is recorded as sent.
     */
    private void sendRegistrationID2Server() {
        if (!NetServiceHelper.isJPushIDSend2Server) {
            LoginFunction();
        }
    }

    private void LoginFunction() {
        NetServiceHelper.sendJPushRegstration(
        		mCt, new NetServiceHelper.asyHttpResponseCallback() {
            @Override
            public void callBack(int nType, Object obj) {

                // 1 means the registration id was accepted; otherwise retry later
                if (nType == 1) {
                    // the login answer names the user
                    NetServiceHelper.userId = NetServiceHelper.getInt(((java.util.Map) obj).get("usr_id"));
                	// Persisting the flag lets updateJPusSend2SeverStatusByCache report the ID as
                	// sent after a restart.
                	saveJPusSend2SeverStatus();
                } else {
                    // Reposts every 2500 ms with no attempt limit, so retries continue until the
                    // server answers with type 1.
                    sendJPushIDHandler.postDelayed(sendJPushIDRunnable, 2500);
                }
            }
        }, NetServiceHelper.JPushID);
    }

    /**
     * Dispatches by the "message" extra to MainActivity.mainActivity; the intent is ignored when
     * the token differs, the activity or message is null, or the value matches none of the six
     * names.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.example.jpushdemo.MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
                if (!MESSAGE_TOKEN.equals(intent.getStringExtra("token"))) {
                    return;
                }
                String messge = intent.getStringExtra("message");
                Log.e("PUSH", String.valueOf(messge));
                MainActivity activity = MainActivity.mainActivity;
                if(activity!=null && messge!=null){
                	if (messge.equals("alert")) {
	            		activity.processAlertEvent(intent);
	            	} else if (messge.equals("user")) {
	            		activity.processUpdateWatchersEvent(intent);
	            	} else if (messge.equals("close_sos")) {
	            		activity.processCancelSOS(intent);
	            	} else if (messge.equals("sos")) {
	            		activity.processSOS(intent);
	            	} else if (messge.equals("sos_found")) {
	            		activity.processSOSFound(intent);
	            	} else if (messge.equals("logout")) {
	            		activity.processLogout(intent);
	            	}
                }
            }
        }
    }
}
