/*
 * Wraps a page of AppVersionItem records read by Gson from JSON.
 */
package com.lanbevex.compose.data.model

import com.google.gson.annotations.SerializedName

data class AppVersionObj(
    @SerializedName("list") val list: List<AppVersionItem>?,
    @SerializedName("pagination") val pagination: Any?
)
