package chat.message.send;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.im.dto.QuoteMeta;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rbchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;

import app.chat.receiver.MessageSender;
import connection.ConnectionManager;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 聊天消息发送，封装了发送聊天消息的各类基本发送逻辑。
 */
public abstract class ChatSender {
	/**
	 * Tag for the single error log written when a send returns a non-zero code.
	 */
	private final static String TAG = "m";

	/**
	 * Set only by sendNewMsgType, sendQuotedText and sendWinShake, and read when the guest body is
	 * built on the background thread. sendMessage then replaces it with the nickname passed in.
	 */
	private static String friendNickName = "";// 单聊 临时聊天会话好友昵称

	/**
	 * 【发送名片】
	 *
	 * @param activity
	 * @param targetFriendUid
	 * @param targetFriendNickName
	 * @param cm
	 * @param afterSendCallback
	 */
	public static void sendContact(Activity activity
			, String targetFriendUid, String targetFriendNickName
			, ContactMeta cm, Observer afterSendCallback) {
		// 消息发送时唯一指纹码生成
		final String fingerPrint = Protocal.genFingerPrint();

		// 在消息被发出之前将针对界面操作的“回调”给创建好
		Observer observer = (observable, data) ->
				notifyContactSent(activity, targetFriendUid, cm, fingerPrint, afterSendCallback, observable, data);

		// 消息dataContent组装
		String dataContentForSendOut = new Gson().toJson(cm);

		// 实施真正的发送
		dispatchMessage(activity, 7, targetFriendUid, targetFriendNickName, dataContentForSendOut, fingerPrint, observer);
	}

	/**
	 * 【发送短视频】
	 *
	 * @param activity
	 * @param targetFriendUid 好友UID
	 * @param targetFriendNickName 好友昵称
	 * @param fm 数据内容
	 * @param fingerPrint 指纹码
	 * @param afterSendCallback
	 */
	public static void sendShortVideo(Activity activity, String targetFriendUid, String targetFriendNickName
			, FileMeta fm, String fingerPrint, Observer afterSendCallback) {
		// 在消息被发出之前将针对界面操作的“回调”给创建好
		Observer observer = (observable, data) ->
				notifyShortVideoSent(afterSendCallback, observable, data);

		// 消息dataContent组装
		String dataContentForSendOut = new Gson().toJson(fm);

		// 实施真正的发送
		dispatchMessage(activity, 5, targetFriendUid, targetFriendNickName, dataContentForSendOut, fingerPrint, observer);
	}

	/**
	 * 【发送图片】
	 *
	 * @param activity
	 * @param targetFriendUid
	 * @param targetFriendNickName
	 * @param fileName
	 * @param fingerPrint
	 * @param afterSendCallback
	 */
	public static void sendImage(Activity activity
			, String targetFriendUid, String targetFriendNickName
			, String fileName, String fingerPrint, Observer afterSendCallback) {
		// 实施真正的发送，并在消息被发出之前将针对界面操作的“回调”给创建好
		dispatchMessage(activity, 1, targetFriendUid, targetFriendNickName, fileName, fingerPrint,
				(observable, data) -> notifyImageSent(afterSendCallback, observable, data));
	}


	/**
	 * 【发送定位】
	 *
	 * @param activity
	 * @param targetFriendUid 好友UID
	 * @param targetFriendNickName 好友昵称
	 * @param lm 位置消息内容封装
	 * @param afterSendCallback
	 */
	public static void sendLocation(Activity activity, String targetFriendUid
			, String targetFriendNickName, LocationMeta lm, Observer afterSendCallback) {
		// 消息发送时唯一指纹码生成
		final String fingerPrint = Protocal.genFingerPrint();

		// 在消息被发出之前将针对界面操作的“回调”给创建好
		Observer observer = (observable, data) ->
				notifyLocationSent(activity, targetFriendUid, lm, fingerPrint, afterSendCallback, observable, data);

		// 消息dataContent组装
		String dataContentForSendOut = new Gson().toJson(lm);

		// 实施真正的发送
		dispatchMessage(activity, 8, targetFriendUid, targetFriendNickName, dataContentForSendOut, fingerPrint, observer);
	}

	/**
	 * 【发送临时聊天消息】
	 * @param activity 调用的activity
	 * @param chatType 消息类型
	 * @param targetFriendUid 好友UID
	 * @param targetFriendNickName 好友昵称
	 * @param txt 数据内容
	 * @param fingerPrint 指纹码
	 * @param quoteMeta 引用内容
	 * @param afterSendCallback
     */
	private static void sendMessage(Activity activity, int chatType, String targetFriendUid, String targetFriendNickName, String txt, String fingerPrint, QuoteMeta quoteMeta, Observer afterSendCallback) {
		// Null or empty content sends nothing: no toast appears and the callback is never called,
		// but the sending flag is cleared so that later sends stay possible.
		if (txt != null && txt.length() > 0) {

			// 目标用户已是好友时不再以临时聊天方式发送
			if (MyApplication.from(activity).getImManager().getCacheProvider().containsUid(targetFriendUid)) {
				// The send stops here if the target is already a friend, before any async work, so
				// the callback never fires. A null nickname is shown as "He/She" in the warning.
				WidgetUtils.showToastLong(activity, MessageFormat.format(activity.getString(R.string.temp_chat_has_already_be_friend), targetFriendNickName == null ? "He/She" : targetFriendNickName), WidgetUtils.ToastType.WARN);
				return;
			}

			// 发送动作包装在异步线程中进行
			new AsyncTask() {
				// Filled from the single argument given to execute(), which is afterSendCallback.
				// It stays null when that callback is null.
				private Observer callback = null;

				@Override
				protected Integer doInBackground(Object[] params) {
					if (params != null)
						callback = (Observer) params[0];
					// When offline, no body is built and -1 is returned. handleResult treats any
					// non-zero code as a failure and shows the error toast.
					if (!ConnectionManager.getInstance().isOnline()) {
						return -1;
					}

					// 实际的发送代码尝试
					MsgBody4Guest mb4g = buildGuestMsgBody(activity, chatType, targetFriendUid, txt);
					// The quote is null for every entry point except H, which is the only caller
					// that passes one to sendMessage.
					mb4g.setQuoteMeta(quoteMeta);
					mb4g.setFriendNickName(targetFriendNickName);
					// The same fingerprint reaches the notify* callbacks, so the local chat entity
					// and the sent packet share it. A, D, G, H and M generate it here; B, C, I, J
					// and L take it from their caller.
					return sendGuestMessage(activity, mb4g, true, fingerPrint);
				}

				// Runs on the UI thread through onPostExecute. Only code 0 counts as success, and
				// only then are the callback and the stranger-chat alarm triggered.
				protected void handleResult(Integer resultObj) {
					int code = resultObj.intValue();
					if (code == 0) {
						// 调用“消息发送时”的回调方法
						if (callback != null)
							callback.update(null, null);

						// 添加到消息提醒列表
						AlarmsProvider.createStrangerChatAlarm(activity, chatType, targetFriendUid, targetFriendNickName, txt);
					}
					// 发送失败
					else {
						Log.e(TAG, "网络发送数据失败，错误码：code=" + code);
						WidgetUtils.showToast(activity, activity.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
					}

					// Multi-select mode is cleared after success and after failure alike.
					if (activity instanceof AbstractChattingActivity) {
						((AbstractChattingActivity) activity).isSending = false;
					}
				}

				@Override
				protected void onPostExecute(Object o) {
					// doInBackground always returns an Integer, so this cast holds.
					handleResult((Integer) o);
				}
			}.execute(afterSendCallback);
		} else if (activity instanceof AbstractChattingActivity) {
			((AbstractChattingActivity) activity).isSending = false;
		}
	}

	/**
	 * Every payload-only sender goes through here, so those messages never carry a quote.
	 */
	private static void dispatchMessage(Activity activity, int chatType, String targetFriendUid, String targetFriendNickName, String txt, String fingerPrint, Observer observer) {
		sendMessage(activity, chatType, targetFriendUid, targetFriendNickName, txt, fingerPrint, null, observer);
	}

	/**
	 * 【发送新消息类型】
	 * 
	 * @param activity
	 * @param targetFriendUid
	 * @param txt
	 * @param afterSendCallback
     */
	public static void sendNewMsgType(Activity activity
			, String targetFriendUid, String targetFriendNickName
			, String txt, Observer afterSendCallback, int type) {
		// 消息发送时唯一指纹码生成
		final String fingerPrint = Protocal.genFingerPrint();

		// 在消息被发出之前将针对界面操作的“回调”给创建好
		Observer observer = (observable, data) ->
				notifyNewMsgTypeSent(txt, fingerPrint, type, activity, targetFriendUid, afterSendCallback, observable, data);

		// 单聊 临时聊天会话好友昵称
		friendNickName = targetFriendNickName;

		// 实施真正的发送
		sendMessage(activity, type, targetFriendUid, targetFriendNickName, txt, fingerPrint, null, observer);
	}

	/**
	 * 【发送引用回复】
	 * 
	 * @param activity
	 * @param targetFriendUid
	 * @param txt
	 * @param quoteMeta
	 * @param afterSendCallback
     */
	public static void sendQuotedText(Activity activity
			, String targetFriendUid, String targetFriendNickName
			, String txt, QuoteMeta quoteMeta, Observer afterSendCallback) {
		// 消息发送时唯一指纹码生成
		final String fingerPrint = Protocal.genFingerPrint();

		// 在消息被发出之前将针对界面操作的“回调”给创建好
		Observer observer = (observable, data) ->
				notifyQuoteTextSent(txt, fingerPrint, quoteMeta, activity, targetFriendUid, afterSendCallback, observable, data);

		// 单聊 临时聊天会话好友昵称
		friendNickName = targetFriendNickName;

		// 实施真正的发送
		sendMessage(activity, 0, targetFriendUid, targetFriendNickName, txt, fingerPrint, quoteMeta, observer);
	}

	/**
	 * 【发送撤回】
	 *
	 * @param activity
	 * @param fingerPrint 指纹码
	 * @param targetFriendUid 好友UID
	 * @param targetFriendNickName 好友昵称
	 * @param rm 数据内容
	 * @param afterSendCallback
	 */
	public static void sendRevoke(Activity activity, String fingerPrint, String targetFriendUid, String targetFriendNickName, RevokedMeta rm, Observer afterSendCallback) {
		// 在消息被发出之前将针对界面操作的“回调”给创建好
		Observer observer = (observable, data) ->
				notifyRevokeSent(afterSendCallback, observable, data);

		// 消息dataContent组装
		String dataContentForSendOut = new Gson().toJson(rm);

		// 实施真正的发送
		dispatchMessage(activity, 91, targetFriendUid, targetFriendNickName, dataContentForSendOut, fingerPrint, observer);
	}

	/**
	 * 【发送文件】
	 *
	 * @param activity
	 * @param targetFriendUid 好友UID
	 * @param targetFriendNickName 好友昵称
	 * @param fm 文件封装
	 * @param afterSendCallback
	 */
	public static void sendFile(Activity activity, String targetFriendUid, String targetFriendNickName, FileMeta fm, String fingerPrint, Observer afterSendCallback) {
		// 在消息被发出之前将针对界面操作的“回调”给创建好
		Observer observer = (observable, data) ->
				notifyFileSent(afterSendCallback, observable, data);

		// 消息dataContent组装
		String dataContentForSendOut = new Gson().toJson(fm);

		// 实施真正的发送
		dispatchMessage(activity, 6, targetFriendUid, targetFriendNickName, dataContentForSendOut, fingerPrint, observer);
	}

	/**
	 * 将临时聊天消息包转为Json后发出。
	 *
	 * @param context
	 * @param mb4g
	 * @param isTemp
	 * @return 0：请求已成功发出，否则发生的错误码
     */
	private static int sendGuestMessage(Context context, MsgBody4Guest mb4g, boolean isTemp, String fingerPrint)
	{
		// The whole guest body is serialised to JSON as the payload. The returned code is passed
		// through unchanged, and 0 means the request went out.
		return MessageSender.sendMessageWithFingerprint(context, "0", new Gson().toJson(mb4g), isTemp, fingerPrint, 42);
	}

	/**
	 * 【发送voice消息】
	 * 
	 * @param activity
	 * @param targetFriendUid
	 * @param txt
	 * @param afterSendCallback
	 */
	public static void sendVoice(Activity activity
			, String targetFriendUid, String targetFriendNickName
			, String txt, String fingerPrint, Observer afterSendCallback)
	{
		// 实施真正的发送，并在消息被发出之前将针对界面操作的“回调”给创建好
		dispatchMessage(activity, 2, targetFriendUid, targetFriendNickName, txt, fingerPrint,
				(observable, data) -> notifyVoiceSent(afterSendCallback, observable, data));
	}

	/**
	 * 【发送窗口抖动请求】
	 *
	 * @param activity
	 */
	public static void sendWinShake(Activity activity
			, String targetFriendUid, String targetFriendNickName
			, String txt, Observer afterSendCallback)
	{
		// 消息发送时唯一指纹码生成
		final String fingerPrint = Protocal.genFingerPrint();

		// 在消息被发出之前将针对界面操作的“回调”给创建好
		Observer observer = (observable, data) ->
				notifyWinShakeSent(txt, fingerPrint, activity, targetFriendUid, afterSendCallback, observable, data);

		// 单聊 临时聊天会话好友昵称
		friendNickName = targetFriendNickName;

		// 消息类型
		int type = 10003;

		// 实施真正的发送
		sendMessage(activity, type, targetFriendUid, targetFriendNickName, txt, fingerPrint, null, observer);
	}

	/**
	 * 【临时聊天消息封包】功能：用于根据各项参数组织临时聊天的请求包内容。
	 *
	 * @param chatType 聊天类型
	 * @param fromGuestUID 临时聊天发送者ID
	 * @param fromGuestNickName 临时聊天发送者昵称
	 * @param toGuestUID 临时聊天接收者ID
	 * @param messageContent 消息正文
	 * @return 消息包结构数据体
	 */
	public static MsgBody4Guest buildMsgBody(int chatType, String fromGuestUID, String fromGuestNickName,
											 String toGuestUID, String messageContent)
	{
		// Builds a body from the sender fields passed in. Unlike buildGuestMsgBody, it does not
		// set the friend nickname.
		return MsgBody4Guest.constructGuestChatMsgBody(chatType, fromGuestUID, fromGuestNickName,
				toGuestUID, messageContent);
	}

	private static MsgBody4Guest buildGuestMsgBody(Context ctx, int chatType, String targetFriendUid, String messageContent)
	{
		// The sender uid and nickname are read from the local user info at build time, on the
		// background thread.
		MsgBody4Guest mb4g = MsgBody4Guest.constructGuestChatMsgBody(chatType
				, MyApplication.from(ctx).getImManager().getLocalUserInfo().getUser_uid(), MyApplication.from(ctx).getImManager().getLocalUserInfo().getNickname()
				, targetFriendUid, messageContent);
		// Takes the shared static nickname as it stands at build time, not the nickname passed to
		// the entry point.
		mb4g.setFriendNickName(friendNickName);
		return mb4g;
	}

	/**
	 * 【发送名片】
	 *
	 * @param activity 实施发送的activity主体
	 * @param targetFriendUid 好友UID
	 * @param cm 数据内容
	 * @param fingerPrint 指纹码
	 * @param observer 完成之后设置的回调
	 * @param observable
	 * @param data
	 */
	private static void notifyContactSent(Activity activity
			, String targetFriendUid, ContactMeta cm, String fingerPrint, Observer observer, Observable observable, Object data) {
		// 生成新的、完整的chatting message实体仅用于本地显示
		Message cme = MessageExt.createChatMsgEntity_OUTGO_CONTACT(cm, fingerPrint);

		// 显示到本地用户界面
		Message _cme = GuestChatPresenter.addChattingMessage(activity, targetFriendUid, cme);

		// 回调通知activity刷新本地聊天界面以显示此条消息
		if (null != observer) {
			// Passes the entity returned by addChattingMessage rather than cme.
			observer.update(null, _cme);
		}
	}

	/**
	 * 【发送短视频】
	 *
	 * @param observer 完成之后设置的回调
	 * @param observable
	 * @param data
	 */
	private static void notifyShortVideoSent(Observer observer, Observable observable, Object data) {
		// 回调通知activity刷新本地聊天界面以显示此条消息
		if (null != observer) {
			// Short video, image, revoke, file and voice add no local entity here. Their callbacks
			// receive null data, so the caller must update its own list.
			observer.update(null, null);
		}
	}

	/**
	 * 【发送图片】
	 *
	 * @param observer 完成之后设置的回调
	 * @param observable
	 * @param data
	 */
	private static void notifyImageSent(Observer observer, Observable observable, Object data) {
		// 回调通知activity刷新本地聊天界面以显示此条消息
		if (null != observer) {
			observer.update(null, null);
		}
	}

	/**
	 * 【发送定位】
	 *
	 * @param activity 实施发送的activity主体
	 * @param targetFriendUid 好友UID
	 * @param lm 数据内容
	 * @param fingerPrint 指纹码
	 * @param observer 完成之后设置的回调
	 * @param observable
	 * @param data
	 */
	private static void notifyLocationSent(Activity activity
			, String targetFriendUid, LocationMeta lm, String fingerPrint, Observer observer, Observable observable, Object data) {
		// 生成新的、完整的chatting message实体仅用于本地显示
		Message cme = MessageExt.createChatMsgEntity_OUTGO_LOCATION(lm, fingerPrint);

		// 显示到本地用户界面
		Message _cme = GuestChatPresenter.addChattingMessage(activity, targetFriendUid, cme);

		// 回调通知activity刷新本地聊天界面以显示此条消息
		if (null != observer) {
			observer.update(null, _cme);
		}
	}

	/**
	 * 【发送新消息类型】
	 * 
	 * @param txt 数据内容
	 * @param fingerPrint 指纹码
	 * @param type 消息类型
	 * @param activity 实施发送的activity主体
	 * @param targetFriendUid 好友UID
	 * @param observer 完成之后设置的回调
	 * @param observable
	 * @param data
     */
	private static void notifyNewMsgTypeSent(String txt, String fingerPrint, int type
			, Activity activity, String targetFriendUid, Observer observer, Observable observable, Object data) {
		// The type is the same value sendMessage used as chatType, so the local entity matches the
		// packet.
		Message chatMe = MessageExt.createChatMsgEntity_OUTGO_newMsgType(txt, fingerPrint, type);

		// 显示到本地用户界面
		GuestChatPresenter.addChattingMessage(activity, targetFriendUid, chatMe);

		// 回调通知activity刷新本地聊天界面以显示此条消息
		if (null != observer) {
			// Passes chatMe itself, not the return value of addChattingMessage.
			observer.update(null, chatMe);
		}
	}

	/**
	 * 【发送引用回复消息】
	 * 
	 * @param txt 数据内容
	 * @param fingerPrint 指纹码
	 * @param quoteMeta 引用内容
	 * @param activity 实施发送的activity主体
	 * @param targetFriendUid 好友UID
	 * @param observer 完成之后设置的回调
	 * @param observable
	 * @param data
     */
	private static void notifyQuoteTextSent(String txt, String fingerPrint, QuoteMeta quoteMeta
			, Activity activity, String targetFriendUid, Observer observer, Observable observable, Object data) {
		Message chatMe = MessageExt.createChatMsgEntity_OUTGO_TEXT(txt, fingerPrint);
		// The quote is attached after the text entity is created. It is null whenever H was called
		// without one.
		chatMe.setQuoteMeta(quoteMeta);

		// 显示到本地用户界面
		GuestChatPresenter.addChattingMessage(activity, targetFriendUid, chatMe);

		// 回调通知activity刷新本地聊天界面以显示此条消息
		if (null != observer) {
			observer.update(null, chatMe);
		}
	}

	/**
	 * 【发送撤回】
	 *
	 * @param observer 完成之后设置的回调
	 * @param observable
	 * @param data
	 */
	private static void notifyRevokeSent(Observer observer, Observable observable, Object data) {
		// 回调通知activity刷新本地聊天界面以显示此条消息
		if (null != observer) {
			observer.update(null, null);
		}
	}

	/**
	 * 【发送文件】
	 *
	 * @param observer 完成之后设置的回调
	 * @param observable
	 * @param data
	 */
	private static void notifyFileSent(Observer observer, Observable observable, Object data) {
		// 回调通知activity刷新本地聊天界面以显示此条消息
		if (null != observer) {
			observer.update(null, null);
		}
	}

	/**
	 * 【发送语音】
	 *
	 * @param observer 完成之后设置的回调
	 * @param observable
	 * @param data
	 */
	private static void notifyVoiceSent(Observer observer, Observable observable, Object data) {
		// 回调通知activity刷新本地聊天界面以显示此条消息
		if (null != observer) {
			observer.update(null, null);
		}
	}

	/**
	 * 【发送窗口抖动】
	 * 
	 * @param txt 数据内容
	 * @param fingerPrint
	 * @param activity
	 * @param targetFriendUid 好友UID
	 * @param observer 完成之后设置的回调
	 * @param observable
	 * @param data
     */
	private static void notifyWinShakeSent(String txt, String fingerPrint
			, Activity activity, String targetFriendUid, Observer observer, Observable observable, Object data) {
		// M sends with type 10003, and this entity is built by the win-shake factory to match.
		Message chatMe = MessageExt.createChatMsgEntity_OUTGO_winShake(txt, fingerPrint);

		// 显示到本地用户界面
		GuestChatPresenter.addChattingMessage(activity, targetFriendUid, chatMe);

		// 回调通知activity刷新本地聊天界面以显示此条消息
		if (null != observer) {
			observer.update(null, chatMe);
		}
	}


	/**
	 * 【临时聊天消息解包】功能：将服务端发来的Json字符串解析为消息包数据体。
	 * 
	 * @param json 消息包数据体的Json表现形式
	 * @return 消息包结构数据体
	 */
	public static MsgBody4Guest parseGuestMsgBody(String json)
	{
		System.out.println("!!!!!!收到服务端发过来的临时聊天信息："+json);
		// Gson returns null for null or empty input, so callers must handle a null body.
		return new Gson().fromJson(json, MsgBody4Guest.class);
	}
}
