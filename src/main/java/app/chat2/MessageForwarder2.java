/*
 * Forwards or resends a chat message by choosing a sender for each message type. forwardMessage
 * checks the message, switches on its type code and hands the target uid, the payload and an
 * optional observer to the matching sender, while most private helpers only delegate. The forward
 * flag decides both whether incoming messages are allowed and whether a text message keeps the
 * original as its quote.
 */
package app.chat2;

import android.app.Activity;
import android.content.Context;

import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.sendimg.PreviewAndSendActivity;

import app.filetransfer.FileSender;
import app.videoupload.FileUploader;
import app.chat.voice.AudioSender;
import app.chat.share.ChatShareHelper;
import com.renvovan.rbchat.AppConfig;

import java.util.Observer;

public abstract class MessageForwarder2
{
	/**
	 * Resend path: forward is false, so only outgoing messages pass, and no observer is passed.
	 */
	public static void forward(Activity ctx, Message m, String targetUid)
	{
		forwardMessage(ctx, false, m, targetUid, null);
	}

	public static void forwardMessage(Activity ctx, boolean forward, Message m, String targetUid, Observer sendAfterObserver)
	{
		// Resending requires an outgoing message, but forwarding accepts either direction; a null
		// message falls through to the alert below.
		if(m != null && (forward || m.isOutgoing()))
		{
			int fromType = m.getMsgType();
			switch(fromType)
			{
				case 0:
					// On resend the original message itself is passed as the quote meta, while a
					// forward sends the text with no quote.
					sendQuotedText(ctx, targetUid, m.getText(), forward?null:m, sendAfterObserver);
					break;
				case 1:
					sendImage(ctx, forward, targetUid, m.getText(), sendAfterObserver);
					break;
				case 8:
					sendLocation(ctx, targetUid, (LocationMeta)m.getTextObject(), sendAfterObserver);
					break;
				case 6:
					// Types 6 and 5 both read a FileMeta from the text object: 6 goes to the video
					// upload path with its md5, and 5 goes to the file sender with its length as
					// well.
					FileMeta fm = (FileMeta)m.getTextObject();
					sendFileByHash(ctx, forward, targetUid, fm.getFilePath(), fm.getFileMd5(), sendAfterObserver);
					break;
				case 2:
					sendVoiceMessage(ctx, forward, targetUid, m.getText(), sendAfterObserver);
					break;
				case 7:
					shareContact(ctx, targetUid, (ContactMeta)m.getTextObject(), sendAfterObserver);
					break;
				case 5:
					fm = (FileMeta)m.getTextObject();
					sendFileWithSize(ctx, forward, targetUid, fm.getFilePath(), fm.getFileMd5(), fm.getFileLength(), sendAfterObserver);
					break;
				case 10002:
				case 10004:
				case 10005:
					// These three share codes go to one helper, which is given the type code, an
					// empty string and zero along with the text.
					ChatShareHelper.shareByType(ctx, targetUid, "", m.getText(), 0, sendAfterObserver, fromType);
					break;
				case 3:
					sendSticker(ctx, targetUid, m.getText(), sendAfterObserver);
					break;
				case 4:
					sendStyledText(ctx, targetUid, m.getText(), sendAfterObserver);
					break;
				default:
					// Any other type code shows an alert that names the code and says whether it
					// was a forward or a resend.
					WidgetUtils.showAlert(ctx, ctx.getResources().getString(R.string.general_prompt),
							"暂时不支持"+(forward?"转发":"重发")+"类型为"+m.getMsgType()+"的消息！");
					break;
			}
		}
		else
		{
			WidgetUtils.showAlert(ctx, ctx.getResources().getString(R.string.general_prompt)
					, "数据不完整，无法进行消息"+(forward?"转发":"重发")+"！");
		}
	}

	private static void shareContact(Activity ctx, String targetUid, ContactMeta meta, Observer sendAfterObserver)
	{
		MessageSender.sendContact(ctx, targetUid, meta, sendAfterObserver);
	}

	private static void sendFileWithSize(Context ctx, boolean forward, String targetUid, String filePath, String fileMd5, long fileLength, Observer sendAfterObserver)
	{
		// Like the image, upload and voice senders, this passes null and AppConfig.NO_TYPE ahead
		// of the file data.
		FileSender.sendFileInternal(ctx, forward, targetUid, null, AppConfig.NO_TYPE, filePath, fileMd5, fileLength, sendAfterObserver);
	}

	/**
	 * Type 4 text is passed unchanged to MessageSender.sendGiftForGet.
	 */
	private static void sendStyledText(Activity ctx, String targetUid, String msgText, Observer sendAfterObserver)
	{
		MessageSender.sendGiftForGet(ctx, targetUid, msgText, sendAfterObserver);
	}

	/**
	 * Type 3 text is passed unchanged to MessageSender.sendGiftForSend.
	 */
	private static void sendSticker(Activity ctx, String targetUid, String msgText, Observer sendAfterObserver)
	{
		MessageSender.sendGiftForSend(ctx, targetUid, msgText, sendAfterObserver);
	}

	private static void sendImage(Context ctx, boolean forward, String toUid, String filePath, Observer sendAfterObserver)
	{
		// 发送图片先预览
		PreviewAndSendActivity.previewAndSend(ctx, forward, toUid, null, AppConfig.NO_TYPE, filePath, sendAfterObserver);
	}

	private static void sendLocation(Activity ctx, String targetUid, LocationMeta meta, Observer sendAfterObserver)
	{
		MessageSender.sendLocation(ctx, targetUid, meta, sendAfterObserver);
	}

	private static void sendFileByHash(Context ctx, boolean forward, String toUid, String filePath, String fileMd5, Observer sendAfterObserver)
	{
		FileUploader.uploadVideo(ctx, forward, toUid, null, AppConfig.NO_TYPE, filePath, fileMd5, sendAfterObserver);
	}

	private static void sendQuotedText(Activity ctx, String toUid, String text, QuoteMeta quoteMeta, Observer actionObserver)
	{
		MessageSender.sendQuotedText(ctx, toUid, text, quoteMeta, actionObserver);
	}

	private static void sendVoiceMessage(Context ctx, boolean forward, String toUid, String voiceInfo, Observer actionObserver)
	{
		AudioSender.sendVoice(ctx, forward, toUid, null, AppConfig.NO_TYPE, voiceInfo, actionObserver);
	}
}
