package com.lanbevex.module_sign.activity.sign.out

import com.google.gson.annotations.SerializedName

/**
 *  GeocodeResult
 *  -Result
 *    -Location
 *    -AddressComponent
 */
data class GeocodeResult(
    @SerializedName("result")
    val result: Result? = null,
    @SerializedName("msg")
    val msg: String? = "", //请求成功
    @SerializedName("status")
    val status: String? = "", //success
) {
    /**
     * 解析结果
     */
    data class Result(
        @SerializedName("formatted_address")
        val formattedAddress: String? = "",
        @SerializedName("location")
        val location: Location? = null,
        @SerializedName("addressComponent")
        val addressComponent: AddressComponent? = null
    ) {

        /**
         * 位置
         */
        data class Location(
            @SerializedName("lon")
            val lon: Double? = 0.0,
            @SerializedName("lat")
            val lat: Double? = 0.0
        )

        /**
         *地址分解
         */
        data class AddressComponent(
            @SerializedName("address")
            val address: String? = "",
            @SerializedName("city")
            val city: String? = "", //厦门市
            @SerializedName("city_code")
            val cityCode: String? = "", //197
            @SerializedName("province")
            val province: String? = "", //福建省
            @SerializedName("county")
            val district: String? = "", //思明区
            @SerializedName("road")
            val road: String? = "",
            @SerializedName("poi_position")
            val poiPosition: String? = "",
            @SerializedName("address_position")
            val addressPosition: String? = "",
            @SerializedName("road_distance")
            val roadDistance: Int? = 0, //0
            @SerializedName("poi")
            val poi: String? = "",
            @SerializedName("poi_distance")
            val poiDistance: String? = "", //0
            @SerializedName("address_distance")
            val addressDistance: Int? = 0 //25
        )
    }
}
