// Stand-in for the Baidu Map SDK's com.baidu.mapapi.search.poi.PoiResult.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiResult extends SearchResult {
    List<PoiInfo> mPois;

    /** The points of this page, in a list the caller may change; null when nothing was found. */
    public List<PoiInfo> getAllPoi() {
        return mPois;
    }
}
