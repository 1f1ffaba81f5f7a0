/*
 * Forwards temporary-chat messages by handing each one, in list order, to ChatResender.forward
 * with the same target and callback. Resending a forwarded message takes the same path, and a null
 * list forwards nothing.
 */
package chat.message.send;

import android.app.Activity;

import com.renvovan.rbchat.logic.chat_root.model.Message;

import java.util.List;
import java.util.Observer;

/**
 * 临时聊天中的消息转发：逐条转发给同一个目标，转发出去的消息重发时也照转发处理.
 */
public abstract class GroupForwarder {
    public static void forwardMessages(Activity activity, List<Message> messages, String toUid, String toNick, Observer afterSendCallback) {
        if (messages != null) {
            for (Message m : messages)
                ChatResender.forward(activity, true, m, toUid, toNick, afterSendCallback);
        }
    }

    public static void resendForwarded(Activity activity, Message m, String toUid, String toNick, Observer afterSendCallback) {
        ChatResender.forward(activity, true, m, toUid, toNick, afterSendCallback);
    }
}
