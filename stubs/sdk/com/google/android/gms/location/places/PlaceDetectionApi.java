// Stand-in for Google Play services' com.google.android.gms.location.places.PlaceDetectionApi:
// getCurrentPlace answers from the stand-in's table of places (PlacesTable) instead of Google's
// server, for the device's last known location (LocationManager, through FusedLocationApi).
package com.google.android.gms.location.places;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaceDetectionApi {
    /** Places farther than this from the device are not candidates. */
    private static final double RADIUS_METERS = 1000;

    PlaceDetectionApi() {
    }

    /**
     * The places of the table within RADIUS_METERS of the device, most likely (nearest) first;
     * likelihoods are weighted by inverse distance and add up to 1. Empty when no fix is known.
     */
    public PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client, PlaceFilter filter) {
        Location here = LocationServices.FusedLocationApi.getLastLocation(client);
        final List<PlaceLikelihood> items = new ArrayList<PlaceLikelihood>();
        if (here != null) {
            List<Object[]> near = new ArrayList<Object[]>();
            double total = 0;
            for (Object[] row : PlacesTable.PLACES) {
                float[] d = new float[1];
                Location.distanceBetween(here.getLatitude(), here.getLongitude(),
                        (Double) row[2], (Double) row[3], d);
                if (d[0] <= RADIUS_METERS) {
                    // The +50 keeps a place at 0 m finite; e.g. places at 0 m and 150 m weigh 1/50
                    // and 1/200, so likelihoods 0.8 and 0.2.
                    double weight = 1.0 / (d[0] + 50);
                    near.add(new Object[]{row, weight});
                    total += weight;
                }
            }
            for (Object[] n : near) {
                Object[] row = (Object[]) n[0];
                items.add(new Likelihood(new TablePlace((String) row[0], (String) row[1],
                        new LatLng((Double) row[2], (Double) row[3])), (float) ((Double) n[1] / total)));
            }
            Collections.sort(items, new Comparator<PlaceLikelihood>() {
                @Override
                public int compare(PlaceLikelihood a, PlaceLikelihood b) {
                    return Float.compare(b.getLikelihood(), a.getLikelihood());
                }
            });
        }
        return new PendingResult<PlaceLikelihoodBuffer>(new PlaceLikelihoodBuffer(items));
    }

    private static final class TablePlace implements Place {
        private final String mName;
        private final String mPhone;
        private final LatLng mLatLng;

        TablePlace(String name, String phone, LatLng latLng) {
            mName = name;
            mPhone = phone;
            mLatLng = latLng;
        }

        @Override
        public CharSequence getName() {
            return mName;
        }

        @Override
        public CharSequence getPhoneNumber() {
            return mPhone;
        }

        @Override
        public LatLng getLatLng() {
            return mLatLng;
        }
    }

    private static final class Likelihood implements PlaceLikelihood {
        private final Place mPlace;
        private final float mLikelihood;

        Likelihood(Place place, float likelihood) {
            mPlace = place;
            mLikelihood = likelihood;
        }

        @Override
        public Place getPlace() {
            return mPlace;
        }

        @Override
        public float getLikelihood() {
            return mLikelihood;
        }
    }
}
