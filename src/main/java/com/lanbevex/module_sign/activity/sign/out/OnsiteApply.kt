package com.lanbevex.module_sign.activity.sign.out

import com.google.gson.annotations.SerializedName

/**
 * 外出签到 填写 外出申请号
 */
data class OnsiteApply(
    @SerializedName("onsiteAddress")
    val onsiteAddress: String?,
    @SerializedName("startTime")
    val startTime: String?,
    @SerializedName("id")
    val id: String?,
    @SerializedName("endTime")
    val endTime: String?,
    @SerializedName("projectName")
    val projectName: String?,
    @SerializedName("billNo")
    val billNo: String?
)
