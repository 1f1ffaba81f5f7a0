/*
 * Gson-mapped wrapper for a response whose "list" key holds the group notice items, or null when
 * the key is absent.
 */
package com.renvovan.rbchat.logic.sns_group.model

import com.google.gson.annotations.SerializedName

data class GroupNoticeDto (
    @SerializedName("list")
    val list: List<GroupNoticeItem>?,
)
