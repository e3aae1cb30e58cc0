/*
 * Turns a POI search result into numbered map markers and reports taps on them. getOverlayOptions
 * builds one marker per point that has a location. Each marker stores the point's list index in
 * its extra bundle and shows index + 1 on its icon. onMarkerClick reads that index back, looks up
 * the same point in the stored result and hands it to the callback. setData must be called before
 * markers are built or clicked, since both read the stored result.
 */
package com.zendara.beacon.MapController.IdaMap.Baidu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.BaseApplication;
import com.zendara.beacon.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class BDPoiOverlay extends OverlayManager
{
    /**
     * Result that marker building and click lookup both index into; null until setData is called.
     */
    private PoiResult poiResult = null;
    // 搜索相关
    private PoiSearch mPoiSearch = null;
    private Context mCt = null;
    private ClickCallback mClick = null;
    private BaiduMap mBaiduMap = null;

    public BDPoiOverlay(BaiduMap baiduMap, PoiSearch poiSearch, Context ct, ClickCallback clickCallback)
    {
        super(baiduMap);
        mPoiSearch = poiSearch;
        mCt = ct;
        mClick = clickCallback;
        mBaiduMap = baiduMap;
    }

    public void setData(PoiResult result) {
        this.poiResult = result;
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        boolean handled = false;
        if (marker.getExtraInfo() != null)
        {
            // The index is the position in the full list, counting points skipped for having no
            // location, so this lookup still finds the right point when there are gaps.
            int idx = marker.getExtraInfo().getInt("index");

            PoiInfo poiInfo = poiResult.getAllPoi().get(idx);

            if (mClick != null)
                mClick.onClick(poiInfo);
            handled = true;
        }
        // Markers without extra info were not tagged by getOverlayOptions, so false leaves them
        // unhandled.
        return handled;
    }

    public List<OverlayOptions> getOverlayOptions()
    {
        List<OverlayOptions> markerList = null;

        // Returns null rather than an empty list when there is no result or no point list.
        if (poiResult != null && poiResult.getAllPoi() != null)
        {
            markerList = new ArrayList<OverlayOptions>();
            for (int i = 0; i < poiResult.getAllPoi().size(); i++)
            {
                PoiInfo poiInfo = poiResult.getAllPoi().get(i);

                if (poiInfo.location != null) {
                    Bundle extraInfo = new Bundle();
                    extraInfo.putInt("index", i);
                    // Numbers are one-based: the point at index 0 shows "1".
                    int num = i + 1;
                    MarkerOptions markerOptions = new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromBitmap(setNumToIcon(num))).extraInfo(extraInfo)
                            .position(poiInfo.location);

                    markerList.add(markerOptions);
                }
            }
        }
        return markerList;
    }

    /**
     * Draws num in white over a mutable ARGB copy of the pin drawable, so the shared resource
     * bitmap is left untouched and each marker gets its own icon.
     */
    private Bitmap setNumToIcon(int num)
    {
        BitmapDrawable drawable = (BitmapDrawable) mCt.getResources().getDrawable(R.drawable.icon_gcoding);
        Bitmap bitmap = drawable.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setTypeface(BaseApplication.getInstance().getFont());
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        // Two-digit numbers get smaller text so they fit: 9 is drawn at 16dp, 10 at 14dp.
        if(num < 10)
        {
            paint.setTextSize(Tools.dip2px(mCt, 16));
        }
        else
        {
            paint.setTextSize(Tools.dip2px(mCt, 14));
        }
        Rect bound = new Rect();
        String text = String.valueOf(num);
        paint.getTextBounds(text, 0, text.length(), bound);
        // x centres the measured text width with integer division: a 60px-wide bitmap and
        // 20px-wide text give x = 20. y places the text baseline at half height.
        canvas.drawText(String.valueOf(num), (bitmap.getWidth() - bound.width()) / 2, bitmap.getHeight() / 2, paint);
        return bitmap;
    }

    public interface ClickCallback
    {
        void onClick(PoiInfo poiInfo);
    }
}
