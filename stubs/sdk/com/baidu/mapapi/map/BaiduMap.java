// Stand-in for the Baidu Map SDK's com.baidu.mapapi.map.BaiduMap: no map engine; it keeps the
// camera, markers, info window and listeners the app sets, and MapView shows the markers.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 21f;

    private final MapView mView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    // The real SDK opens on Beijing at level 12.
    private LatLng mTarget = new LatLng(39.915, 116.404);
    private float mZoom = 12f;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private InfoWindow mInfoWindow = null;
    private OnMarkerClickListener mMarkerClickListener = null;

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    BaiduMap(MapView view) {
        mView = view;
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.mStatus != null) {
            if (update.mStatus.target != null) {
                mTarget = update.mStatus.target;
            }
            if (!Float.isNaN(update.mStatus.zoom)) {
                mZoom = clampZoom(update.mStatus.zoom);
            }
        } else if (update.mBounds != null) {
            mTarget = update.mBounds.getCenter();
            mZoom = zoomToFit(update.mBounds);
        }
        mView.requestLayout();
        mView.invalidate();
    }

    /**
     * Only MarkerOptions add anything in this stub: any other options give null and draw nothing,
     * whereas the SDK also adds and returns overlays such as polylines, polygons and text.
     */
    public Overlay addOverlay(OverlayOptions options) {
        if (options instanceof MarkerOptions) {
            Marker marker = new Marker((MarkerOptions) options);
            mMarkers.add(marker);
            mView.invalidate();
            return marker;
        }
        return null;
    }

    /** Removes every marker and the info window. */
    public void clear() {
        mMarkers.clear();
        if (mInfoWindow != null) {
            mView.removeView(mInfoWindow.mView);
            mInfoWindow = null;
        }
        mView.invalidate();
    }

    public void showInfoWindow(InfoWindow infoWindow) {
        if (mInfoWindow != null) {
            mView.removeView(mInfoWindow.mView);
        }
        mInfoWindow = infoWindow;
        mView.addView(infoWindow.mView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    /** The bitmap is the map view as drawn (markers and info window); null before it has a size. */
    public void snapshot(final SnapshotReadyCallback callback) {
        // The SDK's snapshot holds the rendered map; this stub's bitmap holds only the markers and
        // info window the view draws, and it is posted to the main thread even when called there.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(mView.drawToBitmap());
            }
        });
    }

    List<Marker> getMarkers() {
        return mMarkers;
    }

    InfoWindow getInfoWindow() {
        return mInfoWindow;
    }

    /** Screen pixel of a point: Web Mercator with 256 dp tiles, centred on the target. */
    Point toScreenLocation(LatLng p) {
        double scale = 256 * mView.getResources().getDisplayMetrics().density * Math.pow(2, mZoom);
        double x = (worldX(p.longitude) - worldX(mTarget.longitude)) * scale + mView.getWidth() / 2.0;
        double y = (worldY(p.latitude) - worldY(mTarget.latitude)) * scale + mView.getHeight() / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /** A tap at (x, y) goes to the top-most marker whose icon (anchored bottom-centre) it hits. */
    boolean onTap(float x, float y) {
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            if (marker.getIcon() == null || marker.getPosition() == null) {
                continue;
            }
            Bitmap icon = marker.getIcon().getBitmap();
            Point pt = toScreenLocation(marker.getPosition());
            if (x >= pt.x - icon.getWidth() / 2 && x <= pt.x + icon.getWidth() / 2
                    && y >= pt.y - icon.getHeight() && y <= pt.y) {
                return mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
            }
        }
        return false;
    }

    private float zoomToFit(LatLngBounds bounds) {
        float density = mView.getResources().getDisplayMetrics().density;
        double w = (worldX(bounds.northeast.longitude) - worldX(bounds.southwest.longitude)) * 256 * density;
        double h = (worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude)) * 256 * density;
        if (mView.getWidth() == 0 || mView.getHeight() == 0) {
            return mZoom;
        }
        // 80% of the view, so that icons at the edges stay inside.
        double zx = w > 0 ? Math.log(mView.getWidth() * 0.8 / w) / Math.log(2) : MAX_ZOOM;
        double zy = h > 0 ? Math.log(mView.getHeight() * 0.8 / h) / Math.log(2) : MAX_ZOOM;
        return clampZoom((float) Math.floor(Math.min(zx, zy)));
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double worldX(double lng) {
        return (lng + 180) / 360;
    }

    private static double worldY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
