/*
 * Holds one chat session record read from JSON by Gson, with each JSON key bound to a property
 * through its SerializedName annotation.
 */
package com.renvovan.rbchat.logic.alarm.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a key missing from the JSON leaves that property null. The
 * private properties, such as msgTime and avatar, are filled from JSON in the same way but can be
 * read only inside this class.
 */
data class SessionDto(
        @SerializedName("fid") val fid: String?,
        @SerializedName("remark") val remark: String?,
        @SerializedName("msgType") val msgType: Int?,
        @SerializedName("msgContent") val msgContent: String?,
        @SerializedName("msgContents") private val msgContents: String?,
        @SerializedName("msgTime") private val msgTime: String?,
        @SerializedName("msgTime2") val msgTime2: Long?,
        @SerializedName("srcUid") private val srcUid: String?,
        @SerializedName("isFriends") private val isFriends: Int?,
        @SerializedName("chatType") val chatType: Int?,
        @SerializedName("gid") val gid: String?,
        @SerializedName("gname") val gname: String?,
        @SerializedName("flagNum") val flagNum: Int?,
        @SerializedName("avatar") private val avatar: String?,
        @SerializedName("atCollectId") val atCollectId: Int?,
        @SerializedName("isTop") val isTop: Int?
)
