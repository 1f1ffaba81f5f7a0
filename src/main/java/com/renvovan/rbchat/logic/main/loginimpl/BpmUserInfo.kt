/*
 * Holds a user profile decoded from JSON by Gson, with each property bound to the key named in its
 * @SerializedName, so renaming a Kotlin property leaves the wire name unchanged. It is a plain
 * value holder that gets data-class equality, hashing and copy.
 */
package com.renvovan.rbchat.logic.main.loginimpl

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor, which Gson uses: a key
 * missing from the JSON keeps its default (empty string, empty list, zero or false). A key sent as
 * explicit null still sets the property to null, which is why every type is nullable. Properties
 * typed Any hold whatever Gson builds for that JSON value, so a JSON number becomes a Double.
 */
data class BpmUserInfo(
    @SerializedName("userId") val userId: String? = "",
    @SerializedName("userAccount") val userAccount: String? = "",
    @SerializedName("userName") val userName: String? = "",
    @SerializedName("headIcon") val headIcon: String? = "",
    @SerializedName("organizeId") val organizeId: String? = "",
    @SerializedName("organizeIdList") val organizeIdList: List<String>? = listOf(),
    @SerializedName("organizeName") val organizeName: String? = "",
    @SerializedName("positionIds") val positionIds: List<Any>? = listOf(),
    @SerializedName("systemIds") val systemIds: List<Any>? = listOf(),
    @SerializedName("positionId") val positionId: Any? = null,
    @SerializedName("positionName") val positionName: Any? = null,
    @SerializedName("prevLogin") val prevLogin: Int? = 0,
    @SerializedName("prevLoginTime") val prevLoginTime: Long? = 0,
    @SerializedName("prevLoginIPAddress") val prevLoginIPAddress: String? = "",
    @SerializedName("prevLoginIPAddressName") val prevLoginIPAddressName: String? = "",
    @SerializedName("portalId") val portalId: String? = "",
    @SerializedName("appPortalId") val appPortalId: String? = "",
    @SerializedName("roleIds") val roleIds: List<String>? = listOf(),
    @SerializedName("roleName") val roleName: String? = "",
    @SerializedName("manager") val manager: String? = "",
    @SerializedName("mobilePhone") val mobilePhone: String? = "",
    @SerializedName("email") val email: String? = "",
    @SerializedName("birthday") val birthday: Long? = 0,
    @SerializedName("departmentId") val departmentId: String? = "",
    @SerializedName("departmentName") val departmentName: String? = "",
    @SerializedName("isAdministrator") val isAdministrator: Boolean? = false,
    @SerializedName("signImg") val signImg: String? = "",
    @SerializedName("changePasswordDate") val changePasswordDate: String? = "",
    @SerializedName("systemId") val systemId: String? = "",
    @SerializedName("appSystemId") val appSystemId: String? = ""
)
