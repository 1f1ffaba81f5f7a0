// Stand-in for the Baidu map SDK's PoiIndoorResult (com.baidu.mapapi.search.poi): places inside a
// building.
package com.baidu.mapapi.search.poi;

public class PoiIndoorResult {
}
