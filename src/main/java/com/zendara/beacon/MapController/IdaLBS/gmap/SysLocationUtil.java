package com.zendara.beacon.MapController.IdaLBS.gmap;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class SysLocationUtil {

    private static SysLocationUtil mInstance = null;
    private Context mCt = null;

    /**
     * Registers for network-provider updates every 2000 ms with no minimum distance. The best
     * provider computed from the criteria is used only for the last-known lookup, whose result is
     * discarded; with no provider enabled there is none, and that lookup is skipped.
     */
    public SysLocationUtil(Context context)
    {
        mCt = context.getApplicationContext();

        // Build the provider criteria
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Find the name of the provider you want to use
        String provider = ((LocationManager)mCt.getSystemService(Context.LOCATION_SERVICE)).getBestProvider(criteria, true);

        LocationManager locationManager = (LocationManager)mCt.getSystemService(Context.LOCATION_SERVICE);// 初始化LocationManager对象
        locationManager.getBestProvider(criteria, true);

        // Register the listener with the Location Manager to receive location updates
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0,
                locationListener);

        if (provider != null)
            locationManager.getLastKnownLocation(provider);// 获取最佳定位方式的最近位置

    }
    /**
     * The first context's application context is kept for the lifetime of the process, and the
     * check is unsynchronized.
     */
    public static SysLocationUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SysLocationUtil(context);
        }
        return mInstance;
    }

    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            updateWithNewLocation(location);
        }

        // provider被用户关闭后调用
        public void onProviderDisabled(String provider) {
            // A null location means the provider was disabled; the callback is not notified in
            // that case, and only a log line is written.
            updateWithNewLocation(null);
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }
    };

    private OnLocationChangeCallback onLocationChangeCallback = null;
    public void setOnLocationChange(OnLocationChangeCallback onLocationChangeCallback)
    {
        this.onLocationChangeCallback = onLocationChangeCallback;
    }

    public interface OnLocationChangeCallback {
        void onLocationChange(double lat, double lng);
    }

    private void updateWithNewLocation(Location location) {
        String latLongString;
        if (location != null) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            latLongString = "纬度:" + lat + "\n经度:" + lng;
            if ( onLocationChangeCallback != null)
            {
                onLocationChangeCallback.onLocationChange(location.getLatitude(),location.getLongitude());
            }
        } else {
            latLongString = "无法获取地理信息";
        }
        Log.e("*********","您当前的位置是:\n" + latLongString);
    }
}
