package com.lanbevex.module_sign.activity.sign.out

import com.google.gson.annotations.SerializedName

/**
 * 外出计划 签到模式
 */
data class OutListBean(
    @SerializedName("id")
    val id: String?,
    @SerializedName("applyReason")
    val applyReason: String?
)
