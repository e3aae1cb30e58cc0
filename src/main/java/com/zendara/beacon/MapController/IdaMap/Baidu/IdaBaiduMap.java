/*
 * Baidu implementation of IdaMapView. It wraps a MapView's BaiduMap for lifecycle forwarding,
 * camera moves, markers and snapshots, and it runs a nearby POI search. loadPoi tries the keywords
 * in PoiKeys one at a time within 1000 m of a point. It drops results that have no phone number or
 * lie farther than 1000 m away. The first keyword that leaves any points has them shown through
 * BDPoiOverlay and reported to the caller. Tapping one of those markers goes through BDCallBackImp
 * to AddWindowInfo, which shows a call button over the point. setMap must come first, and
 * AddWindowInfo uses the context stored by loadPoi.
 */
package com.zendara.beacon.MapController.IdaMap.Baidu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.zendara.beacon.MapController.IdaMap.IdaMapEntity;
import com.zendara.beacon.MapController.IdaMap.IdaMapView;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.BaseActivity;
import com.zendara.beacon.activity.BaseApplication;
import com.zendara.beacon.util.Tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IdaBaiduMap extends IdaMapEntity implements IdaMapView
{
    private MapView mMapView = null;
    private BaiduMap mBaiduMap = null;
    private PoiSearch mPoiSearch = null;
    private LoadPOICallback mLoadPOICallback = null;
    /**
     * Set by loadPoi and used for the overlay icons and the call button; it is null before the
     * first loadPoi.
     */
    private Context mCt = null;

    /**
     * Index into PoiKeys of the keyword being searched; it advances after every empty or failed
     * search, and each loadPoi call starts again from the first keyword.
     */
    private int mPoiSearchIndx = 0;
    /**
     * Tried in this order; once all five return nothing usable, no further search is issued.
     */
    private final String[] PoiKeys = {"美食","机场","火车站","商场", "游乐园"};

    public void onResume()
    {
        mMapView.onResume();
    }
    public void onPause()
    {
        mMapView.onPause();
    }
    public void onDestroy()
    {
        // mPoiSearch exists only after loadPoi has run at least once.
        if (mPoiSearch != null)
            mPoiSearch.destroy();
        mMapView.onDestroy();
    }
    public void onStart()
    {

    }
    public void onStop()
    {

    }

    public void setMap(View mapView, MapReady2UseCallback callback)
    {
        super.setMapReady2UseCallback(callback);
        mMapView = (MapView)mapView;
        mBaiduMap = mMapView.getMap();
        mMapView.showZoomControls(false);
        // Readiness is signalled 100 ms later through a Handler on the calling thread's looper.
        // The callback is read when the task runs, so a callback set in between replaces it.
        new Handler().postDelayed(new Runnable() {
            public void run()
            {
                if(getMapReady2UseCallback() != null)
                    getMapReady2UseCallback().onReady();
            }
        }, 100);
    }
    public void moveToPosition(double lt, double lg)
    {
        final LatLng cenpt = new LatLng(lt, lg);
        if(mBaiduMap != null)
        {
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(
                    new MapStatus.Builder().target(cenpt).build());
            mBaiduMap.setMapStatus(mapStatusUpdate);
        }
    }
    /**
     * Clears every overlay (markers, POI overlay and info window), then recentres. The first load
     * also zooms to level 17; later calls keep the current zoom.
     */
    public void updateHeaderPosition(double lt, double lg, boolean bFirstLoad)
    {
        final LatLng cenpt = new LatLng(lt, lg);
        if (cenpt != null)
        {
            if(mBaiduMap != null)
            {
                try
                {
                    mBaiduMap.clear();
                }
                catch (NullPointerException e)
                {
                    // If clearing throws, the camera is left where it is.
                    return;
                }

                MapStatus  mapStatus;
                if (bFirstLoad)
                    mapStatus = new MapStatus.Builder()
                            .target(cenpt)
                            .zoom(17f)
                            .build();
                else
                    mapStatus = new MapStatus.Builder().target(cenpt).build();
                MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);
                mBaiduMap.setMapStatus(mapStatusUpdate);
            }
        }
    }
    /**
     * Adds one more marker on each call; within this class only the clear in updateHeaderPosition
     * removes earlier ones.
     */
    public void updateMarker(double lt, double lg, Bitmap icon)
    {
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(icon);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(bitmapDescriptor).position(new LatLng(lt, lg));
        mBaiduMap.addOverlay(markerOptions);
    }
    public void snapshot(SnapshotReadyCallback callback) {
        // Wraps Baidu's callback; with a null callback the snapshot is still taken, then dropped.
        mBaiduMap.snapshot(new BaiduMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                if (callback != null)
                    callback.onSnapshotReady(bitmap);
            }
        });
    }

    private MarkerOptions markerOptions4BD;

    //////////////////POI////////////////
    public void loadPoi(Context ct, double lat, double lon, LoadPOICallback callback)
    {
        // One PoiSearch is reused across calls. Its listener is replaced on each call, so results
        // go to the newest listener with its captured center.
        if (mPoiSearch == null)
            mPoiSearch = PoiSearch.newInstance();
        mLoadPOICallback = callback;
        mCt = ct;
        final LatLng center = new LatLng(lat, lon);
        OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener()
        {
            public void onGetPoiResult(PoiResult result)
            {
                // An empty or failed result, which has no point list, moves on to the next keyword;
                // startSearch stops quietly once all five keywords are used.
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR)
                    startSearch(center, ++mPoiSearchIndx);
                else
                {
                    // Filters the result's own list in place through the iterator, so the overlay
                    // and the caller's list below see only the kept points.
                    Iterator<PoiInfo> iter = result.getAllPoi().iterator();
                    while (iter.hasNext())
                    {
                        PoiInfo poi = iter.next();
                        if (poi.phoneNum == null || poi.phoneNum.length() < 1)
                            iter.remove();
                        else
                            if (getDistance(center, poi.location) > 1000)
                                iter.remove();
                    }

                    /*
                    * 三种情况下而不能找到POI，一个是无结果，一个是没有号码的，一个是离得太远的
                    * */
                    if (result.getAllPoi().size() < 1)
                        startSearch(center, ++mPoiSearchIndx);
                    else
                    {
                        PoiOverlay poiOverlay = new PoiOverlay(mBaiduMap);
                        poiOverlay.setData(result);
                        BDPoiOverlay overlay = new BDPoiOverlay(mBaiduMap, mPoiSearch, mCt, new BDCallBackImp());

                        // Makes this overlay the map's marker click listener, replacing any
                        // earlier one, so taps on its markers reach BDCallBackImp.
                        mBaiduMap.setOnMarkerClickListener(overlay);
                        overlay.setData(result);
                        overlay.addToMap();
                        // Moves the camera to fit the markers just added.
                        overlay.zoomToSpan();

                        if (mLoadPOICallback != null)
                        {
                            // Kept points are converted in list order, so item i here is the
                            // marker numbered i + 1; posX gets latitude and posY gets longitude.
                            int poiCount = result.getAllPoi().size();
                            List<IdaPoiInfo> poiList = new ArrayList<IdaPoiInfo>();
                            for (int i = 0; i < poiCount; i++)
                            {
                                PoiInfo poi = result.getAllPoi().get(i);
                                poiList.add(new IdaPoiInfo(poi.phoneNum, poi.name, poi.location.latitude, poi.location.longitude));
                            }
                            mLoadPOICallback.onResultCallBack(poiList);
                        }
                    }
                }
            }
            public void onGetPoiDetailResult(PoiDetailResult result)
            {
                result.getDetailUrl();
            }
        };
        mPoiSearch.setOnGetPoiSearchResultListener(poiListener);

        // Each call starts again at the first keyword. The listener is set first so that the first
        // result reaches it.
        mPoiSearchIndx = 0;
        startSearch(center, mPoiSearchIndx);
    }

    private void startSearch(LatLng center, int indx)
    {
        // After the last keyword the index is 5, so no search is sent, and the caller's callback
        // is never invoked when every keyword comes up empty.
        if (indx >=0 && indx < PoiKeys.length)
        {
            // Logs the field rather than indx; the two match because callers pass the field's
            // value.
            Log.e("POI Searching", String.valueOf(mPoiSearchIndx) + "次");
            // First page only, at most 5 results, so at most five markers appear.
            mPoiSearch.searchNearby(new PoiNearbySearchOption().location(center).radius(1000).pageNum(0).keyword(PoiKeys[indx]).pageCapacity(5));
        }
    }
    /**
     * Only the first comma-separated number is used, after trimming the whole string: " 123,456"
     * gives the tag "123". The button shows the call prefix in red and the name in blue. A tap
     * shows the number through showTip, which needs mCt to be a BaseActivity, and then dials it.
     */
    public void AddWindowInfo(IdaPoiInfo info)
    {
        if (info != null)
            if (info.phoneNum != null && info.phoneNum.length() > 0)
            {
                String phone = info.phoneNum;
                phone = phone.trim();
                String[] phones = phone.split(",");
                Button callButton = new Button(mCt);
                callButton.setBackgroundResource(R.drawable.btn_common_for_kimo_style_2);
                String preTip = mCt.getResources().getString(R.string.call);
                String strMsg = preTip + info.name;
                SpannableStringBuilder style = new SpannableStringBuilder(strMsg);
                style.setSpan(new ForegroundColorSpan(Color.RED), 0, preTip.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//Span.EXCLUSIVE_EXCLUSIVE
                style.setSpan(new ForegroundColorSpan(Color.BLUE), preTip.length(), strMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                callButton.setText(style);
                callButton.setTag(phones[0]);
                callButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ((BaseActivity) mCt).showTip(v.getTag().toString());
                        Tools.Call(mCt, v.getTag().toString());
                    }
                });
                BaseApplication.getInstance().updateFonts(callButton);
                // posX and posY go back into LatLng as latitude and longitude; -54 is the vertical
                // pixel offset given to InfoWindow.
                InfoWindow infoWindow = new InfoWindow(callButton, new LatLng(info.posX, info.posY), -54);
                mBaiduMap.showInfoWindow(infoWindow);
            }
    }

    /**
     * Converts a Baidu point for AddWindowInfo; poiInfo.location must be non-null.
     */
    private void AddInfoWindow(PoiInfo poiInfo)
    {
        if (poiInfo != null)
        {
            AddWindowInfo(new IdaPoiInfo(poiInfo.phoneNum, poiInfo.name, poiInfo.location.latitude, poiInfo.location.longitude));
        }
    }

    /**
     * Spherical law of cosines on a 6371 km earth, returned in metres. Two points 0.01° of
     * latitude apart on one meridian give 0.01 × π/180 × 6371 ≈ 1.112 km, so about 1112 m.
     */
    public double getDistance(LatLng start, LatLng end)
    {
        double lat1 = (Math.PI / 180) * start.latitude;
        double lat2 = (Math.PI / 180) * end.latitude;

        double lon1 = (Math.PI / 180) * start.longitude;
        double lon2 = (Math.PI / 180) * end.longitude;

        double R = 6371; //km
        double d = Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1)) * R;
        return d * 1000;
    }

    /**
     * Bridges overlay marker taps to the info window for the tapped point.
     */
    private class BDCallBackImp implements BDPoiOverlay.ClickCallback
    {
        public void onClick(PoiInfo poiInfo)
        {
            AddInfoWindow(poiInfo);
        }
    }
}
