/*
 * Common response envelope of a code, a message and an untyped data payload, read by Gson.
 */
package com.lanbevex.compose.data.model

import com.google.gson.annotations.SerializedName

data class HttpBaseRsp(
    @SerializedName("code") val code: Int?,
    @SerializedName("msg") val msg: String?,
    @SerializedName("data") var data: Any?,
)
