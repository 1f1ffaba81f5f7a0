package app.chat2;

import android.content.Context;
import android.util.Log;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;

import app.chat.MessageRevokeManager;
import app.chat.share.ChatShareHelper;
import app.image.LoginInfoStore;
import app.image.NotificationMessages;
import app.image.SoundEffects;

/**
 * Static entry points that store incoming chat messages and update alarms, unread counts, sounds
 * and notifications.
 */
public abstract class IncomingMessageHandler {

    private static final String TAG = "a";

    /**
     * 保存接收到的消息并更新提醒。
     */
    public static void handleReceivedMessage(Context ctx, String fingerPrint, RosterElementEntity fromUserInfo, String message, long time, boolean isSyncCall, boolean receivedMessage) {

        MsgBodyRoot msgBodyRoot = MsgBodyRoot.parseFromSender(message);

        Message chatMsgEntity = MessageExt.prepareChatMessageData_incoming(msgBodyRoot.getF()
                , "我", msgBodyRoot.getM(), ctx, time, msgBodyRoot.getTy());
        //-------------------------------------------------------- 保存指纹
        chatMsgEntity.setFingerPrintOfProtocal(fingerPrint);
        // The fingerprint and status are set before saving, so the stored message carries them.
        chatMsgEntity.setSendStatus(1);
        //----------------------------------------------------------



        // 保存收到的消息
        saveMessage(ctx, fromUserInfo.getUser_uid(), chatMsgEntity);

        // The alarm is updated only after the message has been saved. fromUserInfo is dereferenced
        // without a check here.
        AlarmsProvider.createFriendChatAlarm(ctx, msgBodyRoot.getTy(), fromUserInfo.getUser_uid(), fromUserInfo.getNickname(), msgBodyRoot.getM());

    }

    /**
     * 处理同步发送的消息
     */
    public static void handleSyncedMessage(Context ctx, String fingerPrint, RosterElementEntity fromUserInfo, String message, long time, boolean isSyncCall, boolean receivedMessage) {
        // The parsed body is also passed in as the quote metadata.
        MsgBodyRoot msgBodyRoot = MsgBodyRoot.parseFromSender(message);
        handleChatMessage(ctx, fingerPrint, fromUserInfo, msgBodyRoot.getM(), time, isSyncCall, receivedMessage, msgBodyRoot.getTy(), msgBodyRoot);

        // 当前打开的会话正是该用户时，交换收发方并回传不含内容的消息体
        IMClientManager IMClientManager = MyApplication.getInstance().getImManager();
        // The body is handled first, because its fields are then swapped and cleared before it is
        // sent back to the open session with the same fingerprint.
        if (IMClientManager.getSessionId() != null && IMClientManager.getSessionId().equals(fromUserInfo.getUser_uid()))
        {
            String from = msgBodyRoot.getF();
            msgBodyRoot.setF(msgBodyRoot.getT());
            msgBodyRoot.setT(from);
            msgBodyRoot.setM("");
            msgBodyRoot.setM2("");
            ChatShareHelper.sendMsgBody(ctx, fromUserInfo.getUser_uid(), msgBodyRoot, fingerPrint);
        }

    }

    /**
     * 处理收到的一条聊天消息
     */
    public static void handleChatMessage(Context ctx, String fingerPrint, RosterElementEntity fromUserInfo, String message, long time, boolean isSyncCall, boolean receivedMessage, int msgType, QuoteMeta quoteMeta) {
        IMClientManager IMClientManager = MyApplication.getInstance().getImManager();
        // Type 10006 stores the message as history and returns before the sound, notification and
        // alarm steps below.
        boolean isAddHistory = msgType == 10006;

        /// 消息撤回
        if (msgType == 91) {
            // Type 91 is handled as a revoke. It is not saved as a chat message, and its alarm is
            // added with an unread count of 0.
            Log.i(TAG, "【这是消息撤回指令，马上处理撤回逻辑】 ==> msgType=" + msgType + "，fingerPrint = " + fingerPrint + "，messageContent=" + message);
            MessageRevokeManager.processIncomingRevoke(0, fingerPrint, fromUserInfo.getUser_uid(), message);

            String alarmContent = MessageExt.parseMessageContentPreview(ctx, message, msgType);
            IMClientManager.getAlarmsProvider().addFriendChatAlarm(ctx, fromUserInfo.getUser_uid(), fromUserInfo.getNickNameWithRemark(), alarmContent, time, 0);
        } else {
            if (fromUserInfo != null) {
                //------------------------------------------------------------------------------------------------------
                // 保存消息

                Message prepareChatMessageData = MessageExt.prepareChatMessageData_incoming(
                        fromUserInfo.getUser_uid(),
                        fromUserInfo.getNickNameWithRemark(),
                        message, ctx, time, msgType);

                //-------------------------------------------------------- 保存指纹
                prepareChatMessageData.setFingerPrintOfProtocal(fingerPrint);
                prepareChatMessageData.setQuoteMeta(quoteMeta);
                //----------------------------------------------------------

                boolean MSG_TYPE_CHAT_TYPE_ADD_HISTORY = msgType == 10006;
                if (MSG_TYPE_CHAT_TYPE_ADD_HISTORY)//历史消息记录类型
                {
                    // The stored copy is retyped to 10005 before it goes to the history store.
                    prepareChatMessageData.setMsgType(10005);
                    IMClientManager.getMessagesProvider().appendMessage(ctx, fromUserInfo.getUser_uid(), prepareChatMessageData);
                } else {
                    IMClientManager.getMessagesProvider().appendMessage(ctx, fromUserInfo.getUser_uid(), prepareChatMessageData);
                }

                // 收到礼物时通知打开的好友聊天界面（提示“收到礼物”）
                if (msgType == 3 && IMClientManager.giftReceivedObserver != null)
                    IMClientManager.giftReceivedObserver.update(null, new Object[]{message, new GiftInPackageMeta()});
            }

            // 如果是add_history 则不需要展示通知栏
            if (isAddHistory)
                return;

            //------------------------------------------------------------------------------------------------------
            //播放声音
            if (isSyncCall && LoginInfoStore.isMessageAlertEnabled(ctx, fromUserInfo.getUser_uid())) {
                // Plays only for sync calls, and only when alerts are enabled for this sender.
                SoundEffects.playMsgSound(ctx);
            }

            // The unread count stays 1 even when no notification is shown because receivedMessage
            // is false or alerts are off. It drops to 0 only while this sender's session is open.
            int unredge = 1;

            String alarmContent = MessageExt.parseMessageContentPreview(ctx, message, msgType);

            boolean isthisSessionOpen = (IMClientManager.getSessionId() != null && IMClientManager.getSessionId().equals(fromUserInfo.getUser_uid()));
            if (isthisSessionOpen) {
                // 会话已打开时不计未读条数
                unredge = 0;
            }
            // 显示消息到通知栏
            else if (receivedMessage && LoginInfoStore.isMessageAlertEnabled(ctx, fromUserInfo.getUser_uid())) {
                // 未读条数
                unredge = 1;

                //--------------------------------------------------------------------------- 显示消息到通知栏
                NotificationMessages.showTextChatNotification(ctx, fromUserInfo.getUser_uid(),
                        fromUserInfo.getNickNameWithRemark(), alarmContent);
            }
            IMClientManager.getAlarmsProvider().addFriendChatAlarm(ctx, fromUserInfo.getUser_uid(),
                    fromUserInfo.getNickNameWithRemark(), alarmContent, time, unredge);
        }
    }

    /**
     * 保存消息
     */
    public static Message saveMessage(Context ctx, String fromUserUid, Message msg) {
        // Returns the same message, so callers can pass it on.
        MyApplication.getInstance().getImManager().getMessagesProvider().appendMessage(ctx, fromUserUid, msg);
        return msg;
    }
}
