package com.lanbevex.module_sign.activity.sign.out.tuningLoc

import com.google.gson.annotations.SerializedName

/**
 * poi对象
 */
data class TdtPoi(
    @SerializedName("eaddress")
    val eaddress: String?,

    @SerializedName("address")
    val address: String?,

    @SerializedName("distance")
    val distance: String?,

    @SerializedName("city")
    val city: String?,

    @SerializedName("provinceCode")
    val provinceCode: String?,

    @SerializedName("cityCode")
    val cityCode: String?,

    @SerializedName("county")
    val county: String?,

    @SerializedName("typeName")
    val typeName: String?,

    @SerializedName("source")
    val source: String?,

    @SerializedName("typeCode")
    val typeCode: String?,

    @SerializedName("lonlat")
    val lonlat: String?,

    @SerializedName("countyCode")
    val countyCode: String?,

    @SerializedName("ename")
    val ename: String?,

    @SerializedName("province")
    val province: String?,

    @SerializedName("phone")
    val phone: String?,

    @SerializedName("poiType")
    val poiType: String?,

    @SerializedName("name")
    val name: String?,

    @SerializedName("hotPointID")
    val hotPointID: String?,

    var isChecked: Boolean = false
)
