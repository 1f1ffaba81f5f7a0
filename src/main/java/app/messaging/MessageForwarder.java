/*
 * Routes an existing chat message to the sender that fits its type, either to forward it to
 * another conversation or to resend one the user sent before. forwardOrResend checks the message,
 * switches on getMsgType, unpacks the payload (contact, location or file metadata, or plain text)
 * and hands it, with the target id and the caller's Observer, to a small private helper. Each
 * helper is a single call into MessageSender, FileSender, FileUploader, AudioSender or
 * PreviewAndSendActivity, so the actual delivery and any callback come from those classes.
 */
package app.messaging;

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
import app.chat.share.ChatShareHelper;
import app.chat.voice.AudioSender;
import app.videoupload.FileUploader;

import java.util.Observer;

public abstract class MessageForwarder {

    /**
     * Resending is forwardOrResend with forward false and no callback, so the caller learns
     * nothing of the outcome.
     */
    public static void resend(Activity context, Message message, String forUid) {
        forwardOrResend(context, false, message, forUid, null);
    }

    public static void forwardOrResend(Activity context, boolean forward, Message message, String forUid, Observer callback) {
        // A null message fails on both paths, while a message that is not outgoing fails only on
        // resend; either case shows an alert naming the action and stops before any send.
        if(message == null || (!forward && !message.isOutgoing())) {
            WidgetUtils.showAlert(context, context.getResources().getString(R.string.general_prompt), "数据不完整，无法进行消息"+(forward ? "转发" : "重发")+"！");
            return;
        }

        switch (message.getMsgType()) {
            case 7:
                forwardContact(context, forUid, (ContactMeta) message.getTextObject(), callback);
                break;
            case 1:
                forwardText(context, forward, forUid, message.getText(), callback);
                break;
            case 5:
                FileMeta vfm = (FileMeta) message.getTextObject();
                // Type 5 carries a FileMeta; its path, MD5 and length are passed on, with the
                // length going into the helper's mediaTime parameter.
                forwardVideo(context, forward, forUid, vfm.getFilePath(), vfm.getFileMd5(), vfm.getFileLength(), callback);
                break;
            case 8:
                forwardLocation(context, forUid, (LocationMeta) message.getTextObject(), callback);
                break;
            case 0:
                // On forward the quote is dropped by passing null; on resend the message itself is
                // passed as the QuoteMeta argument.
                forwardQuotedText(context, forUid, message.getText(), (forward ? null : message), callback);
                break;
            case 6:
                FileMeta fm = (FileMeta) message.getTextObject();
                forwardFile(context, forward, forUid, fm.getFilePath(), fm.getFileMd5(), callback);
                break;
            case 2:
                forwardVoice(context, forward, forUid, message.getText(), callback);
                break;
            case 10002:
            case 10004:
            case 10005:
                // These three types share one path through ChatShareHelper, with an empty string,
                // the message text, the constant 2 and the original type.
                ChatShareHelper.shareByType(context, forUid, "", message.getText(), 2, callback, message.getMsgType());
                break;
            default:
                // Any other type, for example 3, only shows an alert naming the action and the
                // type number; nothing is sent and callback is never called.
                WidgetUtils.showAlert(context, context.getResources().getString(R.string.general_prompt),
                        "暂时不支持"+(forward ? "转发" : "重发")+"类型为" + message.getMsgType() + "的消息！");
                break;
        }
    }


    private static void forwardContact(Activity context, String forUid, ContactMeta contactMeta, Observer callback) {
        MessageSender.sendContact(context, forUid, contactMeta, callback);
    }

    private static void forwardVideo(Context context, boolean forward, String forUid, String videoPath, String md5, long mediaTime, Observer callback) {
        // File-like types get the forward flag, null for the extra argument and
        // AppConfig.TYPE_TWO, while contact and location take no forward flag.
        FileSender.sendFileInternal(context, forward, forUid, null, AppConfig.TYPE_TWO, videoPath, md5, mediaTime, callback);
    }

    private static void forwardText(Context context, boolean forward, String forUid, String textContent, Observer callback) {
        PreviewAndSendActivity.sendImage(context, forward, forUid, null, AppConfig.TYPE_TWO, textContent, callback);
    }

    private static void forwardLocation(Activity activity, String riUid, LocationMeta locationMeta, Observer callback) {
        MessageSender.sendLocation(activity, riUid, locationMeta, callback);
    }

    private static void forwardFile(Context context, boolean forward, String forUid, String fp, String fp2, Observer callback) {
        FileUploader.uploadAndSend(context, forward, forUid, null, AppConfig.TYPE_TWO, fp, fp2, callback);
    }

    private static void forwardQuotedText(Activity context, String forUid, String textContent, QuoteMeta quoteMeta, Observer callback) {
        MessageSender.sendQuotedText(context, forUid, textContent, null, quoteMeta, callback);
    }

    private static void forwardVoice(Context context, boolean forward, String forUid, String voiceFilePath, Observer callback) {
        AudioSender.sendVoice(context, forward, forUid, null, AppConfig.TYPE_TWO, voiceFilePath, callback);
    }

}
