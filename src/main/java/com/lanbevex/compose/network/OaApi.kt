/*
 * Exposes the attendance endpoints of the OA server as static calls. These fetch clocking groups,
 * field-work, trip and exemption lists, monthly counts and network lists, and submit clock-in,
 * clock-out, outside applications and files. Each call builds its URL from AppConfig.oaServerUrl,
 * takes the user id from the IM manager where the server needs it, and hands the request to
 * OkHttpClientManager with the caller's ResultCallback. Several calls then write the URL and the
 * JSON-encoded params to the LogUtils file log after the request is handed off.
 */
package com.lanbevex.compose.network

import com.blankj.utilcode.util.LogUtils
import com.google.gson.Gson
import com.renvovan.rbchat.AppConfig
import com.renvovan.rbchat.MyApplication
import okhttp3.RequestBody

/***
 * OA接口：打卡/打卡排班
 ***/
object OaApi {
    @JvmStatic
    fun fetchClockingGroup(callback: ResultCallback<*>){
        // userUid is read at call time, so it reflects whoever is logged in when the request is
        // made.
        val userId = MyApplication.getInstance().imManager.userUid
        OkHttpClientManager.get(
            "${AppConfig.oaServerUrl}/api/oa/ClockingGroup/$userId/app",callback
        )
        LogUtils.file("请求地址：${AppConfig.oaServerUrl}/api/oa/ClockingGroup/$userId/app\n")
    }

    @JvmStatic
    fun fetchOnsiteApplyList(callback: ResultCallback<*>){
        //当前用户在外勤打卡App的申请人记录
        OkHttpClientManager.get(
            "${AppConfig.oaServerUrl}/api/oa/Outsideapply/onsiteapplyList",callback
        )
    }

    @JvmStatic
    fun fetchOutList(callback: ResultCallback<*>){
        // Posts an empty JSON map rather than issuing a GET, even though no parameters are needed.
        OkHttpClientManager.postJson(
            "${AppConfig.oaServerUrl}/api/oa/Outsideapply/outList",emptyMap<String, Any>(),callback
        )
    }

    @JvmStatic
    fun fetchTripApplyList(callback: ResultCallback<*>){
        OkHttpClientManager.get(
            "${AppConfig.oaServerUrl}/api/oa/Outsideapply/tripapplyList",callback
        )
    }

    @JvmStatic
    fun fetchClockingSelector(callback: ResultCallback<*>){
        OkHttpClientManager.get(
            "${AppConfig.oaServerUrl}/api/system/DictionaryData/491523860588441221/Data/Selector",callback
        )
    }

    @JvmStatic
    fun fetchClockingCount(monthStr: String,callback: ResultCallback<*>){
        val userId = MyApplication.getInstance().imManager.userUid
        // type is fixed at 1, and date is the caller's month string passed through unchanged.
        val params:Map<String,Any> = mapOf(
            "date" to monthStr,"type" to 1,"userId" to userId
        )
        OkHttpClientManager.postJson(
            "${AppConfig.oaServerUrl}/api/oa/ClockingGroup/clocking_count",params,callback)
        // Gson serializes the same params map, so the file log shows the JSON that postJson was
        // given.
        LogUtils.file("请求地址：${AppConfig.oaServerUrl}/api/oa/ClockingGroup/clocking_count\n请求参数：${Gson().toJson(params)}\n")
    }

    @JvmStatic
    fun fetchClockingFreeList(params: Map<String, String>, callback: ResultCallback<*>){
        // Sent as form fields, not JSON; the values are already strings, so the mapping leaves
        // them as they are.
        OkHttpClientManager.postForm(
            "${AppConfig.oaServerUrl}/api/oa/clockingFree/list",params.mapValues { it.value.toString() },callback)
    }

    @JvmStatic
    fun fetchNetworkList(groupId:String,callback: ResultCallback<*>){
        val params:Map<String,Any> = mapOf("groupId" to groupId)
        OkHttpClientManager.postJson(
            "${AppConfig.oaServerUrl}/api/oa/ClockingGroup/network_list",
            params,callback)
        LogUtils.file("请求地址：${AppConfig.oaServerUrl}/api/oa/ClockingGroup/network_list\n请求参数：${Gson().toJson(params)}\n")
    }

    @JvmStatic
    fun fetchClockingInOutList(time: String,callback: ResultCallback<*>){
        val userId = MyApplication.getInstance().imManager.userUid
        OkHttpClientManager.get(
            "${AppConfig.oaServerUrl}/api/oa/ClockingGroup/clocking_inOut_list?user_id=$userId&time=$time",
            callback
        )
        LogUtils.file("请求地址：${AppConfig.oaServerUrl}/api/oa/ClockingGroup/clocking_inOut_list?user_id=$userId&time=$time\n")
    }

    @JvmStatic
    fun submitOutsideApply(params: Map<String, Any>, callback: ResultCallback<*>){
        OkHttpClientManager.postJson("${AppConfig.oaServerUrl}/api/oa/Outsideapply",params,callback)
    }

    @JvmStatic
    fun uploadFile(reqBody: RequestBody, callback: ResultCallback<*>){
        // Takes a prebuilt RequestBody, so the caller decides the encoding, for example a
        // multipart file upload.
        OkHttpClientManager.postBody(
            "${AppConfig.oaServerUrl}/api/file/upload/uploadFile",reqBody,callback)
    }

    @JvmStatic
    fun submitClock(reqBody: RequestBody, callback: ResultCallback<*>){
        OkHttpClientManager.postBody(
            "${AppConfig.oaServerUrl}/api/oa/Outsideapply/clock",reqBody,callback
        )
    }

    @JvmStatic
    fun submitClockingFree(params: Map<String, Any?>, callback: ResultCallback<*>){
        // Values may be null here, unlike in clockIn and clockOut.
        OkHttpClientManager.postJson("${AppConfig.oaServerUrl}/api/oa/clockingFree/clocking",params,callback)
    }

    @JvmStatic
    fun clockIn(params: Map<String, Any>, callback: ResultCallback<*>){
        OkHttpClientManager.postJson(
            "${AppConfig.oaServerUrl}/api/oa/ClockingGroup/clocking_in",params,callback)
        // Logs after the request call, so the log line records what was sent, not the result.
        LogUtils.file("请求地址：${AppConfig.oaServerUrl}/api/oa/ClockingGroup/clocking_in\n请求参数：${Gson().toJson(params)}\n")
    }

    @JvmStatic
    fun clockOut(params: Map<String, Any>, callback: ResultCallback<*>){
        OkHttpClientManager.postJson(
            "${AppConfig.oaServerUrl}/api/oa/ClockingGroup/clocking_out",params,callback)
        LogUtils.file("请求地址：${AppConfig.oaServerUrl}/api/oa/ClockingGroup/clocking_out\n请求参数：${Gson().toJson(params)}\n")
    }

}
