// Stand-in for the Baidu map SDK's PoiDetailResult (com.baidu.mapapi.search.poi): the details of one
// place.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;

public class PoiDetailResult {

    private LatLng location;

    public LatLng getLocation() {
        return location;
    }
}
