/*
 * Holds one group notice as Gson reads it from JSON, with each field bound to its serialized key;
 * private fields are filled during parsing but cannot be read from outside the class.
 */
package com.renvovan.rbchat.logic.sns_group.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor and keys
 * missing from the JSON keep these defaults.
 */
data class GroupNoticeItem (
    @SerializedName("images")
    val images: List<String>? = emptyList(),
    @SerializedName("gid")
    private val gid: String? = "",
    @SerializedName("isTop")
    val isTop: Int? = 0,
    @SerializedName("lastmodifyuserid")
    private val lastmodifyuserid: String? = "",
    @SerializedName("creatortime")
    val creatortime: Long? = 0,
    @SerializedName("creatoruserid")
    private val creatoruserid: String? = "",
    @SerializedName("lastmodifytime")
    private val lastmodifytime: Long? = 0,
    @SerializedName("id")
    val id: Int? = 0,
    @SerializedName("title")
    val title: String? = "",
    @SerializedName("userName")
    val userName: String? = "",
    @SerializedName("notice")
    val notice: String? = "",
    @SerializedName("userUid")
    private val userUid: Int? = 0,
)
