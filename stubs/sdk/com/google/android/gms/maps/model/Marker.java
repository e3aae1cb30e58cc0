// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: keeps its options;
// showInfoWindow asks the map that owns it to show the title window.
package com.google.android.gms.maps.model;

public final class Marker {
    /** What a marker tells its map; the stand-in's GoogleMap implements it. */
    public interface Owner {
        void showInfoWindow(Marker marker);
    }

    private final Owner mOwner;
    private final LatLng mPosition;
    private final BitmapDescriptor mIcon;
    private final String mTitle;

    public Marker(Owner owner, MarkerOptions options) {
        mOwner = owner;
        mPosition = options.getPosition();
        mIcon = options.getIcon();
        mTitle = options.getTitle();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public String getTitle() {
        return mTitle;
    }

    /** Shows the title above the marker; a marker without a title has no info window. */
    public void showInfoWindow() {
        if (mTitle != null) {
            mOwner.showInfoWindow(this);
        }
    }
}
