/*
 * Gson model for a response whose "list" key holds flat items, each naming another item through
 * parentId and flagging whether it has children.
 */
package com.lanbevex.module_sign.activity.sign.out

import com.google.gson.annotations.SerializedName

data class OutTypeObj(
    @SerializedName("list")
    val list: List<ListItem>?
) {
    /**
     * No field has a default, so Gson leaves any field whose key is missing from the JSON as null.
     */
    data class ListItem(
        @SerializedName("id")
        val id: String?,
        @SerializedName("parentId")
        val parentId: String?,
        @SerializedName("hasChildren")
        val hasChildren: Boolean?,
        @SerializedName("fullName")
        val fullName: String?,
        @SerializedName("enCode")
        val enCode: String?,
    )
}
