// Stand-in for the Baidu map SDK's UiSettings (com.baidu.mapapi.map): which gestures a map takes.
package com.baidu.mapapi.map;

public class UiSettings {

    boolean zoomGesturesEnabled = true;

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }
}
