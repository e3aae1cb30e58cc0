// Stand-in for Google Play services' com.google.android.gms.location.places.PlaceLikelihoodBuffer.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Has no getStatus, unlike Play services' Result types, which report success or failure through
 * it.
 */
public class PlaceLikelihoodBuffer implements Result, Iterable<PlaceLikelihood> {
    private List<PlaceLikelihood> mItems;

    PlaceLikelihoodBuffer(List<PlaceLikelihood> items) {
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    public PlaceLikelihood get(int position) {
        return mItems.get(position);
    }

    @Override
    public Iterator<PlaceLikelihood> iterator() {
        return mItems.iterator();
    }

    /** After release the buffer is empty. */
    public void release() {
        mItems = new ArrayList<PlaceLikelihood>();
    }

    @Override
    public String toString() {
        return "PlaceLikelihoodBuffer{count=" + mItems.size() + "}";
    }
}
