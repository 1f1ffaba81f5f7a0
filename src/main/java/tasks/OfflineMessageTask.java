/*
 * Downloads the user's offline messages in the background and then, on the main thread, feeds each
 * one into the matching chat handler. doInBackground turns the execute arguments into a String[],
 * and fetchOfflineMessages uses the first one, if any, as the anchor message identifier in the
 * request for the local user. onPostExecute passes the response to handleOfflineMessages, which
 * parses the returned string into OfflineMsgDTO entries and dispatches them in list order. Group
 * messages go to GroupMessageHelper, messages from senders in the roster cache go to
 * IncomingMessageHandler, and all others go to GuestChatPresenter.
 */
package tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.RosterCache;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import app.chat2.IncomingMessageHandler;
import app.image.UiHelper;
import app.messaging.GroupMessageHelper;

import chat.message.send.ChatSender;
import chat.message.send.GuestChatPresenter;

import java.util.ArrayList;

import util.StringUtils;

public class OfflineMessageTask extends AsyncTask
{
	private static final String TAG = "e";
	
	private Context context = null;
	
	public OfflineMessageTask(Context context)
	{
		this.context = context;
	}

	protected DataFromServer fetchOfflineMessages(String... anchorMsgIdentifier)
	{
		IMClientManager imCManager = MyApplication.getInstance().getImManager();
		// Only the first identifier is used; with no arguments, or a null array, the anchor is
		// null.
		String anchor_msg_identifier = (anchorMsgIdentifier != null && anchorMsgIdentifier.length > 0)?anchorMsgIdentifier[0]:null;
		// 用户对象为null则意味着IMCore已没在运行，本页面已没有继续存在的意义
		if(imCManager.getLocalUserInfo() == null)
		{
			// Without local user info, the fatal-error path is triggered and a default failed
			// result is returned instead of querying the server.
			UiHelper.showFatalErrorAsync(this.context);
			return DataFromServer.createDefaultFailed();
		}

		return HttpRestHelper.submitGetOfflineMessages(imCManager.getLocalUserInfo()
				.getUser_uid() , anchor_msg_identifier != null ? anchor_msg_identifier : null);
	}
	
	protected void handleOfflineMessages(DataFromServer result)
	{
		// A null result is ignored silently; only a non-null, unsuccessful result logs an error.
		if(result != null)
			{
				if(result.isSuccess())
				{
					IMClientManager imCManager = MyApplication.getInstance().getImManager();

					// The return value is cast to String and parsed into the message list, so it
					// must hold the serialized message array.
					String arrayString = (String) result.getReturnValue();

					final ArrayList<OfflineMsgDTO> offlineMsgs = (ArrayList<OfflineMsgDTO>) HttpRestHelper.parseOfflineMessages(arrayString);

					// A null or empty parse result means no message is dispatched and nothing is
					// logged.
					if(offlineMsgs != null && offlineMsgs.size() > 0)
					{
						Log.d(TAG, "\u79bb\u7ebf\u6d88\u606f\u8bfb\u53d6\u6210\u529f\uff0c\u5171\u6709\u6d88\u606f\u6761\u6570\uff1a" + offlineMsgs.size());
						for(OfflineMsgDTO offlineMsg : offlineMsgs)
						{
							Log.i(TAG , "\u6b63\u5728\u5904\u7406\u79bb\u7ebf\u6d88\u606f\u6570\u636eDTO->" + offlineMsg);

							// 聊天类型为2时是群聊消息
							if(StringUtils.parseInt(offlineMsg.getChat_type() , -1) == 2)
							{
								// The chat type is parsed with a default of -1, so a missing or
								// non-numeric type never equals 2 and falls to the one-to-one
								// handling.
								MsgBody4Group dbuddyChatMsgBody_group = com.renvovan.rainbowchat.im.dto.MsgBody4Group.constructGroupChatMsgBody(
										offlineMsg.getMsg_type() , offlineMsg.getUser_uid(),
										offlineMsg.getNickName() , offlineMsg.getGroup_id(),
										offlineMsg.getMsg_content() , offlineMsg.getParent_fp(),
										offlineMsg.getBe_at());

								// msg_content2 and the group name are passed alongside the body
								// built above, and the DTO itself goes last. The same two false
								// flags are passed to all three handlers.
								GroupMessageHelper.processGroupMessage(this.context ,
										offlineMsg.getMsg_content2() , offlineMsg.getGroup_id() ,
										offlineMsg.getGroup_name() ,
										dbuddyChatMsgBody_group ,
										StringUtils.parseLong(offlineMsg.getHistory_time2()) ,
										false , false , offlineMsg);
							} else {
								// The roster cache decides between friend and stranger, so a
								// sender missing from the cache, or a null cache, takes the guest
								// branch.
								RosterCache rosterCache = imCManager.getCacheProvider();
								if (rosterCache != null
										&& rosterCache.hasCachedElement(offlineMsg.getUser_uid()))
								{
									// 好友发来的消息
									IncomingMessageHandler.handleChatMessage(
											this.context
											, offlineMsg.getMsg_content2()
											, rosterCache.getCachedElement(offlineMsg.getUser_uid())
											, offlineMsg.getMsg_content()
											, StringUtils.parseLong(offlineMsg.getHistory_time2())
											, false
											, false
											, offlineMsg.getMsg_type(), offlineMsg);
								}
								else
								{
									// 如果是陌生人那就走陌生人消息的处理逻辑
									MsgBody4Guest dbuddyChatMsgBody = ChatSender.buildMsgBody(
											offlineMsg.getMsg_type() , offlineMsg.getUser_uid(),
											offlineMsg.getNickName() ,
											offlineMsg.getFriend_user_uid() ,
											offlineMsg.getMsg_content());

									GuestChatPresenter.handleGuestMessage(this.context ,
											offlineMsg.getMsg_content2() , dbuddyChatMsgBody ,
											StringUtils.parseLong(offlineMsg.getHistory_time2()) ,
											false ,
											false , offlineMsg);
								}
							}
						}
					}
				}
				else
				{
					Log.e(TAG, "\u79bb\u7ebf\u6d88\u606f\u4ece\u670d\u52a1\u7aef\u83b7\u53d6\u5931\u8d25.");
				}
			}

	}
	
	@Override
	protected Object doInBackground(Object[] params)
	{
		// execute(...) on the raw AsyncTask hands the ids over in an Object array.
		return fetchOfflineMessages(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// This runs on the main thread after doInBackground; the cast matches the declared return
		// type of fetchOfflineMessages.
		handleOfflineMessages((DataFromServer)result);
	}
}
