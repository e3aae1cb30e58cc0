/*
 * Lazily created singleton that builds the map implementation for a map mode: Baidu mode gives
 * IdaBaiduMap and any other mode gives IdaGoogleMap. Either one is bound to the view with the
 * given id.
 */
package com.zendara.beacon.MapController.IdaMap;

import android.app.Activity;
import android.view.View;

import com.zendara.beacon.MapController.IdaLBS.IdaLocationUtil;
import com.zendara.beacon.MapController.IdaMap.Baidu.IdaBaiduMap;
import com.zendara.beacon.MapController.IdaMap.GMap.IdaGoogleMap;

public class IdaMapFactory
{
    private static IdaMapFactory idaMapFactoryInstance = null;
    public static IdaMapFactory getInstance()
    {
        if (idaMapFactoryInstance == null)
            idaMapFactoryInstance = new IdaMapFactory();
        return idaMapFactoryInstance;
    }
    private IdaMapFactory() {}
    public IdaMapView createMap(Activity ct, int id, IdaLocationUtil.MAPMODE mapmode, IdaMapView.MapReady2UseCallback call)
    {
        // In Baidu mode IdaBaiduMap casts this view to MapView, so the id must name one.
        View view = ct.findViewById(id);
        IdaMapView mapView;
        if (mapmode == IdaLocationUtil.MAPMODE.Baidu)
            mapView = new IdaBaiduMap();
        else
            mapView = new IdaGoogleMap();
        mapView.setMap(view, call);
        return mapView;
    }
}
