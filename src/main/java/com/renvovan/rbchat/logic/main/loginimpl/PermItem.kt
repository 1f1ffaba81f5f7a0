/*
 * Describes one module's permissions as decoded by Gson: the button list is typed as nested Button
 * objects, while column, resource and form entries stay untyped.
 */
package com.renvovan.rbchat.logic.main.loginimpl

import com.google.gson.annotations.SerializedName

data class PermItem(
    @SerializedName("modelId") val modelId: String? = "",
    @SerializedName("moduleName") val moduleName: String? = "",
    @SerializedName("button") val button: List<Button>? = listOf(),
    @SerializedName("column") val column: List<Any>? = listOf(),
    @SerializedName("resource") val resource: List<Any>? = listOf(),
    @SerializedName("form") val form: List<Any>? = listOf()
) {
    /**
     * One button entry; as in the outer class, all-default parameters let Gson keep empty strings
     * for absent keys.
     */
    data class Button(
        @SerializedName("id") val id: String? = "",
        @SerializedName("fullName") val fullName: String? = "",
        @SerializedName("enCode") val enCode: String? = ""
    )
}
