// Stand-in for com.baidu.mapapi.overlayutil.PoiOverlay (source from Baidu's map demo, not in the
// SDK jar): one marker per point of a POI search result, carrying its index in the extra info.
package com.baidu.mapapi.overlayutil;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay extends OverlayManager {
    private PoiResult mPoiResult = null;

    public PoiOverlay(BaiduMap baiduMap) {
        super(baiduMap);
    }

    public void setData(PoiResult poiResult) {
        mPoiResult = poiResult;
    }

    @Override
    public List<OverlayOptions> getOverlayOptions() {
        if (mPoiResult == null || mPoiResult.getAllPoi() == null) {
            return null;
        }
        List<OverlayOptions> markers = new ArrayList<OverlayOptions>();
        for (int i = 0; i < mPoiResult.getAllPoi().size(); i++) {
            if (mPoiResult.getAllPoi().get(i).location == null) {
                continue;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("index", i);
            // These markers get no icon, so MapView neither draws nor hits them; the demo gives
            // each a numbered icon.
            markers.add(new MarkerOptions().extraInfo(bundle)
                    .position(mPoiResult.getAllPoi().get(i).location));
        }
        return markers;
    }

    /** Taps on its markers are not handled (the demo's onPoiClick returns false). */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
