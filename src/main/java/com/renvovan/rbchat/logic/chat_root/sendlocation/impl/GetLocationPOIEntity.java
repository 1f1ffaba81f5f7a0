/*
 * A place item from the map library with two extra address fields; both stay null until they are
 * set.
 */
package com.renvovan.rbchat.logic.chat_root.sendlocation.impl;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

/**
 * 位置列表中的一个地点（由定位、逆地理编码或各地图的POI结果转来），另带完整地址.
 */
public class GetLocationPOIEntity extends PoiItem {
    private String address;
    /**
     * When set, GetLocationPOIListAdapter uses it as the address of the selected location instead
     * of the snippet.
     */
    private String formattedAddress;

    public GetLocationPOIEntity(String id, LatLonPoint point, String title, String snippet) {
        super(id, point, title, snippet);
    }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getFormattedAddress() { return formattedAddress; }
    public void setFormattedAddress(String formattedAddress) { this.formattedAddress = formattedAddress; }
}
