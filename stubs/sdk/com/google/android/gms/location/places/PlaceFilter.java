// Stand-in for Google Play services' com.google.android.gms.location.places.PlaceFilter (the app
// passes null: no filter).
package com.google.android.gms.location.places;

public final class PlaceFilter {
}
