// Stand-in for the Baidu map SDK's PoiInfo (com.baidu.mapapi.search.core): one place found by a
// search.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {

    public String name;
    public String uid;
    public LatLng location;
    public String address;
    public int adCode;
    public String city;
    public String province;

    public String getName() { return name; }

    public String getUid() { return uid; }

    public LatLng getLocation() { return location; }

    public String getAddress() { return address; }

    public int getAdCode() { return adCode; }

    public String getCity() { return city; }

    public String getProvince() { return province; }
}
