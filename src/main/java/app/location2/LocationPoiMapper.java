/*
 * Converts two location search results into the GetLocationPOIEntity used by the chat location
 * sender. The first is a point of interest whose coordinates arrive as one "lon,lat" string, and
 * the second is a reverse-geocode result with separate latitude and longitude. Both converters
 * return null for a null input. Both fill the same five setters after construction, so city,
 * province and address fields are set the same way.
 */
package app.location2;

import com.amap.api.services.core.LatLonPoint;
import com.blankj.utilcode.util.StringUtils;
import com.lanbevex.module_sign.activity.sign.out.GeocodeResult;
import com.lanbevex.module_sign.activity.sign.out.tuningLoc.TdtPoi;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.sendlocation.impl.GetLocationPOIEntity;

public abstract class LocationPoiMapper {
    public static GetLocationPOIEntity fromTdtPoi(TdtPoi poi) {
        if (poi == null) {
            return null;
        }
        // lonlat is "lon,lat"; LatLonPoint takes latitude first
        String[] lonLat = {"", ""};
        if (poi.getLonlat() != null) {
            String[] split = poi.getLonlat().split(",");
            if (split.length > 0) {
                lonLat[0] = split[0];
            }
            if (split.length > 1) {
                lonLat[1] = split[1];
            }
        }
        GetLocationPOIEntity result = new GetLocationPOIEntity(
                poi.getHotPointID(),
                new LatLonPoint(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0])),
                poi.getName(),
                poi.getAddress()
        );
        result.setAdName(poi.getAddress());
        result.setCityCode(poi.getCityCode());
        result.setCityName(poi.getCity());
        result.setProvinceName(poi.getProvince());
        result.setAddress(poi.getAddress());
        return result;
    }

    /**
     * Returns null rather than a partial entity when the result, its location, either coordinate
     * or its address component is missing; the coordinates arrive already separated, so nothing is
     * parsed.
     */
    public static GetLocationPOIEntity fromGeocodeResult(GeocodeResult.Result geocodeResult) {
        if (geocodeResult == null) {
            return null;
        }
        if (geocodeResult.getLocation() == null) {
            return null;
        }
        Double lat = geocodeResult.getLocation().getLat();
        Double lon = geocodeResult.getLocation().getLon();
        if (lat == null || lon == null) {
            return null;
        }
        if (geocodeResult.getAddressComponent() == null) {
            return null;
        }
        String name = geocodeResult.getAddressComponent().getPoi();
        // When StringUtils.isEmpty accepts the name, the district name is used in its place.
        if (StringUtils.isEmpty(name)) {
            name = geocodeResult.getAddressComponent().getDistrict();
        }
        GetLocationPOIEntity result = new GetLocationPOIEntity(
                "7",
                new LatLonPoint(lat, lon),
                name,
                geocodeResult.getFormattedAddress()
        );
        // Unlike the POI path, the area name here is the district rather than the address.
        result.setAdName(geocodeResult.getAddressComponent().getDistrict());
        result.setCityCode(geocodeResult.getAddressComponent().getCityCode());
        result.setCityName(geocodeResult.getAddressComponent().getCity());
        result.setProvinceName(geocodeResult.getAddressComponent().getProvince());
        result.setAddress(geocodeResult.getFormattedAddress());
        return result;
    }

    /**
     * Returns the current mapType field of the application's IM manager, read again on every call.
     */
    public static int getPoiCount() {
        return MyApplication.getInstance().getImManager().mapType;
    }
}
