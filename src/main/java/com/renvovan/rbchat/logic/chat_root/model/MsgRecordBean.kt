/*
 * Packs several chat messages into one JSON string and unpacks it again. The JSON carries a title,
 * up to three preview lines and the fingerprint of every message.
 */
package com.renvovan.rbchat.logic.chat_root.model

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.renvovan.rbchat.utils_new.Acount
import java.io.Serializable

data class MsgRecordBean(
    @SerializedName("title")
    var title: String? = "",
    @SerializedName("preview")
    var preview: List<String>? = arrayListOf(),
    @SerializedName("fpList")
    var fpList: List<String>? = arrayListOf(),
) : Serializable {

    companion object {
        /**
         * A null input and unparsable JSON both give null instead of throwing.
         */
        fun fromJson(json: String?): MsgRecordBean? {
            return try {
                return json?.let { Gson().fromJson(it, MsgRecordBean::class.java) }
            } catch (e: Exception) {
                null
            }
        }

        fun makeMsgRecordMsgContent(context: Context, msgList: List<Message>, title: String? = "聊天记录"): String {
            val user = Acount.getLocalUserInfo()
            // Only the first three messages get a preview line. For example, five messages give
            // three "sender:preview" lines.
            val preview = msgList.take(3).map {
                val msgContentPreview = MessageExt.parseMessageContentPreview(context,it.text, it.msgType)
                // The local user's own messages are labelled with their own nickname. All other
                // messages use the sender's display name.
                val sender = if(it.senderId==user?.user_uid) user?.nickname else it.senderDisplayName
                "$sender:$msgContentPreview"
            }
            // Unlike the preview, fpList keeps the fingerprint of every message, in list order.
            val fpList = msgList.map { it.fingerPrintOfProtocal }
           val msgRecorder = MsgRecordBean(title = title, preview = preview, fpList = fpList)
            return Gson().toJson(msgRecorder)
        }
    }
}
