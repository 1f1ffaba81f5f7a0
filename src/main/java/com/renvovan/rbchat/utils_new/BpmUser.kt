/*
 * Gson-mapped holder for the "userInfo" object fetched for the current user; it is null when the
 * key is absent.
 */
package com.renvovan.rbchat.utils_new

import com.renvovan.rbchat.logic.main.loginimpl.BpmUserInfo

import com.google.gson.annotations.SerializedName

data class BpmUser (
    @SerializedName("userInfo")
    private val userInfo: BpmUserInfo? = null,
)
