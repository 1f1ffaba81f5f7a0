// Stand-in for the Baidu location SDK's BDLocation (com.baidu.location): a position with its kind
// (GPS or network fix, or an error code) and its address.
package com.baidu.location;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;

    /**
     * Unlike the Baidu SDK's BDLocation, this stub has no public setters, so only code in
     * com.baidu.location can fill these fields.
     */
    int locType;
    String locTypeDescription;
    double latitude;
    double longitude;
    String addrStr;
    String province;
    String city;
    String cityCode;
    String district;
    String street;
    String adCode;
    String buildingId;
    String locationDescribe;

    public int getLocType() { return locType; }

    public String getLocTypeDescription() { return locTypeDescription; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public String getAddrStr() { return addrStr; }

    public String getProvince() { return province; }

    public String getCity() { return city; }

    public String getCityCode() { return cityCode; }

    public String getDistrict() { return district; }

    public String getStreet() { return street; }

    public String getAdCode() { return adCode; }

    public String getBuildingID() { return buildingId; }

    public String getLocationDescribe() { return locationDescribe; }
}
