package com.zendara.beacon.MapController.IdaLBS.baidu;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zendara.beacon.MapController.IdaLBS.IdaLocationInterface;
import com.zendara.beacon.MapController.IdaLBS.gmap.GMapLocationUtil;
import com.zendara.beacon.MapController.IdaLBS.gmap.SysLocationUtil;
import com.zendara.beacon.MapController.IdaMap.WGS84ToGCJ02;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.nethelper.NetHelpHandler;
import com.zendara.beacon.util.nethelper.NetHelpInterface;
import com.zendara.beacon.util.nethelper.NetHelpMessage;

import java.util.List;
import java.util.Locale;

/**
 * Location provider for the Baidu map mode, built on Android's location service: network fixes
 * come from SysLocationUtil and, in high accuracy mode, GPS fixes every GPS_UPDATE_TIME seconds.
 * Fixes are kept in GCJ-02, the frame every caller converts to BD-09 with GCJ02ToBD09ll.
 */
public class BDLocationUtil implements IdaLocationInterface, SysLocationUtil.OnLocationChangeCallback {
    private static final String TAG = "BDLocationUtil";
    /**
     * Pi scaled by 3000/180; it sets the frequency of the small sine and cosine terms in both
     * BD-09 conversions.
     */
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private Context mCt = null;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays at -1.0 until the first fix, as in GMapLocationUtil.
     */
    private double mLat = -1.0;
    private double mLn = -1.0;
    private String mStrLocation = "";
    private boolean mbStarted = false;
    private boolean mbUseGps = false;
    /**
     * Set by initParams from the constructor; a span of 0 would let every fix start an address
     * lookup.
     */
    private long mScanSpan = 0;
    /**
     * The address is looked up again at most once per scan span.
     */
    private long mLastGeoTime = 0;

    private final LocationListener mGpsListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Registered with the main looper, so GPS fixes arrive on the main thread.
            onLocationChange(location.getLatitude(), location.getLongitude());
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public BDLocationUtil(Context context) {
        mCt = context;
        initParams();
    }

    /**
     * GPS_UPDATE_TIME (seconds) is the GPS interval; LOCATION_MODE 0 (high accuracy) adds GPS to
     * the network fixes, other modes and a mode chosen by the user use the network only. Takes
     * effect at the next startMonitor.
     */
    @Override
    public void initParams() {
        // Seconds to milliseconds in long arithmetic; for example, 30 gives 30000.
        mScanSpan = ConstantTable.GPS_UPDATE_TIME * 1000L;
        mbUseGps = !ConstantTable.LOCATION_MODE_BY_USER && ConstantTable.LOCATION_MODE == 0;
    }

    @Override
    public void startMonitor() {
        // Keeps the callback and the GPS listener from being registered twice.
        if (mbStarted) {
            return;
        }
        mbStarted = true;
        SysLocationUtil.getInstance(mCt).setOnLocationChange(this);
        LocationManager lm = (LocationManager) mCt.getSystemService(Context.LOCATION_SERVICE);
        // Requesting updates from a provider the device lacks throws IllegalArgumentException,
        // hence the check. A minimum distance of 0 means time alone limits updates.
        if (mbUseGps && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, mScanSpan, 0, mGpsListener,
                    Looper.getMainLooper());
        }
        // Seeds position and address from the newest last known fix, as GMapLocationUtil does.
        Location last = null;
        // Every provider is read, including ones this class never requests updates from.
        for (String provider : lm.getAllProviders()) {
            Location known = lm.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime())) {
                last = known;
            }
        }
        // With no last known fix, position stays at -1.0 and the address stays empty until the
        // first live fix.
        if (last != null) {
            onLocationChange(last.getLatitude(), last.getLongitude());
        }
    }

    /**
     * SysLocationUtil keeps its network registration; only its callback is dropped.
     */
    @Override
    public void stopMonitor() {
        if (!mbStarted) {
            return;
        }
        mbStarted = false;
        SysLocationUtil.getInstance(mCt).setOnLocationChange(null);
        ((LocationManager) mCt.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mGpsListener);
    }

    /**
     * A WGS-84 fix from either source.
     */
    @Override
    public void onLocationChange(final double lat, final double lng) {
        // The stored fix is GCJ-02, with x as latitude and y as longitude. The address lookup
        // below still uses the raw WGS-84 values.
        IdaPoint pt = WGS84ToGCJ02.getInstance().transformFromWGSToGCJ(lat, lng);
        mLat = pt.x;
        mLn = pt.y;
        long now = System.currentTimeMillis();
        // mLastGeoTime starts at 0, so the first fix always looks up. With a 30000 ms span, fixes
        // at 0 s and 10 s give one lookup only.
        if (now - mLastGeoTime >= mScanSpan) {
            mLastGeoTime = now;
            NetHelpHandler.getHandler().start(new NetHelpInterface() {
                @Override
                public NetHelpMessage doHndler() {
                    String address = getAddressOf(lat, lng);
                    // A failed lookup keeps the previous address. The field is written from the
                    // worker thread.
                    if (address != null) {
                        mStrLocation = address;
                    }
                    return null;
                }

                @Override
                public void callBack(NetHelpMessage result) {

                }
            });
        }
    }

    /**
     * Blocking Geocoder lookup; null when nothing is found.
     */
    private String getAddressOf(double lat, double lng) {
        try {
            // Geocoder blocks on the network, which is why both callers run this through
            // NetHelpHandler. Any exception ends as null.
            List<Address> addresses = new Geocoder(mCt, Locale.getDefault()).getFromLocation(lat, lng, 1);
            if (addresses == null || addresses.size() == 0) {
                Log.e(TAG, "No Address.....");
                return null;
            }
            return GMapLocationUtil.getLocationDetail(addresses.get(0));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    /**
     * x, y: a BD-09 latitude and longitude, as Baidu's geocoder takes them. The point is turned
     * back to GCJ-02 for Android's Geocoder; the address reaches the callback on the main thread,
     * and nothing does when none is found.
     */
    @Override
    public void geodecode(double x, double y, final IdaGeodecodeCallBack call) {
        if (call == null) {
            return;
        }
        // This is the inverse of GCJ02ToBD09ll: remove the 0.0065 longitude and 0.006 latitude
        // offsets, then undo the radius and angle terms with opposite signs.
        double bx = y - 0.0065;
        double by = x - 0.006;
        double z = Math.sqrt(bx * bx + by * by) - 0.00002 * Math.sin(by * X_PI);
        double theta = Math.atan2(by, bx) - 0.000003 * Math.cos(bx * X_PI);
        final double lat = z * Math.sin(theta);
        final double lng = z * Math.cos(theta);
        NetHelpHandler.getHandler().start(new NetHelpInterface() {
            @Override
            public NetHelpMessage doHndler() {
                final String address = getAddressOf(lat, lng);
                if (address != null) {
                    // Posted so that the callback may touch views.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            call.onGeodecodeFinish(address);
                        }
                    });
                }
                return null;
            }

            @Override
            public void callBack(NetHelpMessage result) {

            }
        });
    }

    @Override
    public double getLatitude() {
        return mLat;
    }

    @Override
    public double getLongitude() {
        return mLn;
    }

    @Override
    public String getAddress() {
        return mStrLocation;
    }

    /**
     * GCJ-02 to BD-09: x is the BD-09 latitude and y the longitude.
     */
    @Override
    public IdaPoint GCJ02ToBD09ll(double lat, double lng) {
        // The terms are added here and subtracted in geodecode; the two must stay mirrored.
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
        return new IdaPoint(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }
}
