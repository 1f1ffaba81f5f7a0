/*
 * Gson-mapped trip application with reason, relation, string start and end times and a Double
 * duration; every field has a default, so an absent one stays "" or 0.0.
 */
package com.lanbevex.module_sign.activity.sign.out

import com.google.gson.annotations.SerializedName

data class TripApply(
    @SerializedName("applyRelation")
    val applyRelation: String? = "",
    @SerializedName("applyReason")
    val applyReason: String? = "",
    @SerializedName("id")
    val id: String? = "",
    @SerializedName("applyEndtime")
    val applyEndtime: String? = "",
    @SerializedName("applyDuration")
    val applyDuration: Double? = 0.0,
    @SerializedName("applyStarttime")
    val applyStarttime: String? = ""
)
