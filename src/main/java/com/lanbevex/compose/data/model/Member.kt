package com.lanbevex.compose.data.model

import com.google.gson.annotations.SerializedName

/**
 * When Gson builds this, an absent key leaves a non-null field null. A user without an avatar has no
 * avatar file name.
 */
data class Member(
    @SerializedName("user_uid") var user_uid: String,
    @SerializedName("nickname") var nickname: String,
    @SerializedName("userAvatarFileName") var userAvatarFileName: String?,
    @SerializedName("type") val type: String? = null,
)
