/*
 * Resends or forwards a chat message by reading its type code and passing its content to the
 * sender for that kind. `resend` is `forward` with `isForward` false and no callback. Text,
 * contact and location go through `ChatSender`, which builds a guest chat body and sends it on a
 * background thread. Image, file, short video and voice go to their own senders with the
 * guest-to-guest chat type. Share types go to `ChatShareHelper`.
 */
package chat.message.send;

import android.app.Activity;
import android.content.Context;

import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.sendimg.PreviewAndSendActivity;

import app.filetransfer.FileSender;
import app.videoupload.FileUploader;
import app.chat.voice.AudioSender;
import app.chat.share.ChatShareHelper;

import java.util.Observer;

/**
 * 消息重发，消息转发
 */

public abstract class ChatResender {
    /**
     * Resending passes no callback, so the caller gets no notice when the send completes.
     */
    public static void resend(Activity ctx, Message msg, String tuid, String tnick) {
        forward(ctx, false, msg, tuid, tnick, null);
    }

    public static void forward(Activity ctx, boolean isForward, Message msg, String tuid, String tnick, Observer afterSendCallback) {
        String title = "重发";

        // A resend is allowed only for the user's own outgoing messages, while a forward accepts
        // received ones too. For example, resending a received message shows the alert and stops.
        if (msg == null || (!isForward && !msg.isOutgoing())) {
            WidgetUtils.showAlertDialog(ctx, ctx.getResources().getString(R.string.general_prompt), "数据不完整，无法进行消息"
                    + (isForward ? "转发" : title) + "！");
            return;
        }

        // === 文本消息
        if (msg.getMsgType() == 0) {
            // `ChatSender.sendQuotedText` gives the text a new fingerprint. It sends nothing if
            // the text is null or empty. If the target uid is already in the friend cache, it
            // shows a warning toast and does not send.
            forwardText(ctx, tuid, tnick, msg.getText(), isForward ? null : msg, afterSendCallback);
        }
        // === 图片
        else if (msg.getMsgType() == 1) {
            forwardImage(ctx, isForward, tuid, tnick, msg.getText(), afterSendCallback);
        }
        // ===文件
        else if (msg.getMsgType() == 6) {
            // Types 5 and 6 carry a `FileMeta`. Its MD5 fills the parameter named `fileName` in
            // the sender.
            FileMeta fm = (FileMeta) msg.getTextObject();
            // Unlike short video, the file path passes no file length.
            forwardFile(ctx, isForward, tuid, tnick, fm.getFilePath(), fm.getFileMd5(), afterSendCallback);
        }
        // ===短视频
        else if (msg.getMsgType() == 5) {
            FileMeta fm = (FileMeta) msg.getTextObject();
            forwardShortVideo(ctx, isForward, tuid, tnick, fm.getFilePath(), fm.getFileMd5(), fm.getFileLength(), afterSendCallback);
        }
        // ===名片
        else if (msg.getMsgType() == 7) {
            ContactMeta cm = (ContactMeta) msg.getTextObject();
            // `isForward` is not passed for contacts or locations, so a resend and a forward
            // behave the same. Each call gets a new fingerprint and sends the meta object as Gson
            // JSON.
            forwardContact(ctx, tuid, tnick, cm, afterSendCallback);
        }
        // ===定位
        else if (msg.getMsgType() == 8) {
            LocationMeta lm = (LocationMeta) msg.getTextObject();
            forwardLocation(ctx, tuid, tnick, lm, afterSendCallback);
        }
        // 分享类消息
        else if (msg.getMsgType() == 10002 || msg.getMsgType() == 10004 || msg.getMsgType() == 10005) {
            // The share path always passes the constant 1 and the original type code. It also
            // ignores `isForward`.
            ChatShareHelper.shareByType(ctx, tuid, tnick, msg.getText(), 1, afterSendCallback, msg.getMsgType());
        }
        // === 音频
        else if (msg.getMsgType() == 2) {
            forwardVoice(ctx, isForward, tuid, tnick, msg.getText(), afterSendCallback);
        } else {
            // Any other type code, for example 3, is refused with an alert that names the code.
            WidgetUtils.showAlertDialog(ctx, ctx.getResources().getString(R.string.general_prompt),
                    "暂时不支持" + (isForward ? "转发" : title) + "类型为" + msg.getMsgType() + "的消息！");
        }
    }

    private static void forwardContact(Activity ctx, String tuid, String tnick, ContactMeta cm, Observer afterSendCallback) {
        ChatSender.sendContact(ctx, tuid, tnick, cm, afterSendCallback);
    }

    private static void forwardShortVideo(Context ctx, boolean isForward, String tuid, String tnick, String filePath, String fileName, long fileLength, Observer afterSendCallback) {
        // The `fileName` argument holds the MD5 taken in `forward`.
        FileSender.sendFileInternal(ctx, isForward, tuid, tnick, AppConfig.CHAT_TYPE_GUEST_TO_GUEST, filePath, fileName, fileLength, afterSendCallback);
    }

    private static void forwardImage(Context ctx, boolean isForward, String tuid, String tnick, String fileName, Observer afterSendCallback) {
        PreviewAndSendActivity.sendImage(ctx, isForward, tuid, tnick, AppConfig.CHAT_TYPE_GUEST_TO_GUEST, fileName, afterSendCallback);
    }

    private static void forwardLocation(Activity ctx, String tuid, String tnick, LocationMeta lm, Observer afterSendCallback) {
        ChatSender.sendLocation(ctx, tuid, tnick, lm, afterSendCallback);
    }

    private static void forwardFile(Context ctx, boolean isForward, String tuid, String tnick, String filePath, String fileName, Observer afterSendCallback) {
        FileUploader.sendFile(ctx, isForward, tuid, tnick, AppConfig.CHAT_TYPE_GUEST_TO_GUEST, filePath, fileName, afterSendCallback);
    }

    //--------------------------------------------------------------------------------------------------------------
    // 转发功能实现
    //--------------------------------------------------------------------------------------------------------------

    private static void forwardText(Activity ctx, String tuid, String tnick, String txt, QuoteMeta quoteMeta, Observer afterSendCallback) {
        // After a successful send, `ChatSender` adds the outgoing text with this `quoteMeta` to
        // the local chat. It then calls the callback with that message.
        ChatSender.sendQuotedText(ctx, tuid, tnick, txt, quoteMeta, afterSendCallback);
    }

    private static void forwardVoice(Context ctx, boolean isForward, String tuid, String tnick, String filePath, Observer afterSendCallback) {
        AudioSender.sendVoice(ctx, isForward, tuid, tnick, AppConfig.CHAT_TYPE_GUEST_TO_GUEST, filePath, afterSendCallback);
    }
}
