package app.chat2;

import android.app.Activity;

import com.renvovan.rbchat.logic.chat_root.model.Message;

import java.util.List;
import java.util.Observer;

/**
 * Forwards messages one at a time through MessageForwarder2.
 */
public abstract class MessageForwarder {

    /**
     * 转发单个消息
     *
     * @param activity       发起转发的Activity实例引用
     * @param forwardMsg     要转发的消息
     * @param friend_user_id 要转发给的好友
     * @param observer       消息发送结果通知观察者
     */
    public static void forwardMessage(Activity activity, Message forwardMsg, String friend_user_id, Observer observer) {
        MessageForwarder2.forwardMessage(activity, true, forwardMsg, friend_user_id, observer);
    }

    /**
     * 转发一组消息
     *
     * @param activity       发起转发的Activity实例引用
     * @param forwardMsgs    要转发的消息组
     * @param friend_user_id 要转发给的好友
     * @param observer       消息发送结果通知观察者
     */
    public static void forwardMessages(Activity activity, List forwardMsgs, String friend_user_id, Observer observer) {
        // A null list does nothing. Every element must be a Message, and the same observer is
        // passed for each message, in list order.
        if (forwardMsgs == null)
            return;

        for (Message msg1 : (List<Message>) forwardMsgs)
            MessageForwarder.forwardMessage(activity, msg1, friend_user_id, observer);
    }
}
