/*
 * Carries a Gson-mapped response: a list of Record entries together with the counters total, size,
 * current and pages. Each property's SerializedName fixes its JSON key, so renaming a Kotlin
 * property leaves the wire format unchanged.
 */
package com.lanbevex.compose.pages.sign.main

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and Gson keeps these
 * defaults for keys missing from the JSON; a key sent as explicit null still stores null.
 */
data class WifiListBean (
    @SerializedName("records")
    var records: List<Record>? = emptyList(),
    @SerializedName("total")
    var total: Int? = 0,
    @SerializedName("size")
    var size: Int? = 0,
    @SerializedName("current")
    var current: Int? = 0,
    @SerializedName("orders")
    var orders: List<Any>? = emptyList(),
    @SerializedName("optimizeCountSql")
    var optimizeCountSql: Boolean? = false,
    @SerializedName("searchCount")
    var searchCount: Boolean? = false,
    @SerializedName("maxLimit")
    var maxLimit: Any? = Any(),
    @SerializedName("countId")
    var countId: Any? = Any(),
    @SerializedName("pages")
    var pages: Int? = 0
) {
    /**
     * Fields typed Any take whatever JSON shape arrives, so readers must check their runtime type
     * before use.
     */
    data class Record(
        @SerializedName("id")
        var id: String? = "",
        @SerializedName("groupId")
        var groupId: String? = "",
        @SerializedName("facilityName")
        var facilityName: String? = "",
        @SerializedName("physicalAddress")
        var physicalAddress: String? = "",
        @SerializedName("organizeid")
        var organizeid: Any? = Any(),
        @SerializedName("tenantid")
        var tenantid: Any? = Any(),
        @SerializedName("version")
        var version: Any? = Any(),
        @SerializedName("creatoruserid")
        var creatoruserid: String? = "",
        @SerializedName("creatortime")
        var creatortime: String? = "",
        @SerializedName("lastmodifyuserid")
        var lastmodifyuserid: Any? = Any(),
        @SerializedName("lastmodifytime")
        var lastmodifytime: Any? = Any()
    )
}
