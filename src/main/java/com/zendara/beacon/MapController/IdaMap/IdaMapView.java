/*
 * Provider-neutral map contract covering lifecycle forwarding, camera and marker calls, snapshots,
 * nearby POI loading and a call info window. It also defines the callback types and IdaPoiInfo,
 * which carries a point between provider and caller.
 */
package com.zendara.beacon.MapController.IdaMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.List;

public interface IdaMapView
{
    public static interface MapReady2UseCallback
    {
        void onReady();
    }
    /**
     * As filled and read by IdaBaiduMap, posX holds latitude and posY holds longitude.
     */
    public static class IdaPoiInfo
    {
        public double posX = 0;
        public double posY = 0;
        /**
         * May hold several numbers separated by commas; AddWindowInfo dials only the first.
         */
        public String phoneNum = "";
        public String name = "";
        public IdaPoiInfo(String phoneNum, String name, double posX, double posY)
        {
            this.phoneNum = phoneNum;
            this.name = name;
            this.posX = posX;
            this.posY = posY;
        }
    }
    public static interface LoadPOICallback
    {
        void onResultCallBack(List<IdaPoiInfo> poiList);
    }
    public static interface SnapshotReadyCallback
    {
        public void onSnapshotReady(Bitmap snapshot);
    }

    public void onResume();
    public void onPause();
    public void onDestroy();
    public void onStart();
    public void onStop();

    /**
     * Call before the other map methods, which use the map bound here.
     */
    public void setMap(View mapView, IdaMapView.MapReady2UseCallback callback);
    public void moveToPosition(double lt, double lg);
    public void updateHeaderPosition(double lt, double lg, boolean bFirstLoad);
    public void updateMarker(double lt, double lg, Bitmap icon);
    public void snapshot(IdaMapView.SnapshotReadyCallback callback);


    public void loadPoi(Context ct, double lat, double lon, IdaMapView.LoadPOICallback callback);
    public void AddWindowInfo(IdaMapView.IdaPoiInfo idaPoiInfo);
}
