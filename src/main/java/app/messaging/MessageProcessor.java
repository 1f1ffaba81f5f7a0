/*
 * Forwards chat messages to a target uid by passing each one to MessageForwarder.forwardOrResend
 * with its flag set to true, along with the caller's observer.
 */
package app.messaging;

import android.app.Activity;

import com.renvovan.rbchat.logic.chat_root.model.Message;

import java.util.List;
import java.util.Observer;

public abstract class MessageProcessor {

	public static void processMessage(
			Activity activity, Message message, String targetUID,Observer dataObserver) {
		MessageForwarder.forwardOrResend(activity, true, message, targetUID, dataObserver);
	}

	public static void processMessages(Activity activity, List<Message> objects, String to, Observer dataObserver) {

		// A null list is ignored; otherwise messages are forwarded one at a time in list order.
		if(objects!=null) {
			List<Message> selectedSet = objects;
			for(Message chatMessageEntity : selectedSet) {
				processMessage(activity, chatMessageEntity, to, dataObserver);
			}
		}
	}
}
