/*
 * Stores and processes temporary-chat messages. storeMessage appends a message to the messages
 * provider under the peer's uid. handleGuestMessage works out whose conversation a received body
 * belongs to and treats type 91 as a revoke. For other types it builds and stores a Message, may
 * play a sound or show a notification, and records a stranger-chat alarm with an unread count.
 */
package chat.message.send;

import android.app.Activity;
import android.content.Context;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;

import app.chat.MessageRevokeManager;
import app.image.NotificationMessages;
import app.image.SoundEffects;
import app.image.UiHelper;

/**
 * 临时聊天（陌生人聊天）消息的保存与处理：消息存入以对方uid为key的会话，并更新"陌生人消息"提醒.
 */
public abstract class GuestChatPresenter {
    /** 保存一条临时聊天消息（发出的或收到的），返回该消息. */
    public static Message storeMessage(Context context, String peerUid, Message m) {
        MyApplication.getInstance().getImManager().getMessagesProvider().appendMessage(context, peerUid, m);
        return m;
    }

    /** 保存本地发出的一条临时聊天消息，返回该消息. */
    public static Message addChattingMessage(Activity activity, String peerUid, Message m) {
        return storeMessage(activity, peerUid, m);
    }

    /**
     * 处理收到的一条临时聊天消息（也包括本账号在别处发出的回显）.
     *
     * @param isSyncCall      为true时（且收到的是对方的消息）播放提示音
     * @param receivedMessage 为true时会话未打开则显示通知
     */
    public static void handleGuestMessage(Context ctx, String fingerPrint, MsgBody4Guest body, long time
            , boolean isSyncCall, boolean receivedMessage, QuoteMeta quoteMeta) {
        if (body == null)
            return;
        IMClientManager im = MyApplication.getInstance().getImManager();
        RosterElementEntity me = im.getLocalUserInfo();
        // A body sent from the local uid is an echo of the user's own message, so the peer is the
        // recipient rather than the sender.
        boolean outgoing = me != null && me.getUser_uid().equals(body.getF());
        String peerUid = outgoing ? body.getT() : body.getF();
        String peerNick = outgoing ? body.getFriendNickName() : body.getNickName();
        // A missing or non-positive time falls back to the current time.
        long date = time <= 0 ? UiHelper.now() : time;
        int msgType = body.getTy();

        // A revoke stores no new message; it updates the alarm with an unread count of 0 and
        // stops.
        if (msgType == 91) {
            MessageRevokeManager.processIncomingRevoke(1, fingerPrint, peerUid, body.getM());
            im.getAlarmsProvider().addStrangerChatAlarm(ctx, msgType, peerUid, peerNick, body.getM(), date, 0);
            return;
        }

        Message m = MessageExt.prepareChatMessageData_incoming(body.getF(), body.getNickName(), body.getM(), ctx, date, msgType);
        // When no message can be built from the body, nothing is stored and no alarm is recorded.
        if (m == null)
            return;
        m.setFingerPrintOfProtocal(fingerPrint);
        m.setQuoteMeta(quoteMeta);
        storeMessage(ctx, peerUid, m);

        // An open session means the user is viewing this peer's chat already.
        boolean sessionOpen = peerUid != null && peerUid.equals(im.getSessionId());
        // e.g. a peer's message while another chat is open counts 1 unread, while an echo or a
        // message for the open chat counts 0.
        int unread = outgoing || sessionOpen ? 0 : 1;
        // The sound and notification are only for the peer's messages in a chat that is not open.
        if (!outgoing && !sessionOpen) {
            if (isSyncCall)
                SoundEffects.playMsgSound(ctx);
            if (receivedMessage)
                NotificationMessages.showTempChatNotification(ctx, msgType, body.getM(), peerUid, peerNick);
        }
        im.getAlarmsProvider().addStrangerChatAlarm(ctx, msgType, peerUid, peerNick, body.getM(), date, unread);
    }
}
