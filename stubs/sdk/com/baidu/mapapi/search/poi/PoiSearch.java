// Stand-in for the Baidu Map SDK's com.baidu.mapapi.search.poi.PoiSearch: searchNearby answers
// from the stand-in's table of places (PoiPlaces) instead of Baidu's server.
package com.baidu.mapapi.search.poi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener mListener = null;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        mListener = listener;
    }

    /**
     * Places within the radius of the location whose name or tag contains the keyword, nearest
     * first, one page of pageCapacity; the result reaches the listener on the main thread. Without
     * a network connection the result is NETWORK_ERROR, with no points, as Baidu's server is out
     * of reach.
     */
    public boolean searchNearby(PoiNearbySearchOption option) {
        if (option == null || option.mLocation == null || option.mKeyword == null) {
            return false;
        }
        final LatLng center = option.mLocation;
        List<PoiInfo> found = new ArrayList<PoiInfo>();
        for (Object[] place : PoiPlaces.PLACES) {
            String name = (String) place[0];
            String tag = (String) place[1];
            LatLng location = new LatLng((Double) place[3], (Double) place[4]);
            if ((name.contains(option.mKeyword) || tag.contains(option.mKeyword))
                    && distance(center, location) <= option.mRadius) {
                PoiInfo info = new PoiInfo();
                info.name = name;
                info.phoneNum = (String) place[2];
                info.location = location;
                found.add(info);
            }
        }
        Collections.sort(found, new Comparator<PoiInfo>() {
            @Override
            public int compare(PoiInfo a, PoiInfo b) {
                return Double.compare(distance(center, a.location), distance(center, b.location));
            }
        });
        int from = option.mPageNum * option.mPageCapacity;
        final PoiResult result = new PoiResult();
        if (!online()) {
            result.error = SearchResult.ERRORNO.NETWORK_ERROR;
        } else if (from < found.size()) {
            result.mPois = new ArrayList<PoiInfo>(
                    found.subList(from, Math.min(found.size(), from + option.mPageCapacity)));
        } else {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGetPoiResult(result);
                }
            }
        });
        return true;
    }

    /** No result arrives after destroy. */
    public void destroy() {
        mListener = null;
    }

    /** Whether the application's active network is connected (the stand-in keeps no context). */
    private static boolean online() {
        try {
            Context ct = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            NetworkInfo info = ((ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return true;
        }
    }

    /** Great-circle distance in metres. */
    private static double distance(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
