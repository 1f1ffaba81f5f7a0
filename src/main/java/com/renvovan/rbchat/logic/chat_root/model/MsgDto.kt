/*
 * Gson binding for a single chat message as it arrives in JSON. Every property is a nullable var,
 * so any key absent from the payload simply stays null. The quote_* keys are snake_case in JSON
 * and mapped to camelCase properties through @SerializedName.
 */
package com.renvovan.rbchat.logic.chat_root.model

import com.google.gson.annotations.SerializedName

/**
 * Properties typed Any? take whatever Gson builds for that JSON value, such as a map, list, string
 * or Double, so callers must check the type before using them. The message time comes in two
 * forms: msgTime as a String and msgTime2 as a Long.
 */
data class MsgDto(
    @SerializedName("msgFlagNum")
    var msgFlagNum: Int?,
    @SerializedName("msgReadNum")
    var msgReadNum: Int?,
    @SerializedName("msgFlagReadUid")
    var msgFlagReadUid: Any?,
    @SerializedName("collectId")
    var collectId: Int?,
    @SerializedName("srcUid")
    var srcUid: String?,
    @SerializedName("destUid")
    var destUid: String?,
    @SerializedName("chatType")
    var chatType: Int?,
    @SerializedName("msgType")
    var msgType: Int?,
    @SerializedName("msgContent")
    var msgContent: String?,
    @SerializedName("msgTime2")
    var msgTime2: Long?,
    @SerializedName("fingerprint")
    var fingerprint: String?,
    @SerializedName("parentFp")
    var parentFp: String?,
    @SerializedName("msgTime")
    var msgTime: String?,
    @SerializedName("nickname")
    var nickname: String?,
    @SerializedName("account")
    var account: String?,
    @SerializedName("avatar")
    var avatar: String?,
    @SerializedName("destNickname")
    var destNickname: Any?,
    @SerializedName("destAccount")
    var destAccount: Any?,
    @SerializedName("destAvatar")
    var destAvatar: Any?,
    @SerializedName("atList")
    var atList: Any?,
    @SerializedName("quote_fp")
    var quoteFp: String?,
    @SerializedName("quote_sender_uid")
    var quoteSenderUid: String?,
    @SerializedName("quote_sender_nick")
    var quoteSenderNick: String?,
    @SerializedName("quote_status")
    var quoteStatus: String?,
    @SerializedName("quote_content")
    var quoteContent: String?,
    @SerializedName("quote_type")
    var quoteType: String?,
)
