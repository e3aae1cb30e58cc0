/*
 * Each connectivity broadcast re-reads the active network, records a coarse status of WIFI, MOBILE
 * or NetWorkConnectionErr in a static field, records the network type in lastType, and notifies an
 * optional per-instance callback. The status starts as NetWorkConnectionErr until the first
 * broadcast arrives.
 */
package com.zendara.beacon.util.nethelper.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zendara.beacon.util.StatusCode;

/**
 * 监听网络连接变化，并通过回调通知.
 */
public class NetConnectionReceiver extends BroadcastReceiver {


    /** 上一次的网络类型 */
    public static int lastType = -1;

    private static StatusCode NET_STATUS = StatusCode.NetWorkConnectionErr;

    public static synchronized StatusCode getStatus() {
        return NET_STATUS;
    }

    public static synchronized void setStatus(StatusCode netStatus) {
        NET_STATUS = netStatus;
    }

    /**
     * Per-instance, so only the registered receiver object that had it set reports changes.
     */
    private NetChangeCallback mNetChangeCallback = null;

    public void setNetChangeCallback(NetChangeCallback mNetChangeCallback) {
        this.mNetChangeCallback = mNetChangeCallback;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // No active network, or background data switched off, both count as disconnected.
        if (info == null || !connectivity.getBackgroundDataSetting()) {
            lastType = -1;
            NET_STATUS = StatusCode.NetWorkConnectionErr;
            Log.d("Test", "网络断开");
            if (mNetChangeCallback != null)
                mNetChangeCallback.onChange(false, -1);
        } else {
            String name = info.getTypeName();
            int type = info.getType();
            // Reports true whenever an active network exists, even when the check below then
            // records NetWorkConnectionErr because it is not yet connected.
            if (mNetChangeCallback != null)
                mNetChangeCallback.onChange(true, type);
            Log.d("Test", "网络状态:" + type);
            Log.d("Test", "网络状态:" + name);
            // Status is recomputed on every broadcast, as the same type can connect or drop.
            if (info.isConnected()) {
                // TYPE_WIFI gives WIFI; any other connected type, such as mobile or ethernet,
                // gives MOBILE.
                if (type == ConnectivityManager.TYPE_WIFI)
                    NET_STATUS = StatusCode.WIFI;
                else
                    NET_STATUS = StatusCode.MOBILE;
            } else
                NET_STATUS = StatusCode.NetWorkConnectionErr;
            // Records the type even when the network is not connected.
            lastType = type;
        }
    }

    /**
     * isConnection false always arrives with type -1.
     */
    public interface NetChangeCallback {
        void onChange(boolean isConnection, int type);
    }
}
