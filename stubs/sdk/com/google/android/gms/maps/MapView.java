// Stand-in for Google Play services' com.google.android.gms.maps.MapView: a plain FrameLayout
// without map tiles that hands out its GoogleMap, draws its markers (a red dot where a marker has no
// icon), hosts the info window and turns taps on markers into info windows.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private final GoogleMap mMap;
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mDownX;
    private float mDownY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mDotPaint.setColor(Color.RED);
        mMap = new GoogleMap(this);
    }

    /**
     * These lifecycle calls do nothing here and onDestroy only clears markers and the info window,
     * unlike Play services' MapView, which needs them forwarded to create, resume and pause its
     * map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** The map is handed to the callback on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        mMap.clear();
    }

    /** Width and height of a marker's icon, or of the red dot drawn for a marker without one. */
    int[] iconSize(Marker marker) {
        if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
            Bitmap icon = marker.getIcon().getBitmap();
            return new int[]{icon.getWidth(), icon.getHeight()};
        }
        int d = (int) (16 * getResources().getDisplayMetrics().density);
        return new int[]{d, d};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marker : mMap.getMarkers()) {
            if (marker.getPosition() == null) {
                continue;
            }
            Point pt = mMap.toScreenLocation(marker.getPosition());
            if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
                Bitmap icon = marker.getIcon().getBitmap();
                canvas.drawBitmap(icon, pt.x - icon.getWidth() / 2, pt.y - icon.getHeight(), null);
            } else {
                float r = iconSize(marker)[0] / 2f;
                canvas.drawCircle(pt.x, pt.y - r, r, mDotPaint);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Marker marker = mMap.getInfoMarker();
        TextView v = mMap.getInfoView();
        if (marker != null && v != null) {
            Point pt = mMap.toScreenLocation(marker.getPosition());
            int l = pt.x - v.getMeasuredWidth() / 2;
            int b = pt.y - iconSize(marker)[1];
            v.layout(l, b - v.getMeasuredHeight(), l + v.getMeasuredWidth(), b);
        }
    }

    /**
     * Only a tap is handled, and drags or pinches never move or zoom the camera, unlike Google's
     * map, whose gestures do.
     */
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
                mMap.onTap(event.getX(), event.getY());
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
