package com.lanbevex.compose.pages.sign.free

import com.google.gson.annotations.SerializedName

/**
 * 签到(打卡)信息
 *
 * @param abnormalCode 异常代码
 * @param clockingDate 打卡日期
 * @param clockingFacility 打卡设施
 * @param clockingNetwork 打卡网络
 * @param clockingRemark 打卡备注
 * @param clockingTime 打卡时间
 * @param creatortime 创建时间
 * @param creatoruserid 创建用户ID
 * @param groupId 组ID
 * @param id 签到信息ID
 * @param kips 考勤班次IDs
 * @param lastmodifytime 上次修改时间
 * @param lastmodifyuserid 上次修改用户ID
 * @param latitude 纬度
 * @param longitude 经度
 * @param organizeid 组织ID
 * @param principalRemark 主要备注
 * @param statisticalTime 统计用打卡时间
 * @param tenantid 租户ID
 * @param type 类型
 * @param userId 用户ID
 * @param version 版本
 * @param clockType 上下班打卡标志
 * @param clockStatus 打卡结果标志
 * @param ruleTime 打卡规则时间
 * @param ioType 工作类型
 */
data class SignInfo(
    @SerializedName("id") private val id: String? = "",
    @SerializedName("groupId") private val groupId: String? = "",
    @SerializedName("userId") private val userId: String? = "",
    @SerializedName("clockingDate") private val clockingDate: String? = "",
    @SerializedName("clockingTime") var clockingTime: String? = "",
    @SerializedName("clockingFacility") private val clockingFacility: String? = "",
    @SerializedName("clockingNetwork") private val clockingNetwork: String? = "",
    @SerializedName("longitude") private val longitude: String? = "",
    @SerializedName("latitude") private val latitude: String? = "",
    @SerializedName("statisticalTime") private val statisticalTime: Int? = 0,
    @SerializedName("clockStatus") private val clockStatus: String? = "",
    @SerializedName("abnormalCode") private val abnormalCode: String? = "",
    // 主要备注
    @SerializedName("principalRemark") private val principalRemark: Any? = Any(),
    // 打卡备注
    @SerializedName("clockingRemark") private val clockingRemark: Any? = Any(),
    @SerializedName("organizeid") private val organizeid: Any? = Any(),
    @SerializedName("tenantid") private val tenantid: Any? = Any(),
    @SerializedName("version") private val version: Any? = Any(),
    @SerializedName("creatoruserid") private val creatoruserid: Any? = Any(),
    @SerializedName("creatortime") private val creatortime: String? = "",
    @SerializedName("lastmodifyuserid") private val lastmodifyuserid: Any? = Any(),
    @SerializedName("lastmodifytime") private val lastmodifytime: String? = "",
    @SerializedName("type") private val type: Int? = 0,
    @SerializedName("clockType") val clockType: String? = "",
    @SerializedName("kips") val kips: String? = "",
    private val ruleTime: String? = "",
    val isPending: Boolean? = false,
    private val ioType: Int? = 0,
    private val index: Int? = 0,
)
