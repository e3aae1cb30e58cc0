/*
 * Holds the map-ready callback; IdaBaiduMap stores it in setMap and reads it when its delayed
 * ready task runs.
 */
package com.zendara.beacon.MapController.IdaMap;

public class IdaMapEntity
{
    protected IdaMapView.MapReady2UseCallback mapReady2UseCallback = null;
    public void setMapReady2UseCallback(IdaMapView.MapReady2UseCallback mapReady2UseCallback)
    {
        this.mapReady2UseCallback = mapReady2UseCallback;
    }

    public IdaMapView.MapReady2UseCallback getMapReady2UseCallback()
    {
        return mapReady2UseCallback;
    }
}
