/*
 * Gson model that parses the JSON keys "in" and "out" into two separate lists of SignInfo records.
 */
package com.lanbevex.compose.pages.sign.main

import com.google.gson.annotations.SerializedName

data class InOutSignInfo(
    @SerializedName("in")
    val inSign: List<SignInfo>? = ArrayList(),
    @SerializedName("out")
    val outSign: List<SignInfo>? = ArrayList()
)
