// Stand-in for the Baidu map SDK's Overlay (com.baidu.mapapi.map): something drawn on a map, such as
// a marker.
package com.baidu.mapapi.map;

public class Overlay {

    private final BaiduMap map;
    final MarkerOptions options;

    Overlay(BaiduMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.overlays.remove(this);
    }
}
