/*
 * Creates the outgoing voice or image message and stores it in the conversation that matches the
 * chat type; only forwarded files are sent at once. For a new recording, send first renames the
 * recorded file into the cache directory under a name carrying the uid, time and duration, and
 * stops if the rename fails. The chat type string decides both where the message is stored and
 * which sender is used. Any type other than TYPE_ONE or TYPE_TWO is handled as a friend chat.
 */
package app.chat.voice;

import android.app.Activity;
import android.content.Context;

import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import java.io.File;
import java.util.Observer;

import app.chat2.IncomingMessageHandler;
import app.messaging.GroupMessageHelper;
import chat.message.send.ChatSender;
import chat.message.send.GuestChatPresenter;

/**
 * 发送语音（及图片）消息：把发出的消息存入对应会话（AppConfig.NO_TYPE 好友、TYPE_ONE 临时聊天、TYPE_TWO 群聊）；
 * 转发时文件已在服务端，直接按聊天类型发出消息.
 */
public class AudioSender {
    private final Activity activity;
    private final String chatType;
    private final String targetId;
    private final String filePath;
    private final long duration;

    public AudioSender(Activity activity, String chatType, String targetId, String filePath, long duration) {
        this.activity = activity;
        this.chatType = chatType;
        this.targetId = targetId;
        this.filePath = filePath;
        this.duration = duration;
    }

    /** 把录好的文件改成带时长的文件名后发出. */
    public void send() {
        // This expects a logged-in user; a null result from getLocalUserInfo would throw here.
        String uid = MyApplication.getInstance().getImManager().getLocalUserInfo().getUser_uid();
        String fileName = VoiceFileUtils.buildSendFileName(uid, duration);
        File target = new File(VoiceFileUtils.getVoiceCacheDir(activity) + fileName);
        // renameTo moves the recorded file. If it fails, nothing is stored or sent.
        if (!new File(filePath).renameTo(target))
            return;
        sendVoice(activity, false, targetId, null, chatType, fileName, null);
    }

    public static void sendVoice(Context context, boolean forward, String toUid, String toNick, String chatType, String fileName, Observer afterSendCallback) {
        // Only the last path segment is kept, so a full path and a bare name give the same file
        // name.
        sendMedia(context, forward, toUid, toNick, chatType, 2, new File(fileName).getName(), afterSendCallback);
    }

    /**
     * @param msgType 1：图片，2：语音
     */
    public static void sendMedia(Context context, boolean forward, String toUid, String toNick, String chatType, int msgType, String fileName, Observer afterSendCallback) {
        // A fresh fingerprint is shared by the stored message and every send call below.
        String fp = Protocal.genFingerPrint();
        Message m = msgType == 2 ? MessageExt.createChatMsgEntity_OUTGO_VOICE(fileName, fp) : MessageExt.createChatMsgEntity_OUTGO_IMAGE(fileName, fp);
        if (AppConfig.TYPE_ONE.equals(chatType))
            GuestChatPresenter.storeMessage(context, toUid, m);
        else if (AppConfig.TYPE_TWO.equals(chatType))
            GroupMessageHelper.storeMessage(context, toUid, m);
        else
            IncomingMessageHandler.saveMessage(context, toUid, m);

        Runnable sendOut = () -> {
            // The context is cast to Activity here, so sending out needs an Activity context.
            Activity a = (Activity) context;
            if (AppConfig.TYPE_ONE.equals(chatType)) {
                if (msgType == 2)
                    ChatSender.sendVoice(a, toUid, toNick, fileName, fp, afterSendCallback);
                else
                    ChatSender.sendImage(a, toUid, toNick, fileName, fp, afterSendCallback);
            } else if (AppConfig.TYPE_TWO.equals(chatType)) {
                if (msgType == 2)
                    app.messaging.MessageSender.sendVoice(a, toUid, fileName, fp, afterSendCallback);
                else
                    app.messaging.MessageSender.sendText(a, toUid, fileName, fp, afterSendCallback);
            } else {
                if (msgType == 2)
                    app.chat2.MessageSender.sendCallRequest(a, toUid, fileName, fp, afterSendCallback);
                else
                    app.chat2.MessageSender.sendTextMessage(a, toUid, fileName, fp, afterSendCallback);
            }
        };
        // 新录制的文件由聊天列表的该条消息上传，上传完成后聊天界面再发出（见ChatItemViewHelper）；转发的文件已在服务端
        if (forward) {
            // The secondary status of 3 and the forwarded flag are set before sending, so the
            // stored entry already carries them.
            m.setSendStatusSecondary(3);
            m.setForwardOutgoing(true);
            sendOut.run();
        }
    }
}
