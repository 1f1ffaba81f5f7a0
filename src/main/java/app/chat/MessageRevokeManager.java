/*
 * Turns a revoked message into a type-91 entry whose text is the RevokedMeta JSON, both for
 * revokes this user sent and for revokes received. The map itself holds pending revoke commands
 * keyed by each command's fingerprint. processAck takes an entry out when its ack arrives and
 * builds the meta from the stored message, while processIncomingRevoke parses the meta sent by the
 * other side. Both paths end in applyRevoke, which updates the cached message and notifies
 * observers, writes the revoked mark to the per-user database, and then sends a local broadcast.
 */
package app.chat;

import android.content.Context;
import android.util.Log;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.model.Message;

import java.util.concurrent.ConcurrentHashMap;

import app.chat.db.ChatMsgDao;
import app.chat.db.GroupChatMsgDao;
import app.image.LocalBroadcastHelper;

/**
 * 消息撤回：已发出、等待服务端应答的撤回指令（以指令的指纹为key），应答到达或收到对方的撤回指令时
 * 把被撤回的消息改为"撤回"消息（类型91，内容为RevokedMeta），同步到数据库并广播通知聊天界面.
 */
public class MessageRevokeManager extends ConcurrentHashMap<String, MessageRevokeManager.PendingRevoke> {
    private static final String TAG = MessageRevokeManager.class.getSimpleName();

    /** 一条等待应答的撤回指令所撤回的消息. */
    public static class PendingRevoke {
        final int chatType;
        final String chatId;
        final Message message;

        private PendingRevoke(int chatType, String chatId, Message message) {
            this.chatType = chatType;
            this.chatId = chatId;
            this.message = message;
        }

        public static PendingRevoke create(int chatType, String chatId, Message message) {
            // A missing chat id or message yields null instead of an entry, so callers must check
            // the result before putting it in the map.
            return chatId == null || message == null ? null : new PendingRevoke(chatType, chatId, message);
        }
    }

    public void clearAll() {
        clear();
    }

    /**
     * 撤回指令的应答到达：把对应消息标记为已撤回.
     *
     * @return false表示该指纹不是撤回指令
     */
    public Boolean processAck(String fpForRevokeCmd) {
        // remove both looks up and consumes the entry, so a second ack with the same fingerprint
        // returns false. A null fingerprint is rejected up front because ConcurrentHashMap does
        // not accept null keys.
        PendingRevoke p = fpForRevokeCmd == null ? null : remove(fpForRevokeCmd);
        if (p == null)
            return false;
        Message m = p.message;
        // Group messages are looked up by their parent fingerprint and other chats by their
        // protocol fingerprint, matching how applyRevoke finds them.
        String fp = p.chatType == 2 ? m.getFingerPrintOfParent() : m.getFingerPrintOfProtocal();
        RosterElementEntity me = localUser();
        // The original sender is recorded only when revoking someone else's group message. The
        // revoked text is kept only for messages of msgType 0.
        boolean other = p.chatType == 2 && !m.isOutgoing();
        RevokedMeta meta = new RevokedMeta(fp, me == null ? null : me.getUser_uid(), me == null ? null : me.getNickname(),
                other ? m.getSenderId() : null, other ? m.getSenderDisplayName() : null, m.getMsgType() == 0 ? m.getText() : null);
        applyRevoke(p.chatType, p.chatId, fpForRevokeCmd, meta);
        return true;
    }

    /**
     * 收到对方发来的撤回指令（content为RevokedMeta的JSON）.
     *
     * @param chatType 0：好友聊天，1：临时聊天，2：群聊
     * @param chatId   好友uid或群id
     */
    public static void processIncomingRevoke(int chatType, String fpForRevokeCmd, String chatId, String content) {
        RevokedMeta meta;
        try {
            meta = RevokedMeta.fromJSON(content);
        } catch (Exception e) {
            Log.w(TAG, "【消息撤回】无法解析撤回指令：" + content, e);
            return;
        }
        // A parse that returns null is dropped silently, while a parse that throws is logged and
        // dropped.
        if (meta != null)
            applyRevoke(chatType, chatId, fpForRevokeCmd, meta);
    }

    /** 撤回指令的内容：被撤回消息的指纹、操作者（当前用户），撤回他人群消息时还有原发送者. */
    public static RevokedMeta createRevokedMeta(String fpForMessage, String beUid, String beNickName) {
        RosterElementEntity me = localUser();
        if (me == null || fpForMessage == null)
            return null;
        // Returns null when there is no logged-in user or no message fingerprint. The last field,
        // the original text, is left null here.
        return new RevokedMeta(fpForMessage, me.getUser_uid(), me.getNickname(), beUid, beNickName, null);
    }

    /** 不再等待指纹为fp的撤回指令的应答. */
    public static void removeRevokeCommand(String fp, String userId) {
        if (fp != null)
            MyApplication.getInstance().getImManager().getLogicHelper().remove(fp);
    }

    private static void applyRevoke(int chatType, String chatId, String fpForRevokeCmd, RevokedMeta meta) {
        Context ctx = MyApplication.getInstance();
        IMClientManager im = MyApplication.getInstance().getImManager();
        String fp = meta.getFp();
        // The cached message may be absent. The database and broadcast steps below still run in
        // that case.
        Message m = chatType == 2 ? im.getGroupsMessagesProvider().findMessageByFingerprint(chatId, fp)
                : im.getMessagesProvider().getMessageByFingerprint(chatId, fp);
        if (m != null) {
            m.setMsgType(91);
            m.setText(RevokedMeta.toJSON(meta));
            if (chatType == 2)
                im.getGroupsMessagesProvider().notifyObservers();
            else
                im.getMessagesProvider().notifyObservers();
        }
        RosterElementEntity me = localUser();
        // Database rows are keyed by the local uid, so without a logged-in user only the in-memory
        // update and the broadcast happen. A database error is logged and does not stop the
        // broadcast.
        if (me != null) {
            try {
                if (chatType == 2) {
                    GroupChatMsgDao dao = GroupChatMsgDao.getInstance(ctx);
                    dao.open();
                    dao.markGroupRevoked(me.getUser_uid(), fp, meta);
                    dao.close();
                } else {
                    ChatMsgDao dao = ChatMsgDao.getInstance(ctx);
                    dao.open();
                    dao.markAsRevoked(me.getUser_uid(), fp, meta);
                    dao.close();
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
        // The broadcast carries both the command fingerprint and the revoked message fingerprint,
        // so receivers can match on either.
        LocalBroadcastHelper.sendRevokeBroadcast(ctx, fpForRevokeCmd, fp);
    }

    private static RosterElementEntity localUser() {
        return MyApplication.getInstance().getImManager().getLocalUserInfo();
    }
}
