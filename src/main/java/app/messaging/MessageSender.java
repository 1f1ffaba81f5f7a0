/*
 * Sends chat messages through one group-message path, reports results through Observer callbacks,
 * and parses three kinds of incoming group JSON. Each public send method picks a numeric type and
 * turns its payload into a string: Gson JSON for contact, location, file, video and revoke
 * metadata, and raw text otherwise. It then calls sendGroupMessage, either directly or through
 * sendChatMessage. sendGroupMessage checks the content and the group membership, then builds a
 * MsgBody4Group on an AsyncTask, serializes it and sends it with QoS on. On success it runs a
 * per-type lambda that may build and store a local outgoing Message before telling the caller's
 * Observer, and on an AbstractChattingActivity context it clears the isSending flag.
 */
package app.messaging;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.im.dto.CMDBody4GroupNameChangedNotification;
import com.renvovan.rainbowchat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.dto.QuoteMeta;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.cache.GroupCache;
import com.renvovan.rbchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rbchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;

import connection.ConnectionManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

public abstract class MessageSender {

	/**
	 * Tag for the send-failure log line in sendGroupMessage.
	 */
	private static final String logTag = "l";


	public static void sendContact(final Activity context, final String forUid, ContactMeta contactMeta, final Observer resultObserver) {
		// The fingerprint is made before sending so the same value goes on the wire and into the
		// locally stored Message built in notifyContactSent.
		String fp = Protocal.genFingerPrint();
		sendChatMessage(context, forUid, 7, new Gson().toJson(contactMeta), null, fp, (o, arg) ->
				notifyContactSent(context, forUid, contactMeta, fp, resultObserver, o, arg));
	}


	/**
	 * Video, text, file, revoke and voice senders take fp from the caller, and their callbacks
	 * only pass (null, null) on; no local Message is stored for them here.
	 */
	public static void sendVideo(final Activity context, final String toUidOrGid, FileMeta fileMeta, String fp, final Observer resultObserver) {
        sendChatMessage(context, toUidOrGid, 5, new Gson().toJson(fileMeta), null, fp, (o, arg) ->
				notifyFileSent(resultObserver, o, arg));
	}

	public static void sendText(final Activity context, String toUidOrGid, String textContent, String fp, final Observer resultObserver) {
        sendChatMessage(context, toUidOrGid, 1, textContent, null, fp, (o, arg) ->
				notifyTextSent(resultObserver, o, arg));
	}

	public static void sendLocation(final Activity context, final String forUid, LocationMeta locationMeta, final Observer resultObserver) {
		String fp = Protocal.genFingerPrint();
		sendChatMessage(context, forUid, 8, new Gson().toJson(locationMeta), null, fp, (o, arg) ->
				notifyLocationSent(context, forUid, locationMeta, fp, resultObserver, o, arg));
	}


	private static int sendToServer(Context context, String dataContent, boolean QoS, String fp, int chatType) {
		// Every message reaches the network layer here with "0" as receiver and the given
		// chatType; the code comes back unchanged, and sendGroupMessage treats only 0 as success.
		int code = app.chat.receiver.MessageSender.sendMessageWithFingerprint(context, "0", dataContent, QoS, fp, chatType);
		return code;
	}

	/**
	 * Null or empty content returns at once without calling resultObserver, so a caller waiting on
	 * it gets no reply; the sending flag is cleared so that later sends stay possible.
	 */
	private static void sendGroupMessage(final Activity context, final String gid, final int chatType, final String fp, final List atList, final String messageContent, final QuoteMeta quoteMeta, final Observer resultObserver) {
		if(messageContent != null && messageContent.length() > 0) {

			// The lookup runs on the calling thread before the task starts; g is captured for the
			// alarm in onPostExecute.
			final GroupEntity g = MyApplication.from(context).getImManager().getGroupsProvider().findGroup(gid);
				// World chat is exempt from this membership check, so g may be null for it, which
				// is why the alarm step below also skips world chat. A missing group shows a
				// warning toast and returns without calling resultObserver.
				if((!GroupEntity.isWorldChat(gid) && g == null) ) {
					WidgetUtils.showToast(context, "您已不在该群组中，无法发送消息哦！", WidgetUtils.ToastType.WARN);
					return;
				}

				new AsyncTask<Observer, Integer, Integer>() {
					// Filled from the execute argument in doInBackground and read in
					// onPostExecute, which AsyncTask runs afterwards on the UI thread.
					private Observer callback = null;

					@Override
					protected Integer doInBackground(Observer... params) {

						if(params != null)
							callback = params[0];

						// With no connection the task returns -1, which onPostExecute handles like
						// any nonzero send code: an error toast and no callback.
						if (!ConnectionManager.getInstance().isConnected())
							return -1;

						// Built on the background thread; the quote is set afterwards because
						// buildGroupMsgBody takes none.
						MsgBody4Group mb = buildGroupMsgBody(context, fp, chatType, gid, messageContent, atList);
						mb.setQuoteMeta(quoteMeta);
						int code = sendGroupToServer(context, mb, true, fp);

						return code;
					}

					@Override
					protected void onPostExecute(Integer code) {
						// On success the caller is notified first, which may store the local
						// Message, and only then is the group alarm raised with the group name and
						// content.
						if (code == 0) {

							if (callback != null) {
								callback.update(null, null);
							}

							if (!GroupEntity.isWorldChat(gid)) {
								AlarmsProvider.createGroupAlarm(context, chatType, gid, g.getG_name(), messageContent, null);
							}

						} else {
							Log.e(logTag, "网络发送数据失败，错误码：code=" + code);
                            WidgetUtils.showToast(context, context.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
						}

						// Cleared on success and on failure alike, so the chat screen can send
						// again.
						if(context instanceof AbstractChattingActivity) {
							((AbstractChattingActivity) context).isSending = false;
						}
					}

				}.execute(resultObserver);
			} else if(context instanceof AbstractChattingActivity) {
				((AbstractChattingActivity) context).isSending = false;
			}
	}

    private static void sendChatMessage(final Activity context, final String riUid, int chatType, String messageContent, List atList, String fp, final Observer resultObserver) {
        // riUid is passed as the group id; in this class every send goes through sendGroupMessage,
        // and this route never carries a quote.
        sendGroupMessage(context, riUid, chatType, fp, atList, messageContent, null, resultObserver);
    }


    public static void sendTypedMessage(final Activity context, String to_user_uid_or_gid, final String textContent, final Observer resultObserver, int type) {
		String fp = Protocal.genFingerPrint();
		// Typed messages store a Message built from textContent, fp and type, then hand that same
		// object to resultObserver.
		sendGroupMessage(context, to_user_uid_or_gid, type, fp, null, textContent, null, (o, arg) -> {
			notifyTypedMsgSent(textContent, fp, type, context, to_user_uid_or_gid, resultObserver, o, arg);
		});
	}


	public static void sendQuotedText(final Activity context, String to_user_uid_or_gid, final String textContent, List at_userInfos, QuoteMeta quoteMeta, final Observer resultObserver) {
		String fp = Protocal.genFingerPrint();
		// Sends with type 0, the optional @ list and the quote; on success the stored local text
		// Message carries the same quote.
		sendGroupMessage(context, to_user_uid_or_gid, 0, fp, at_userInfos, textContent, quoteMeta, (o, arg) -> {
			notifyQuotedTextSent(textContent, fp, quoteMeta, context, to_user_uid_or_gid, resultObserver, o, arg);
		});
	}


	public static void sendRevoke(final Activity context, final String fp, String to_user_uid_or_gid, RevokedMeta revokedMeta, final Observer resultObserver) {
        sendChatMessage(context, to_user_uid_or_gid, 91, new Gson().toJson(revokedMeta), null, fp, (o, arg) ->
				notifyRevokeSent(resultObserver, o, arg));
	}

	public static void sendFileWithMd5(final Activity context, String to_user_uid_or_gid, FileMeta fileMeta, String fp, final Observer resultObserver) {
		sendChatMessage(context, to_user_uid_or_gid, 6, new Gson().toJson(fileMeta), null, fp, (o, arg) ->
				notifyFileWithMd5Sent(resultObserver, o, arg));

	}

    public static void sendVoice(final Activity context, String to_user_uid_or_gid, String fileName, final String fp, final Observer resultObserver) {
		sendChatMessage(context, to_user_uid_or_gid, 2, fileName, null, fp, (o, arg) ->
				notifyVoiceSent(resultObserver, o, arg));
	}


	/**
	 * The @ uids are taken from the atList passed by the caller, and only when it is not null.
	 * An empty list gives "" in m2 rather than "[]".
	 */
	private static MsgBody4Group buildGroupMsgBody(Context context, String fp, int type, String gid, String content, List atList) {
		// The sender uid comes from the logged-in user, and the display name comes from GroupCache
		// for this gid; the last argument is left null.
		MsgBody4Group mb = MsgBody4Group.constructGroupChatMsgBody(type,
				MyApplication.from(context).getImManager().getLocalUserInfo().getUser_uid(),
				GroupCache.getGroupNickname(context, gid), gid, content, fp, null);

		if(atList != null) {
			String atListStr = atList.isEmpty() ? "" : new Gson().toJson(atList);
			mb.setM2(atListStr);
		}
		return mb;
	}

	private static void notifyContactSent(Activity activity, String toUid, ContactMeta contactMeta, String fp, Observer callback, Observable o, Object arg) {
		Message ce = MessageExt.createChatMsgEntity_OUTGO_CONTACT(contactMeta, fp);

		// The callback receives the entity returned by storeMessage, not ce, and
		// notifyLocationSent does the same; notifyTypedMsgSent and notifyQuotedTextSent pass ce
		// itself.
		Message entity = GroupMessageHelper.storeMessage(activity, toUid, ce);

		if(callback != null) {
			callback.update(null, entity);
		}
	}

	private static void notifyFileSent(Observer callback, Observable o, Object arg) {
		if(callback != null) {
			callback.update(null, null);
		}
	}

	private static void notifyTextSent(Observer resultObserver, Observable o, Object arg) {
		if(resultObserver != null) {
			resultObserver.update(null, null);
		}
	}

	private static void notifyLocationSent(Activity activity, String riUid, LocationMeta locationMeta, String fp, Observer callback, Observable o, Object arg) {
		Message le = MessageExt.createChatMsgEntity_OUTGO_LOCATION(locationMeta, fp);

		Message entity = GroupMessageHelper.storeMessage(activity, riUid, le);

		if(callback != null) {
			callback.update(null, entity);
		}
	}

	private static void notifyTypedMsgSent(String textContent, String fp, int type, Activity activity, String toUidOrGid, Observer callback, Observable o, Object arg) {
		Message ce = MessageExt.createChatMsgEntity_OUTGO_newMsgType(textContent, fp, type);

		GroupMessageHelper.storeMessage(activity, toUidOrGid, ce);

		if(callback != null) {
			callback.update(null, ce);
		}
	}

	private static void notifyQuotedTextSent(String textContent, String fp, QuoteMeta quoteMeta, Activity activity, String toUidOrGid, Observer callback, Observable o, Object arg) {
		Message ce = MessageExt.createChatMsgEntity_OUTGO_TEXT(textContent, fp);

		ce.setQuoteMeta(quoteMeta);
		GroupMessageHelper.storeMessage(activity, toUidOrGid, ce);

		if(callback != null) {
			callback.update(null, ce);
		}
	}

	private static void notifyRevokeSent(Observer callback, Observable o, Object arg) {
		if(callback != null) {
			callback.update(null, null);
		}
	}

	private static void notifyFileWithMd5Sent(Observer callback, Observable o, Object arg) {
		if(callback != null) {
			callback.update(null, null);
		}
	}

	private static void notifyVoiceSent(Observer callback, Observable o, Object arg) {
		if(callback != null) {
			callback.update(null, null);
		}
	}


    // ==================================================================== 群聊（group）专用方法 START
	public static MsgBody4Group parseGroupMessage(String messageContentOfString) {
		// Logs the raw JSON to standard output before Gson parses it; Gson returns null for a null
		// or empty string and throws on malformed JSON.
		System.out.println("!!!!!!收到服务端发过来的群聊聊天信息：" + messageContentOfString);
		return new Gson().fromJson(messageContentOfString, MsgBody4Group.class);
	}

	public static CMDBody4GroupNameChangedNotification parseGroupNameChanged(String atAllInfoOfString) {
		System.out.println("!!!!!!收到服务端发过来的群聊指令gname_changed：" + atAllInfoOfString);
		return new Gson().fromJson(atAllInfoOfString, CMDBody4GroupNameChangedNotification.class);
	}

	public static CMDBody4MyselfBeInvitedGroupResponse parseBeInvitedNotice(String messageContentOfString) {
		System.out.println("!!!!!!收到服务端发过来的群聊指令be_invited：" + messageContentOfString);
		return new Gson().fromJson(messageContentOfString, CMDBody4MyselfBeInvitedGroupResponse.class);
	}
    // ==================================================================== 群聊（group）专用方法 END

	private static int sendGroupToServer(Context context, MsgBody4Group mb, boolean QoS, String fp) {
		String fingerPrint = fp;
		// The whole group body is serialized to JSON and sent through sendToServer with chat type
		// 44, while the per-message type travels inside the body set by constructGroupChatMsgBody.
		int code = sendToServer(context, new Gson().toJson(mb), QoS, fingerPrint, 44);
		return code;
	}
}
