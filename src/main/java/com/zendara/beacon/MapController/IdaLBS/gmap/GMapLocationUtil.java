/*
 * Tracks the device position through the Google Play services fused location provider and caches
 * the latest coordinates and a reverse-geocoded address. The constructor builds and connects a
 * GoogleApiClient on the NetHelpHandler background. Once the client connects, updates are
 * registered, and each fix passes through updateLocationValue and then getReverseGeo on that
 * background. getReverseGeo records in SharedPreferences whether the address lies in China, and
 * while that flag is set later fixes are shifted from WGS84 to GCJ02. Callers read the cached
 * values through the getters.
 */
package com.zendara.beacon.MapController.IdaLBS.gmap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.zendara.beacon.MapController.IdaLBS.IdaLocationInterface;
import com.zendara.beacon.MapController.IdaMap.WGS84ToGCJ02;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.nethelper.NetHelpHandler;
import com.zendara.beacon.util.nethelper.NetHelpInterface;
import com.zendara.beacon.util.nethelper.NetHelpMessage;

import java.util.List;
import java.util.Locale;

public class GMapLocationUtil implements LocationListener, IdaLocationInterface {
    private static final String TAG = "GMapLocationUtil";
    private GoogleApiClient  mGoogleApiClient;
    private Context mCt = null;
    /**
     * Latitude and longitude of the last fix, in GCJ02 if mbInChina was set when it arrived; both
     * are -1.0 until the first fix.
     */
    private double mLat = -1.0;
    private double mLn = -1.0;
    /**
     * Address text from the last successful lookup; it stays empty until one succeeds and keeps
     * its old value when a lookup fails.
     */
    private String mStrLocation = "";
    /**
     * Prevents registering the listener twice; it is set when updates are requested and cleared by
     * stopLocationUpdates.
     */
    private boolean mbStartLocationUpdates = false;
    /**
     * Loaded from preferences before connecting and changed by getReverseGeo, so a detected
     * country change only affects fixes that arrive after that lookup.
     */
    private boolean mbInChina = false;

    public GMapLocationUtil(Context context)
    {
        mCt = context;
        // Because the client is created on the background, the getters return the -1.0 and empty
        // defaults until a connection and a first fix have completed.
        NetHelpHandler.getHandler().start(new NetHelpInterface() {
            @Override
            public NetHelpMessage doHndler() {
                createGoogleClient();
                return null;
            }

            @Override
            public void callBack(NetHelpMessage result) {

            }
        });
    }

    public  void readRegionConfig()
    {
        if ( mCt != null) {
            SharedPreferences sp = mCt.getSharedPreferences("GMapLocationUtile", Context.MODE_PRIVATE);
            // Defaults to false when nothing has been saved, so a first run treats positions as
            // outside China.
            mbInChina = sp.getBoolean("zh",false);
        }
    }

    private void saveRegionConfig(boolean bInChina)
    {
        if ( mCt != null) {
            SharedPreferences.Editor editor = mCt.getSharedPreferences("GMapLocationUtile", Context.MODE_PRIVATE).edit();
            // clear() followed by commit wipes the whole preference file, and the flag is then
            // written and committed again.
            editor.clear().commit();
            editor.putBoolean("zh",bInChina);
            editor.commit();
        }
    }

    private void createGoogleClient()
    {
        // Loaded before connecting so that the first fix is converted, or not, according to the
        // last known region.
        readRegionConfig();
        mGoogleApiClient = new GoogleApiClient.Builder(mCt)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        // Called on every successful connect, including reconnects; the flag in
                        // startLocationUpdates keeps this to a single registration.
                        startLocationUpdates();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        Log.e("-----HELP-----","GoogleApiClient Conect failed");
                        // Retries by calling connect again directly from the failure callback.
                        mGoogleApiClient.connect();
                    }
                })
                .addApi(LocationServices.API)
                .addApi(Places.PLACE_DETECTION_API)
                .addApi(Places.GEO_DATA_API)
                .build();
        if ( mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    private void startLocationUpdates() {
        // startMonitor can arrive before the background connect finishes; in that case this
        // returns early and onConnected starts the updates later.
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            return;
        }
        if (!mbStartLocationUpdates) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, createLocationRequest(), this);
            mbStartLocationUpdates = true;
            // Seeds the cached values and the address from the provider's last known position so
            // they are filled before the first interval passes; the result is null when no
            // position is cached.
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if ( location != null) {
                updateLocationValue(location);
                startIntentService(location);
            }
        }
    }

    private void stopLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            // The flag is cleared only while connected, which lets a later startMonitor register
            // the listener again.
            mbStartLocationUpdates = false;
        }
    }

    private void updateLocationValue(Location location)
    {
        IdaPoint pt = null;
        // pt.x receives the latitude and pt.y the longitude. Writing the converted values back
        // into the Location means the reverse geocode that follows uses the shifted coordinates.
        if (mbInChina) {
            pt = WGS84ToGCJ02.getInstance().transformFromWGSToGCJ(location.getLatitude(),
                    location.getLongitude());
            mLat = pt.x;
            mLn = pt.y;
            location.setLatitude(mLat);
            location.setLongitude(mLn);
        }
        else {
            mLat = location.getLatitude();
            mLn = location.getLongitude();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e("Google location","OnLocationChanged....");
        // The order matters here: the Location is converted first, and the same possibly modified
        // object is then geocoded.
        updateLocationValue(location);
        startIntentService(location);
    }

    private void getReverseGeo(Location location) {
        // Geocoder.getFromLocation blocks on network I/O, so this method runs only on the
        // NetHelpHandler background.
        Geocoder geocoder = new Geocoder(mCt, Locale.getDefault());
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.size() == 0) {
                Log.e("SYS GEO ERROR", "No Address.....");
            } else {
                Address address = addresses.get(0);
                // Only the country code of the first result decides the region, and the preference
                // is rewritten only when the flag actually flips.
                if ("CN".equalsIgnoreCase( address.getCountryCode())) {
                    if (!mbInChina) {
                        mbInChina = true;
                        saveRegionConfig(mbInChina);
                    }
                }
                else {
                    if ( mbInChina) {
                        mbInChina = false;
                        saveRegionConfig(mbInChina);
                    }
                }
                Log.e("SYS GEI IS OK:", address.toString());
                mStrLocation = getLocationDetail(address);
                Log.e("SYS GEI IS OK:",mStrLocation);
            }
        } catch (Exception e) {
            // IOException from an unavailable geocoder and IllegalArgumentException for
            // out-of-range coordinates both land here, and mStrLocation keeps its previous value.
            Log.e("SYS GEO ERROR...",e.toString());
        }
    }

    public static String getLocationDetail(Address address) {
        String strLocation = "";
        // Only the language code is checked, so en_US and en_GB both take this branch. Each part
        // that is present is prepended with ", ", which gives narrow-to-broad order. For example,
        // locality "Paris", admin area "Ile-de-France" and country "France" yield "Paris,
        // Ile-de-France, France". Other languages append the same parts broad-to-narrow with no
        // separator.
        if (Locale.getDefault().getLanguage().equals("en")) {
            if (address.getCountryName() != null) {
                strLocation = address.getCountryName();
            }
            if (address.getAdminArea() != null) {
                strLocation = address.getAdminArea() + ", " + strLocation;
            }
            if (address.getSubAdminArea() != null) {
                strLocation = address.getSubAdminArea() + ", " + strLocation;
            }
            if (address.getLocality() != null) {
                strLocation = address.getLocality() + ", " + strLocation;
            }
            if (address.getSubLocality() != null) {
                strLocation = address.getSubLocality() + ", " + strLocation;
            }
            if (address.getThoroughfare() != null) {
                strLocation = address.getThoroughfare() + ", " + strLocation;
            }
            if (address.getSubThoroughfare() != null) {
                strLocation = address.getSubThoroughfare() + ", " + strLocation;
            }
        } else {
            if (address.getCountryName() != null) {
                strLocation = address.getCountryName();
            }
            if (address.getAdminArea() != null) {
                strLocation += address.getAdminArea();
            }
            if (address.getSubAdminArea() != null) {
                strLocation += address.getSubAdminArea();
            }
            if (address.getLocality() != null) {
                strLocation += address.getLocality();
            }
            if (address.getSubLocality() != null) {
                strLocation += address.getSubLocality();
            }
            if (address.getThoroughfare() != null) {
                strLocation += address.getThoroughfare();
            }
            if (address.getSubThoroughfare() != null) {
                strLocation += address.getSubThoroughfare();
            }
        }
        return strLocation;
    }

    /**
     * Runs the reverse geocoding of the given location on the background handler.
     */
    protected void startIntentService(final Location location){
        // No service is started here; the lookup runs on the NetHelpHandler background and its
        // result goes into mStrLocation, while callBack ignores the returned null.
        NetHelpHandler.getHandler().start(new NetHelpInterface() {
            @Override
            public NetHelpMessage doHndler() {
                getReverseGeo(location);
                return null;
            }

            @Override
            public void callBack(NetHelpMessage result) {

            }
        });
    }

    protected void startIntentService_BK(Location location){
        // This alternate path hands the Location to FetchAddressIntentService under
        // LOCATION_DATA_EXTRA.
        Intent intent = new Intent(mCt, FetchAddressIntentService.class);
        intent.putExtra(FetchAddressIntentService.GMapConstants.LOCATION_DATA_EXTRA, location);
        mCt.startService(intent).toString();

    }

    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Updates arrive at most every 120 s, including fixes triggered by other apps' requests.
        locationRequest.setFastestInterval(1000 * 120);
        // GPS_UPDATE_TIME is taken as seconds with a floor of 180: a value of 60 gives 180000 ms,
        // and a value of 300 gives 300000 ms.
        if ( ConstantTable.GPS_UPDATE_TIME < 180) {
            locationRequest.setInterval(3 * 60 * 1000);
        }
        else {
            locationRequest.setInterval(ConstantTable.GPS_UPDATE_TIME * 1000);
        }
        // When the user has chosen the mode, balanced power is forced; otherwise LOCATION_MODE is
        // mapped through getLocationMode.
        if (ConstantTable.LOCATION_MODE_BY_USER==true)
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        else
            locationRequest.setPriority(getLocationMode(ConstantTable.LOCATION_MODE));

        return locationRequest;
    }

    public int getLocationMode(int mode) {
        int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

        // 0 maps to high accuracy and 2 to low power; 1 and any other value fall through default
        // to balanced power.
        switch (mode) {
            case 0:
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
            default:
            case 1:
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case 2:
                priority = LocationRequest.PRIORITY_LOW_POWER;
                break;
        }

        return priority;
    }

    @Override
    public void initParams() {

    }

    @Override
    public void geodecode(double x, double y, IdaGeodecodeCallBack call) {
        // No lookup happens without a callback.
        if ( call != null) {
            Geocoder geocoder = new Geocoder(mCt, Locale.getDefault());
            List<Address> addresses = null;
            try {
                // Runs synchronously on the caller's thread, with x passed as latitude and y as
                // longitude. Unlike getReverseGeo, it leaves mbInChina and mStrLocation untouched,
                // and the callback is not called when no address is found or the lookup throws.
                addresses = geocoder.getFromLocation(x, y, 1);
                if (addresses == null || addresses.size() == 0) {
                    Log.e("geodecode", "No Address.....");
                } else {
                    Address address = addresses.get(0);
                    Log.e("SYS GEI IS OK:", address.toString());
                    if (call != null) {
                        call.onGeodecodeFinish(getLocationDetail(address));
                    }
                }
            } catch (Exception e) {
                Log.e("SYS GEO ERROR...", e.toString());
            }
        }
    }

    @Override
    public void startMonitor() {
        // Has no effect until the client is connected; onConnected starts the updates in that
        // case.
        startLocationUpdates();
    }

    @Override
    public void stopMonitor() {
        stopLocationUpdates();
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

    @Override
    public IdaPoint GCJ02ToBD09ll(double lat, double lng) {
        // This backend performs no BD09 conversion and returns the pair unchanged.
        return new IdaPoint(lat,lng);
    }
}
