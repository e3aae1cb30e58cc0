// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings: keeps the settings
// (the stand-in map has no gestures, compass, zoom controls or toolbar to switch).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mAllGesturesEnabled = true;
    private boolean mCompassEnabled = true;
    private boolean mZoomControlsEnabled = false;
    private boolean mZoomGesturesEnabled = true;
    private boolean mMapToolbarEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mAllGesturesEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        mZoomGesturesEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }
}
