/*
 * Models a shared link with a title, web URL and image URL, built from JSON by the companion's
 * fromJson. Being Serializable, instances can pass through Java serialization.
 */
package com.renvovan.rbchat.logic.chat_root.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ShareLinkBean(
    @SerializedName("title")
    var title: String? = "",
    @SerializedName("webUrl")
    var webUrl: String? = "",
    @SerializedName("imageURL")
    var imageURL: String? = "",
) : Serializable {
    companion object {
        fun fromJson(json: String?): ShareLinkBean? {
            return try {
                Gson().fromJson(json, ShareLinkBean::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }
}
