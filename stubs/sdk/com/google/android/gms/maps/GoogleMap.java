// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap: no map renderer; it
// keeps the camera, markers, info window and listeners the app sets, and MapView shows the
// markers and the info window (a marker's title, which calls the info window click listener).
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements Marker.Owner {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final MapView mView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = MIN_ZOOM;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private Marker mInfoMarker = null;
    private TextView mInfoView = null;
    private OnInfoWindowClickListener mInfoWindowClickListener = null;

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    GoogleMap(MapView view) {
        mView = view;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.mTarget != null) {
            mTarget = update.mTarget;
        }
        if (!Float.isNaN(update.mZoom)) {
            mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.mZoom));
        }
        mView.requestLayout();
        mView.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    /** Removes every marker and the info window. */
    public void clear() {
        mMarkers.clear();
        hideInfoWindow();
        mView.invalidate();
    }

    /** The bitmap is the map view as drawn (markers and info window); null before it has a size. */
    public void snapshot(final SnapshotReadyCallback callback) {
        // The bitmap holds no map tiles, only the markers and info window that the view draws,
        // unlike Google's map snapshot.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(mView.drawToBitmap());
            }
        });
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    @Override
    public void showInfoWindow(final Marker marker) {
        // Shows only the title, even when it is null or empty, unlike Google's map, which also
        // shows the snippet, can use an info window adapter, and shows no window for a marker with
        // neither title nor snippet.
        hideInfoWindow();
        mInfoMarker = marker;
        mInfoView = new TextView(mView.getContext());
        mInfoView.setText(marker.getTitle());
        mInfoView.setTextColor(Color.BLACK);
        mInfoView.setBackgroundColor(Color.WHITE);
        int pad = (int) (8 * mView.getResources().getDisplayMetrics().density);
        mInfoView.setPadding(pad, pad, pad, pad);
        mInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfoWindowClickListener != null) {
                    mInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mView.addView(mInfoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void hideInfoWindow() {
        if (mInfoView != null) {
            mView.removeView(mInfoView);
        }
        mInfoView = null;
        mInfoMarker = null;
    }

    List<Marker> getMarkers() {
        return mMarkers;
    }

    Marker getInfoMarker() {
        return mInfoMarker;
    }

    TextView getInfoView() {
        return mInfoView;
    }

    /** Screen pixel of a point: Web Mercator with 256 dp tiles, centred on the camera target. */
    Point toScreenLocation(LatLng p) {
        double scale = 256 * mView.getResources().getDisplayMetrics().density * Math.pow(2, mZoom);
        double x = (worldX(p.longitude) - worldX(mTarget.longitude)) * scale + mView.getWidth() / 2.0;
        double y = (worldY(p.latitude) - worldY(mTarget.latitude)) * scale + mView.getHeight() / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /** A tap on a marker (the top-most hit) shows its info window, as Google's map does by default. */
    void onTap(float x, float y) {
        // Only the info window is shown and the camera stays put, unlike Google's default, which
        // also centres the camera on the tapped marker.
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            if (marker.getPosition() == null) {
                continue;
            }
            int[] size = mView.iconSize(marker);
            Point pt = toScreenLocation(marker.getPosition());
            if (x >= pt.x - size[0] / 2 && x <= pt.x + size[0] / 2 && y >= pt.y - size[1] && y <= pt.y) {
                marker.showInfoWindow();
                return;
            }
        }
    }

    private static double worldX(double lng) {
        return (lng + 180) / 360;
    }

    private static double worldY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
