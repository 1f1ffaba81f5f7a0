/*
 * Holds one clocking record as parsed by Gson, where each annotated property is read from the JSON
 * key named in its annotation. Dates, times and coordinates stay as strings, and several fields
 * are typed Any?, so their shape is left to the caller. The last four properties carry no
 * annotation and, like clockType, are declared var, so they can be reassigned after parsing.
 */
package com.lanbevex.compose.pages.sign.main

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor
 * that Gson can call. A key missing from the JSON therefore keeps its default, such as "" or 0. A
 * key present with an explicit null still sets the property to null.
 */
data class SignInfo(
    @SerializedName("id")
    val id: String? = "",
    @SerializedName("groupId")
    val groupId: String? = "",
    @SerializedName("userId")
    val userId: String? = "",
    @SerializedName("clockingDate")
    val clockingDate: String? = "",
    @SerializedName("clockingTime")
    val clockingTime: String? = "",
    @SerializedName("clockingFacility")
    val clockingFacility: String? = "",
    @SerializedName("clockingNetwork")
    val clockingNetwork: String? = "",
    @SerializedName("longitude")
    val longitude: String? = "",
    @SerializedName("latitude")
    val latitude: String? = "",
    @SerializedName("statisticalTime")
    val statisticalTime: Int? = 0,
    @SerializedName("clockStatus")
    val clockStatus: String? = "",
    @SerializedName("abnormalCode")
    val abnormalCode: String? = "",
    @SerializedName("principalRemark")
    val principalRemark: Any? = Any(),
    @SerializedName("clockingRemark")
    val clockingRemark: Any? = Any(),
    @SerializedName("organizeid")
    val organizeid: Any? = Any(),
    @SerializedName("tenantid")
    val tenantid: Any? = Any(),
    @SerializedName("version")
    val version: Any? = Any(),
    @SerializedName("creatoruserid")
    val creatoruserid: Any? = Any(),
    @SerializedName("creatortime")
    val creatortime: String? = "",
    @SerializedName("lastmodifyuserid")
    val lastmodifyuserid: Any? = Any(),
    @SerializedName("lastmodifytime")
    val lastmodifytime: String? = "",
    @SerializedName("type")
    val type: Int? = 0,
    @SerializedName("clockType")
    var clockType: Int? = 0,
    var ruleTime: String? = "",//时间规则

    var isPending: Boolean? = false,

    var ioType: Int? = 0,
    var index: Int? = 0
)
