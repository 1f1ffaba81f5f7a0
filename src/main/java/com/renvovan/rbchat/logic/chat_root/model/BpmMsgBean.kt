/*
 * Holds one BPM message as a Serializable data class whose properties Gson fills from JSON keys of
 * the same names, and which can be rebuilt from a JSON string through the companion's fromJson.
 * Every property is nullable and has a default, so Kotlin also gives the class a no-argument
 * constructor. Gson can use that constructor, which lets keys missing from the JSON keep their
 * defaults.
 */
package com.renvovan.rbchat.logic.chat_root.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * BPM消息对象
 */
data class BpmMsgBean (
        @SerializedName("type")
        var type:Int?=0,
        @SerializedName("flowType")
        var flowType:Int?=0,
        @SerializedName("title")
        var title:String?="",
        @SerializedName("creatorTime")
        var creatorTime:Long?=0L,
        @SerializedName("creatorUser")
        var creatorUser:String?="",
        @SerializedName("lastModifyTime")
        var lastModifyTime:Long?=0L,
        @SerializedName("lastModifyUserId")
        var lastModifyUserId:String?="",
        @SerializedName("id")
        var id:String?="",

        @SerializedName("pcLink")
        var pcLink:String?="",
        @SerializedName("appLink")
        var appLink:String?="",
        @SerializedName("source")
        var source:Int?=0,
        @SerializedName("userName")
        var userName:String?="",
        @SerializedName("toUserId")
        var toUserId:String?="",
        @SerializedName("enCode")
        var enCode:String?="",
        @SerializedName("flowId")
        var flowId:String?="",
        @SerializedName("taskProcessId")
        var taskProcessId:String?="",
        @SerializedName("taskNodeStatus")
        var taskNodeStatus:Int?=0,
        @SerializedName("taskNodeId")
        var taskNodeId:String?="",
        @SerializedName("taskNodeType")
        var taskNodeType:Int?=0,
        @SerializedName("flowFullCode")
        var flowFullCode:String?="",
        @SerializedName("flowFullName")
        var flowFullName:String?="",
        @SerializedName("launchTime")
        var launchTime:String?="",
        @SerializedName("launchUserName")
        var launchUserName:String?="",
        @SerializedName("fCreatorUserId")
        var fCreatorUserId:String?="",
        @SerializedName("fCreatorTime")
        var fCreatorTime:String?="",
        @SerializedName("fOrganizeId")
        var fOrganizeId:String?="",
        @SerializedName("applyReason")
        var applyReason:String?=""

) : Serializable {

    companion object {
        /**
         * Parses json into a bean and returns null when json is null or parsing throws, so callers
         * only need a null check.
         */
        fun fromJson(json : String?): BpmMsgBean? {
            // Starting at null lets the null-input path and the caught-exception path both reach
            // the final return unchanged.
            var t:BpmMsgBean? = null
            if (json != null) {
                try{
                    // A new Gson instance is built on every call and shares no state between
                    // calls.
                    val gson = Gson()
                    // For input such as {"title":"x"}, title becomes "x" and the other properties
                    // keep their defaults, such as type 0 and id "".
                    t = gson.fromJson(json,BpmMsgBean::class.java)
                } catch (e: Exception) {
                    // malformed JSON yields null
                }
            }
            // This holds the parsed bean, or null if parsing was skipped or failed.
            return t
        }
    }
}
