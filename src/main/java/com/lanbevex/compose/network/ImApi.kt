/*
 * Wraps the IM and OA server endpoints as static calls that build a parameter map and hand it to
 * OkHttpClientManager, which posts it as JSON or issues a GET and reports the result through a
 * ResultCallback. Most message calls start from defaults such as the local user's uid as luid and
 * a page size of 20, then merge the caller's params over them, so a caller key with the same name
 * replaces the default. Several methods share the friendMsgList endpoint and differ only in those
 * defaults. Only fetchFriendMsgsSync blocks and returns the parsed HttpBaseRsp, built using the
 * given Type.
 */
package com.lanbevex.compose.network

import com.blankj.utilcode.util.TimeUtils
import com.lanbevex.compose.data.model.HttpBaseRsp
import app.image.UrlConfig
import com.renvovan.rbchat.AppConfig
import com.renvovan.rbchat.MyApplication
import java.lang.reflect.Type

object ImApi {

    /**
     * 在线设备列表
     * @param callback 异步回调实现
     */
    @JvmStatic
    fun fetchOnlineDevList(callback:ResultCallback<*>){
        // Always requests the first page of 20 rows. The query filter is a JSON string nested
        // inside the JSON body, so the server receives it as text.
        val params:Map<String,Any> = mapOf(
            "currentPage" to 1,
            "pageSize" to 20,
            "modelId" to "507608740552296901",
            "menuId" to "507609049806725829",
            "queryJson" to "{\"ntype\":[\"Andriod\"]}",
            "superQueryJson" to "",
            "sort" to "desc",
            "sidx" to "F_CreatorTime"
        )
        OkHttpClientManager.postJson(
            "${AppConfig.oaServerUrl}/api/visualdev/OnlineDev/507608740552296901/List",
            params,
            callback
        )
    }

    @JvmStatic
    fun fetchClientIp(callback: ResultCallback<*>) {
        // Targets the http base URL on port 8090 rather than the OA server used by the other
        // calls.
        OkHttpClientManager.get("${UrlConfig.withPort(AppConfig.httpBaseUrl, 8090)}/getClientIp",callback)
    }

    @JvmStatic
    fun fetchCurrentUser(callback: ResultCallback<*>) {
        // The current-millis _t query value makes the URL different on every call.
        OkHttpClientManager.get("${AppConfig.oaServerUrl}/api/oauth/CurrentUser?_t=${TimeUtils.getNowMills()}",callback)
    }

    /***
     * 获取与单个好友的通信消息(同步)
     */
    @JvmStatic
    fun fetchFriendMsgsSync(params:Map<String,Any>?,type:Type):HttpBaseRsp {
        val p:MutableMap<String,Any> = mutableMapOf(
            "luid" to MyApplication.getInstance().imManager.localUserInfo.user_uid,
            "orderby" to "1",
            "pageSize" to 20,
        )
        // Applied after the defaults, so a caller pageSize of 50, for example, replaces 20; a null
        // params map leaves the defaults as they are.
        params?.let { p.putAll(it) }
        return OkHttpClientManager.postJsonSync(
            "${AppConfig.oaServerUrl}/api/im/MissuUserMsgsCollect/friendMsgList",
            p,type)
    }

    /***
     * 获取某个群聊的消息
     */
    @JvmStatic
    fun fetchGroupMsgs(gid:String,msgType:Int,params:Map<String,Any>?,callback:ResultCallback<*>){
        // Uses the same endpoint as the friend queries; gid and msgType select the group
        // conversation, and orderby "1" matches fetchFriendMsgsSync.
        val p:MutableMap<String,Any> = mutableMapOf(
            "luid" to MyApplication.getInstance().imManager.localUserInfo.user_uid,
            "gid" to gid,
            "orderby" to "1",
            "pageSize" to 20,
            "msgType" to msgType
        )
        params?.let { p.putAll(it) }
        OkHttpClientManager.postJson(
            "${AppConfig.oaServerUrl}/api/im/MissuUserMsgsCollect/friendMsgList",
            p,
            callback
        )
    }

    /**
     * 获取最新的群公告
     */
    @JvmStatic
    fun fetchGroupNotice(id: String, callback: ResultCallback<*>) {
        OkHttpClientManager.get("${AppConfig.oaServerUrl}/api/im/GroupNotice/$id",callback)
    }

    /***
     * 群公告列表
     */
    @JvmStatic
    fun fetchNoticeList(params: Map<String,Any>?, callback: ResultCallback<*>) {
        val p:MutableMap<String,Any> = mutableMapOf(
            "pageSize" to 20,
        )
        params?.let { p.putAll(it) }
        OkHttpClientManager.postJson(
            "${AppConfig.oaServerUrl}/api/im/GroupNotice/getNoticeList",
            p,
            callback)
    }

    /***
     * 获取与单个好友的通信消息
     */
    @JvmStatic
    fun fetchFriendMsgsByTime(params:Map<String,Any>?,callback: ResultCallback<*>) {
        // Differs from fetchFriendMsgsSync only in orderby "0" and in returning its result through
        // the callback.
        val p:MutableMap<String,Any> = mutableMapOf(
            "luid" to MyApplication.getInstance().imManager.localUserInfo.user_uid,
            "orderby" to "0",
            "pageSize" to 20,
        )
        params?.let { p.putAll(it) }
        OkHttpClientManager.postJson(
            "${AppConfig.oaServerUrl}/api/im/MissuUserMsgsCollect/friendMsgList",
            p,
            callback)
    }

    /***
     * 按消息指纹获取与好友的通信消息
     * @param callback 异步回调实现
     */
    @JvmStatic
    fun fetchFriendMsgsByFingerprint(params: Map<String,Any>?, callback:ResultCallback<*>) {
        // Sends exactly the caller's keys; with null params the map sent is empty.
        val p:MutableMap<String,Any> = mutableMapOf()
        params?.let { p.putAll(it) }
        OkHttpClientManager.postJson(
            "${AppConfig.oaServerUrl}/api/im/MissuUserMsgsCollect/friendMsgListByFingerprint",
            p,
            callback
        )
    }

    /***获取会话列表(最近联系人列表)***/
    @JvmStatic
    fun fetchSessionList(callback: ResultCallback<*>) {
        // The key here is uid, not the luid used by the message queries.
        val p:Map<String,Any> = mapOf(
            "uid" to MyApplication.getInstance().imManager.localUserInfo.user_uid
        )
        OkHttpClientManager.postJson(
            "${AppConfig.oaServerUrl}/api/im/MissuUserMsgsCollect/sessionList",
            p,callback)
    }

    /***
     * 通用：通过URL获取数据
     */
    @JvmStatic
    fun getUrl(url:String,callback:ResultCallback<*>) {
        // Takes a full URL, so no server base is prepended.
        OkHttpClientManager.get(url,callback)
    }

    /***
     * 用户扫码后确定/取消登陆
     */
    @JvmStatic
    fun confirmQrcodeScan(uuid:String,scan:Int,callback: ResultCallback<*>) {
        // scan is the confirm-or-cancel choice, sent as an integer query value alongside the
        // scanned uuid.
        OkHttpClientManager.get(
            "${AppConfig.oaServerUrl}/api/im/ScanCode/qrcode_confirm?uuid=$uuid&scan=$scan",
            callback
        )
    }

    /***修改密码***/
    @JvmStatic
    fun modifyPassword(params:Map<String,Any>?,callback: ResultCallback<*>) {
        val p:MutableMap<String,Any> = mutableMapOf()
        params?.let { p.putAll(it) }
        OkHttpClientManager.postJson(
            "${AppConfig.oaServerUrl}/api/permission/Users/Current/Actions/ModifyPassword",
            p,callback)
    }

    /***撤回消息***/
    @JvmStatic
    fun retractMessage(fp:String,callback: ResultCallback<*>) {
        val p:Map<String,Any> = mapOf(
            "fp" to fp
        )
        OkHttpClientManager.postJson(
            "${AppConfig.oaServerUrl}/api/im/MissuUserMsgsCollect/retractMessage",
            p,callback)
    }

    /***
     * 删除会话
     */
    @JvmStatic
    fun deleteSession(friendUid:String?,groupId:String?,callback: ResultCallback<*>) {
        // Typed Any? so that a session is named by either friendUid or groupId while the other
        // stays null in the map.
        val p:Map<String,Any?> = mapOf(
            "uid" to MyApplication.getInstance().imManager.localUserInfo.user_uid,
            "friendUserUid" to friendUid,
            "groupId" to groupId
        )
        OkHttpClientManager.postJson(
            "${AppConfig.oaServerUrl}/api/im/MissuUserMsgsCollect/sessionDelete",
            p,callback)
    }

    /***
     * 标记消息为已读
     */
    @JvmStatic
    fun markMessageRead(toId:String,isGroup:Boolean,callback: ResultCallback<*>) {
        val p:MutableMap<String,Any> = mutableMapOf(
            "uid" to MyApplication.getInstance().imManager.localUserInfo.user_uid,
        )
        // Only one of groupId and friendUserUid is set, chosen by isGroup; for example,
        // isGroup=true with "g1" sends {uid, groupId:"g1"}.
        if(isGroup){
            p["groupId"] = toId
        }else{
            p["friendUserUid"] = toId
        }
        OkHttpClientManager.postJson(
            "${AppConfig.oaServerUrl}/api/im/MissuUserMsgsCollect/msgFlag",
            p,callback
        )
    }

    /****
     * 修改会话置顶
     */
    @JvmStatic
    fun setSessionTop(friendUid:String?,groupId:String?,type:Int,callback: ResultCallback<*>) {
        // As in deleteSession, both ids may be null; type carries the pinning setting as an Int.
        val p:Map<String,Any?> = mapOf(
            "uid" to MyApplication.getInstance().imManager.localUserInfo.user_uid,
            "friendUserUid" to friendUid,
            "groupId" to groupId,
            "type" to type
        )
        OkHttpClientManager.postJson(
            "${AppConfig.oaServerUrl}/api/im/MissuUserMsgsCollect/sessionTop",
            p,callback)
    }

    /***
     * 聊天记录：与好友或群的历史消息（gid或ruid；orderby "1"为fingerprint之前的更早消息，"0"为之后的更新消息）
     */
    @JvmStatic
    fun fetchHistoryMessages(params: Map<String,Any?>?, callback: ResultCallback<*>) {
        // Unlike the other message calls, this sets no default orderby, so the direction comes
        // only from params.
        val p:MutableMap<String,Any?> = mutableMapOf(
            "luid" to MyApplication.getInstance().imManager.localUserInfo.user_uid,
            "pageSize" to 20,
        )
        params?.let { p.putAll(it) }
        OkHttpClientManager.postJson(
            "${AppConfig.oaServerUrl}/api/im/MissuUserMsgsCollect/friendMsgList",
            p,
            callback)
    }

}
