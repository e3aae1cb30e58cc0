// Stand-in for the Baidu Map SDK's com.baidu.mapapi.search.poi.PoiDetailResult.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
    String mDetailUrl;

    public String getDetailUrl() {
        return mDetailUrl;
    }
}
