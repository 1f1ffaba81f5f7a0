/*
 * Holds a sign group and its clocking locations as Gson parses them from JSON, with each
 * @SerializedName tying a property to its JSON key. Every constructor parameter has a default, so
 * Kotlin emits a no-arg constructor, and keys missing from the JSON keep these defaults. An
 * explicit JSON null still yields null, so callers must handle null on every property.
 */
package com.lanbevex.compose.pages.sign.main.model

import com.google.gson.annotations.SerializedName

/**
 * Times such as officeTime and afterTime stay raw strings that nothing here parses, and groupName
 * falls back to its placeholder label only when the key is absent.
 */
data class SignGroupInfo(
    @SerializedName("officeTime")
    val officeTime: String? = "",

    @SerializedName("groupType")
    val groupType: String? = "",

    @SerializedName("organizeid")
    val organizeid: String? = "",

    @SerializedName("lastmodifyuserid")
    val lastmodifyuserid: String? = "",

    @SerializedName("refreshTime")
    val refreshTime: String? = "",

    @SerializedName("afterTime")
    val afterTime: String? = "",

    @SerializedName("remark")
    val remark: String? = "",

    @SerializedName("signParticipant")
    val signParticipant: String? = "",

    @SerializedName("version")
    val version: Int? = 0,

    @SerializedName("principalUser")
    val principalUser: String? = "",

    @SerializedName("groupName")
    val groupName: String? = "未知考勤组",

    @SerializedName("clockingLocation")
    val clockingLocation: List<ClockingLocation>? = emptyList(),

    @SerializedName("breakStartime")
    val breakStartime: String? = "",

    @SerializedName("lastmodifytime")
    val lastmodifytime: String? = "",

    @SerializedName("id")
    val id: String? = "",

    @SerializedName("breakOvertime")
    val breakOvertime: String? = "",

    @SerializedName("groupCode")
    val groupCode: String? = ""
) {
    /**
     * Properties typed Any receive whatever Gson builds for the JSON value, such as a String,
     * Double or map, so readers must check the type. Their Any() default is a bare object with no
     * data, and the JSON key scope fills range.
     */
    data class ClockingLocation(
        @SerializedName("id")
        val id: String? = "",

        @SerializedName("groupId")
        val groupId: String? = "",

        @SerializedName("clockingLocation")
        val clockingLocation: String? = "",

        @SerializedName("longitude")
        val longitude: String? = "",

        @SerializedName("latitude")
        val latitude: String? = "",

        @SerializedName("organizeid")
        val organizeid: Any? = Any(),

        @SerializedName("tenantid")
        val tenantid: Any? = Any(),

        @SerializedName("version")
        val version: Any? = Any(),

        @SerializedName("creatoruserid")
        val creatoruserid: String? = "",

        @SerializedName("creatortime")
        val creatortime: String? = "",

        @SerializedName("lastmodifyuserid")
        val lastmodifyuserid: Any? = Any(),

        @SerializedName("lastmodifytime")
        val lastmodifytime: Any? = Any(),

        @SerializedName("scope")
        val range: Any? = null
    )
}
