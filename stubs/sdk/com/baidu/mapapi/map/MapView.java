// Stand-in for the Baidu Map SDK's com.baidu.mapapi.map.MapView: a plain FrameLayout without map
// tiles that draws the markers of its BaiduMap, hosts the info window and passes taps on markers
// to the marker click listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap mBaiduMap;
    private boolean mShowZoomControls = true;
    private float mDownX;
    private float mDownY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mBaiduMap = new BaiduMap(this);
    }

    public BaiduMap getMap() {
        return mBaiduMap;
    }

    /**
     * The flag is only stored here; this stub draws no zoom buttons, whereas the SDK's MapView
     * shows or hides them.
     */
    public void showZoomControls(boolean show) {
        mShowZoomControls = show;
    }

    /**
     * Empty here and in onPause; the SDK uses both to resume and pause its map rendering.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        mBaiduMap.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marker : mBaiduMap.getMarkers()) {
            if (marker.getIcon() == null || marker.getPosition() == null) {
                continue;
            }
            Bitmap icon = marker.getIcon().getBitmap();
            Point pt = mBaiduMap.toScreenLocation(marker.getPosition());
            canvas.drawBitmap(icon, pt.x - icon.getWidth() / 2, pt.y - icon.getHeight(), null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        InfoWindow infoWindow = mBaiduMap.getInfoWindow();
        if (infoWindow != null && infoWindow.mPosition != null) {
            View v = infoWindow.mView;
            Point pt = mBaiduMap.toScreenLocation(infoWindow.mPosition);
            int l = pt.x - v.getMeasuredWidth() / 2;
            int b = pt.y + infoWindow.mYOffset;
            v.layout(l, b - v.getMeasuredHeight(), l + v.getMeasuredWidth(), b);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
                mBaiduMap.onTap(event.getX(), event.getY());
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    Bitmap drawToBitmap() {
        if (getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
