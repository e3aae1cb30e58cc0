/*
 * Receives broadcasts from the push library, logs them, and handles custom messages whether or not
 * the main activity is running. onReceive branches on the action: a notification tap opens
 * LoginActivity, and a custom message goes to processCustomMessage. That method builds a
 * package-limited internal intent carrying JPushHandler.MESSAGE_TOKEN, the content type as
 * "message" and the extra JSON. When MainActivity.mainActivity is set the intent is broadcast to
 * JPushHandler.MessageReceiver. Otherwise, if login info can be found, the JSON is parsed here for
 * "alert", "sos", "sos_found" or "logout" and a notification is shown through NotificationUtil,
 * using the mContext field set just before.
 */
package com.zendara.beacon.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.zendara.beacon.R;
import com.zendara.beacon.activity.LoginActivity;
import com.zendara.beacon.activity.MainActivity;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.framework.NotificationUtil;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class JPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";
    /**
     * Set only in the closed-app branch of processCustomMessage; every helper that shows a
     * notification reads it, so those helpers are reached only after that assignment.
     */
    private Context mContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // The ID is only logged here; storing it is done by JPushHandler.getJPushRegID.
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
            processCustomMessage(context, bundle);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 用户点击打开了通知");

            //打开自定义的Activity
            Intent i = new Intent(context, LoginActivity.class);
            // Copies all push extras so LoginActivity can read them; NEW_TASK is required when
            // starting an activity from a receiver's context, and CLEAR_TOP removes activities
            // above an existing LoginActivity.
            i.putExtras(bundle);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            // Reads false when the extra is absent.
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
        } else {
            Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        // Notification ID is stored as an int and connection state as a boolean; every other key
        // is read as a string, so a non-string value prints as null.
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)){
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    private void processCustomMessage(Context context, Bundle bundle) {
        // The content-type extra, not the message body, picks the handler, for example "alert" or
        // "sos".
        String message = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        Intent msgIntent = new Intent("com.example.jpushdemo.MESSAGE_RECEIVED_ACTION");
        // Limiting the intent to this package keeps the broadcast inside the app.
        msgIntent.setPackage(context.getPackageName());
        msgIntent.putExtra("token", JPushHandler.MESSAGE_TOKEN);
        msgIntent.putExtra("message", message);
        // "extras" is attached only when the text parses as a JSON object with at least one key;
        // "{}", an array or malformed text leaves it out, so later handlers read null.
        if (!JPushUtil.isEmpty(extras)) {
            try {
                JSONObject extraJson = new JSONObject(extras);
                if (null != extraJson && extraJson.length() > 0) {
                    msgIntent.putExtra("extras", extras);
                }
            } catch (JSONException e) {

            }

        }
        
        // The running activity receives all types through the broadcast, including "user" and
        // "close_sos"; the closed-app path below handles only four types and drops the rest.
        if (MainActivity.mainActivity != null) {
            context.sendBroadcast(msgIntent);
        } else {
            // App is not running: show notifications directly
            mContext = context;

            // Without a user ID from memory or preferences nothing is shown.
            if (hasLoginInfo(context) && message != null) {

                if (message.equals("alert")) {

                    processAlertEventForCloseApp(msgIntent);
                } else if (message.equals("sos")) {

                    processSOSForCloseApp(msgIntent);
                } else if(message.equals("sos_found")) {

                    processSOSFound(msgIntent);
                } else if(message.equals("logout")) {

                    processLogout();
                }
            }
        }
    }
    
    /**
     * A userId of -1 means not logged in; the preferences are tried once before giving up.
     */
    private boolean hasLoginInfo(Context context) {

    	if(NetServiceHelper.userId == -1){
    		reloadLoginInfo(context);
    		
    		if(NetServiceHelper.userId == -1){
    			return false;
    		}
    	}
    	
    	return true;
	}

	/**
	 * Reads "name" and "id" from the login preferences; a missing "id" leaves userId at -1.
	 */
	private void reloadLoginInfo(Context context) {
		
		SharedPreferences spLoginInfo = context.getSharedPreferences(
				ConstantTable.SPNAME_LOGIN_INFO, Context.MODE_PRIVATE);
		
		NetServiceHelper.userName = spLoginInfo.getString("name", "");
		NetServiceHelper.userPwd = NetServiceHelper.userName;
		NetServiceHelper.userId = new Integer(spLoginInfo.getInt("id", -1));  
		
	}

	private void processLogout() {
		
		// Clears the stored profile first, then shows a notification that opens LoginActivity.
		MainActivity.cleanAppProfile(mContext);
		
		NotificationUtil.getInstance().showNotification(mContext, 
				mContext.getResources().getString(R.string.tip),
				mContext.getResources().getString(R.string.login_already),
				LoginActivity.class);
	}

	private void processSOSFound(Intent intent) {
    	
		String sosFound = intent.getStringExtra("extras");
		
		// Missing or empty extras are ignored; malformed JSON is printed and dropped without a
		// notification.
		if (sosFound != null && sosFound.length() >= 1) {
			JSONObject jsonData = null;
			try {
				jsonData = new JSONObject(sosFound);
				if (jsonData == null) {
					return;
				}
					
				parseSOSFoundObject(jsonData);
								
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
    
    private void parseSOSFoundObject(JSONObject jsonData) throws JSONException {

		// Only known keys are read; a value of the wrong type throws JSONException, which
		// processSOSFound catches, so nothing is shown.
		Iterator<String> it = jsonData.keys();
		HashMap<String,Object> ret = new HashMap<String,Object>();
		
		int id = -1;
		int kid_id=-1;
		String kid_name = "";
		String source = "";
		String wechat_user = "";
		double found_lng= 0.0;
		double found_lat= 0.0;
		String found_loc = "";
		while (it.hasNext()) {

			String key = it.next();
			if(key.equals("id")){
				id = jsonData.getInt("id");
			}else if(key.equals("found_longitude")){
				found_lng = jsonData.getDouble("found_longitude");
			}else if(key.equals("found_latitude")){
				found_lat = jsonData.getDouble("found_latitude");
			}else if(key.equals("found_location")){
				found_loc = jsonData.getString("found_location");
			}else if(key.equals("kid_id")){
				kid_id = jsonData.getInt("kid_id");
			}else if(key.equals("kid_name")){
				kid_name = jsonData.getString("kid_name");
			}else if(key.equals("source")){
				source= jsonData.getString("source");
			}else if(key.equals("wechat_user")){
				wechat_user = jsonData.getString("wechat_user");
			}
		}
		// Shown only when "kid_id" was present. Example: {"kid_id":3,"kid_name":"Ann"} passes
		// "Ann" plus the sos_found_kid_tip string, then "Ann".
		if(kid_id != -1){
			
			NotificationUtil.getInstance().showNotification(mContext, kid_name +
					mContext.getString(R.string.sos_found_kid_tip), kid_name);
		}
	}
    
    private void processSOSForCloseApp(Intent intent) {
		
		String sos = intent.getStringExtra("extras");
		
		// Same guard as processSOSFound: empty extras are skipped and parse errors are printed.
		if (sos != null && sos.length() >= 1) {
			JSONObject jsonData = null;
			try {
				jsonData = new JSONObject(sos);
				if (jsonData == null) {
					return;
				}
					
				parseSOSObjectForCloseApp(jsonData);
								
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
    
    private void parseSOSObjectForCloseApp(JSONObject jsonData) throws JSONException {

    	Iterator<String> it = jsonData.keys();
		HashMap<String,Object> ret = new HashMap<String,Object>();
		
		int kid_id=-1;
		String kid_name = "";
		while (it.hasNext()) {

			String key = it.next();
			if(key.equals("kid_id")){
				kid_id = jsonData.getInt("kid_id");
			}else if(key.equals("kid_name")){
				kid_name = jsonData.getString("kid_name");
			}
		}
		// Needs "kid_id"; the kid name goes out with the sos_invisible_tip string.
		if(-1 != kid_id){
			
			NotificationUtil.getInstance().showNotification(mContext, kid_name, 
					mContext.getString(R.string.sos_invisible_tip));				
		}		
	}

    private void processAlertEventForCloseApp(Intent intent) {
		
		String alert = intent.getStringExtra("extras");
		
		// Blank extras, as judged by JPushUtil.isEmpty, produce no notification.
		if (!JPushUtil.isEmpty(alert)) {
			remindUserByJPushForCloseApp(alert);
		}
	}
	
	/**
	 * Shows a notification for an alert event received while the app is closed.
	 * @param alert alert payload as JSON
	 */
	private void remindUserByJPushForCloseApp(String alert) {

		JSONObject jsonData = null;
		Map ret = null;
		try {
			jsonData = new JSONObject(alert);
			if (jsonData == null) {
				return;
			}
				
			// If parsing throws, ret stays null and nothing is shown; otherwise a map is always
			// returned, so the notification appears even without "kid_name", with a null name.
			ret = parseAlertEventObjectForCloseApp(jsonData);
							
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		//Notification
		if(ret != null){
			
			NotificationUtil.getInstance().showNotification(mContext, (String)ret.get("kid_name"), 
					mContext.getString(R.string.gone));			
		}
	}

	/**
	 * Collects date, first kid ID, "alertby" and "kid_name" into a map; the caller uses only
	 * "kid_name".
	 */
	private HashMap parseAlertEventObjectForCloseApp(JSONObject jsonData) throws JSONException {
		
		Iterator<String> it = jsonData.keys();
		HashMap<String, Object> ret = new HashMap<String, Object>();

		while (it.hasNext()) {

			String key = it.next();

			if (key.equals("timestamp")) {
				ret.put("date", NetServiceHelper.getDate(jsonData.getString("timestamp")));
			} else if (key.equals("kids")) {
				JSONArray kids = jsonData.getJSONArray("kids");
				if (kids.length() > 0) {
					// Only the first element of "kids" is kept; an empty array leaves "kid" out of
					// the map.
					ret.put("kid", (Integer) kids.get(0));
				}
			} else if (key.equals("alertby")) {
				ret.put("alertby", jsonData.getInt("alertby"));
			} else if (key.equals("kid_name")) {
				ret.put("kid_name", jsonData.getString("kid_name"));
			}
		}

		return ret;
	}
}
