/*
 * Models a work order with a list of form strings, a title, content, type and URL, read from JSON
 * by Gson through the companion's fromJson.
 */
package com.renvovan.rbchat.logic.chat_root.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class WorkOrderBean(
    @SerializedName("form")
    var form: List<String>? = ArrayList(),
    @SerializedName("title")
    var title: String? = "",
    @SerializedName("content")
    var content: String? = "",
    @SerializedName("type")
    var type: String? = "",
    @SerializedName("url")
    var url: String? = "",
) {
    companion object {
        fun fromJson(json: String?): WorkOrderBean? {
            return try {
                Gson().fromJson(json, WorkOrderBean::class.java)
            } catch (e: Exception) {
                // Any parse failure returns null, so callers must handle a missing order.
                null
            }
        }
    }
}
