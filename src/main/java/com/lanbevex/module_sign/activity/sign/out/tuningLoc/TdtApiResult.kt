/*
 * Gson-mapped reply of a point search: keyword, a count kept as a string, a result type, the
 * TdtPoi list and a status; with no defaults, absent fields arrive as null.
 */
package com.lanbevex.module_sign.activity.sign.out.tuningLoc

import com.google.gson.annotations.SerializedName

data class TdtApiResult(
    @SerializedName("count")
    val count: String?,
    @SerializedName("resultType")
    val resultType: Double?,
    @SerializedName("pois")
    val pois: List<TdtPoi>?,
    @SerializedName("status")
    val status: Status?,
    @SerializedName("keyWord")
    val keyWord: String?
) {
    /**
     * Carries the reply's info code and its description text.
     */
    data class Status(
        @SerializedName("cndesc")
        val cndesc: String?,
        @SerializedName("infocode")
        val infocode: Double?
    )
}
