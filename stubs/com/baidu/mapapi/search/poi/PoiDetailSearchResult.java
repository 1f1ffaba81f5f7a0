// Stand-in for the Baidu map SDK's PoiDetailSearchResult (com.baidu.mapapi.search.poi): the details
// of the places asked for.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

public class PoiDetailSearchResult {

    private List<PoiInfo> poiDetailInfoList;

    public List<PoiInfo> getPoiDetailInfoList() {
        return poiDetailInfoList;
    }
}
