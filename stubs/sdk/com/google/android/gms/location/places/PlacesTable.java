// Part of the stand-in for Google Play services' Places API: the small table of places that the
// stand-in's PlaceDetectionApi answers from in place of Google's places server (names and phone
// numbers are made up; the London numbers are from Ofcom's range kept for drama; WGS-84).
package com.google.android.gms.location.places;

final class PlacesTable {
    /** name, phone (null = none), latitude, longitude */
    static final Object[][] PLACES = {
            {"Lotus Hill Seafood House", "+86 755 0000 0101", 22.5480, 114.0570},
            {"Futian Cantonese Kitchen", "+86 755 0000 0102", 22.5410, 114.0600},
            {"Civic Centre Tea Room", null, 22.5440, 114.0585},
            {"Civic Centre Shopping Plaza", "+86 755 0000 0103", 22.5395, 114.0550},
            {"Futian Railway Station", "+86 755 0000 0104", 22.5367, 114.0508},
            {"Riverside Kitchen", "+44 20 7946 0101", 51.5079, -0.0877},
            {"Bankside Shopping Arcade", "+44 20 7946 0102", 51.5075, -0.0990},
            {"Southwark Family Playground", "+44 20 7946 0103", 51.5040, -0.0900},
    };

    private PlacesTable() {
    }
}
