/*
 * Gives app-wide access to the IM session's user info and token, and caches the account user
 * fetched from the server.
 */
package com.renvovan.rbchat.utils_new

import com.lanbevex.compose.network.ImApi
import com.lanbevex.compose.network.ResultCallback
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity
import com.renvovan.rbchat.IMClientManager
import com.renvovan.rbchat.MyApplication

object Acount {
    private var bpmUser: BpmUser? = null

    /**
     * Each getter reads through the application's IMClientManager when called, so results follow
     * its current state.
     */
    fun getIMCM(): IMClientManager {
        return MyApplication.getInstance().imManager
    }

    fun getLocalUserInfo(): RosterElementEntity? {
        return getIMCM().localUserInfo
    }

    fun getAccessToken(): String {
        return getIMCM().accessToken
    }


    /**
     * Asynchronous: bpmUser keeps its previous value until the callback runs.
     */
    fun initBpmUserInfo() {
        ImApi.fetchCurrentUser(object : ResultCallback<BpmUser?>() {
            // Stores the response even when it is null, replacing any earlier cached user.
            override fun onResponse(response: BpmUser?, code: Int?, msg: String?) {
                // 成功回调
                setBpmUser(response)
            }
        })
    }

    fun setBpmUser(bpmUser: BpmUser?) {
        this.bpmUser = bpmUser
    }

}
