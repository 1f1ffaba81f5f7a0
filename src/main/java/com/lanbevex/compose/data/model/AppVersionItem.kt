/*
 * Holds one app version record as Gson reads it from JSON, with each property bound to its JSON
 * key by @SerializedName.
 */
package com.lanbevex.compose.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable String, so an absent key leaves null, and versionCode must be
 * parsed before any numeric comparison.
 */
data class AppVersionItem(
    @SerializedName("F_CreatorUserId_id") var F_CreatorUserId_id: String?,
    @SerializedName("F_CreatorUserId") var F_CreatorUserId: String?,
    @SerializedName("version_code") var versionCode: String?,
    @SerializedName("surl") var surl: String?,
    @SerializedName("stext") var stext: String?,
    @SerializedName("F_LastModifyUserId_id") var F_LastModifyUserId_id: String?,
    @SerializedName("ntype") var ntype: String?,
    @SerializedName("F_CreatorTime") var F_CreatorTime: String?,
    @SerializedName("nenable") var nenable: String?,
    @SerializedName("F_LastModifyTime") var F_LastModifyTime: String?,
    @SerializedName("sversion") var sversion: String?,
    @SerializedName("ntype_id") var ntype_id: String?,
    @SerializedName("nforce") var nforce: String?,
    @SerializedName("F_LastModifyUserId") var F_LastModifyUserId: String?,
)
