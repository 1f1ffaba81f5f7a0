/*
 * Specialises the message cache for group chats. It keeps the same per-chat observable lists and
 * ack tracking as its superclass, but stores rows through GroupChatMsgDao and queries the server
 * by group id. It caps each group's in-memory list by trimming old entries before every append. It
 * also adds group-only steps: clearing @-marks, counting read receipts, and looking messages up by
 * their parent fingerprint.
 */
package com.renvovan.rbchat.cache;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import app.chat.db.GroupChatMsgDao;
import app.chat.share.ChatShareHelper;
import com.lanbevex.compose.network.ImApi;
import com.lanbevex.compose.network.ResultCallback;
import com.eva.android.ArrayListObservable;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MsgDto;
import reflect.ReflectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群聊天数据的缓存与数据提供者。
 */
public class GroupsMessagesProvider extends MessagesProvider
{
    private static String logTag2 = GroupsMessagesProvider.class.getSimpleName();
    
    /**
     * Integer division makes this true from 60 entries on. For example, 59/10 = 5 is not over the
     * limit, but 60/10 = 6 is.
     */
    @SuppressWarnings("unchecked")
	private boolean hasOverflow(Context context, String gid)
	{
		// 每页10行，超过5页即视为溢出
    	return ((getMessageArray(gid) == null) ? false :(
				((getMessageArray(gid).getDataList().size())/10) > 5
		));
	}
	
    @SuppressWarnings("unchecked")
	private void trimMessages(Context context, String gid)
    {
		if(getMessageArray(gid) == null)
			return;

		int totalMessagesBeforeTrim = getMessageArray(gid).getDataList().size();

		Log.d(logTag2, "【群聊】trim前的消息总数="+(totalMessagesBeforeTrim)+"[1]");

		// 只保留最新的50条消息
		int removeCount = getMessageArray(gid).getDataList().size() - 50;
		if (removeCount > 0) {
			// removeRange is protected in ArrayList, so it is reached by reflection. It drops
			// indexes 0 to removeCount-1, which are the oldest entries. For example, 60 entries
			// give removeCount 10, leaving the newest 50.
			ReflectionHelper.invokeMethod(ArrayList.class, getMessageArray(gid).getDataList(), "removeRange",
					new Class[]{int.class, int.class}
					, new Object[]{0, removeCount}, true);
		}

		Log.d(logTag2, "【群聊】trim后的消息总数="+(getMessageArray(gid).getDataList().size())+"[2]");
    }

	/**
	 * 删除指定群的消息表记录.
	 */
	@Override
	protected void deleteChatMessages(Context context, String gid)
	{
		GroupChatMsgDao dao = null;
		RosterElementEntity ownerRobj = MyApplication.from(context).getImManager().getLocalUserInfo();
		// 只有当前用户数据加载了的时候，才有必要去操作数据
		if(ownerRobj != null && gid != null)
		{
			try
			{
				dao = GroupChatMsgDao.getInstance(context);
				dao.open();
				dao.deleteByGroupId(ownerRobj.getUser_uid(), gid);
			}
			catch (Exception e)
			{
				Log.w(logTag2, e);
			}
			finally
			{
				if(dao != null)
				{
					try {dao.close();}catch(Exception eee){}
				}
			}
		}
	}

	/**
	 * 删除指定指纹的消息表记录.
	 */
	@Override
	protected void clearChatMessages(Context context, String gid)
	{
		// The second argument is used as a message fingerprint, not a group id; the base
		// removeMessage passes the removed message's fingerprint here.
		GroupChatMsgDao dao = null;
		RosterElementEntity ownerRobj = MyApplication.from(context).getImManager().getLocalUserInfo();
		// 只有当前用户数据加载了的时候，才有必要去操作数据
		if(ownerRobj != null && gid != null)
		{
			try
			{
				dao = GroupChatMsgDao.getInstance(context);
				dao.open();
				dao.deleteByFingerPrint(ownerRobj.getUser_uid(), gid);
			}
			catch (Exception e)
			{
				Log.w(logTag2, e);
			}
			finally
			{
				if(dao != null)
				{
					try {dao.close();}catch(Exception eee){}
				}
			}
		}
	}

	/**
	 * 清除指定消息的@标记
	 *
	 * @param context
	 * @param gid
	 * @param fp_to_clear
	 */
	public void clearAtMark(Context context, String gid, String fp_to_clear) {
		GroupChatMsgDao dao = null;
		RosterElementEntity ownerRobj = MyApplication.getInstance().getImManager().getLocalUserInfo();
		// 只有当前用户数据加载了的时候，才有必要去操作数据
		if(ownerRobj != null && fp_to_clear != null)
		{
			try
			{
				dao = GroupChatMsgDao.getInstance(context);
				dao.open();
				long rows = dao.clearAtIds(ownerRobj.getUser_uid(), fp_to_clear);
				// The in-memory message is changed only when the database reports an updated row,
				// which keeps the two copies in step.
				if (rows > 0) {
					// 同步更新内存中的消息对象
					getMessageByFingerprint(gid, fp_to_clear).setAtIds("");
				}
			}
			catch (Exception e)
			{
				Log.w(logTag2, e);
			}
			finally
			{
				if(dao != null)
				{
					try {dao.close();}catch(Exception eee){}
				}
			}
		}

	}

	/**
	 * Matches outgoing messages by parent fingerprint and adds one to the read flag per call, so
	 * repeated receipts accumulate. For example, a flag of 0 becomes 2 after two receipts. Only
	 * memory is changed here, and every chat's observers are told.
	 */
	public void markOutgoingReceipts(Context ctx, String chatKey, List<String> receiptedMessageIds) {
		ArrayListObservable<Message> messages = getMessageArray(chatKey);
		if (messages == null) {
			return;
		}

		for (Message msg : messages.getDataList()) {
			if (msg.isOutgoing() && receiptedMessageIds.contains(msg.getFingerPrintOfParent())) {
				msg.setReadedFlg(msg.getReadedFlg() + 1);
			}
		}

		notifyObservers();
	}

	@Override
	public void loadMessagesFromServer(ArrayListObservable<Message> messages, String chatKey) {

		Map<String, String> params = new HashMap<>();

		// This differs from the base query only in keying the request by gid instead of ruid.
		params.put("gid", chatKey);
		params.put("orderby", "1");
		params.put("fingerprint", null);

		ImApi.fetchFriendMsgsByTime(params, new ResultCallback<ArrayList<MsgDto>>() {

			@Override
			public void onResponse(@Nullable ArrayList<MsgDto> data,
								   @Nullable Integer code,
								   @Nullable String errmsg) {

				if (data == null || data.isEmpty()) {
					return;
				}

				ArrayList<Message> toAppend = ChatShareHelper.toMessages(data);
				ChatShareHelper.linkPreviousMessages(toAppend, null);

				// The duplicate check searches messagesByChat, not the messages argument, so it
				// sees this list only once the list is registered under chatKey.
				for (Message message : toAppend) {
					// Each item is inserted at index 0, so the last element of toAppend ends up
					// first in the list. One already listed (a pushed message, another load's) is
					// not added again; rows without a fingerprint are each their own message.
					if (getMessageByFingerprint(chatKey, message.getFingerPrintOfProtocal()) == null)
						messages.insert(0, message, true);
				}
			}
		});

	}

	@SuppressWarnings("unchecked")
    @Override
    public void appendMessage(Context context, String chatId, Message message)
	{
		// The overflow check runs before the new message is added. The list therefore grows to 60,
		// then drops to 50 and gains one (51) on the next append, and so never holds more than 60.
		final boolean hasOverflow = hasOverflow(context, chatId);
		int osize = (getMessageArray(chatId) != null)?getMessageArray(chatId).getDataList().size():0;
		Log.d(logTag2, "【群聊】当前消息总数="+(osize)+", 允许的每页行数=10, 最大页数=5, 是否溢出？"+hasOverflow);
		if (hasOverflow)
			trimMessages(context, chatId);

		super.appendMessage(context, chatId, message);
	}
	
	@Override
	protected void saveMessageToDb(Context context, String chatId, Message message)
	{
		// Messages of the chat that GroupEntity.isWorldChat picks out stay in memory only and are
		// never written.
		if (!GroupEntity.isWorldChat(chatId))
		{
			GroupChatMsgDao dao = null;
			RosterElementEntity ownerRobj = MyApplication.getInstance().getImManager().getLocalUserInfo();
			// 只有当前用户数据加载了的时候，才有必要去操作数据
			if (ownerRobj == null) {
				return;
			}

			try
			{
				dao = GroupChatMsgDao.getInstance(context);
				dao.open();
				dao.insertMessage(ownerRobj.getUser_uid(), chatId, message);
			}
			catch (Exception e)
			{
				Log.w(logTag2, e);
			}
			finally
			{
				if(dao != null)
				{
					try {dao.close();}catch(Exception eee){}
				}
			}
		}
	}
	
	/**
	 * Unlike getMessageByFingerprint, which compares the protocol fingerprint, this compares
	 * getFingerPrintOfParent. It returns the first match, or null when fp is null or nothing
	 * matches.
	 */
	public Message findMessageByFingerprint(String gid, String fp)
	{
		Message message = null;
		if (fp != null)
		{
			ArrayListObservable<Message> msgs = (ArrayListObservable<Message>) messagesByChat.get(gid);
			if (msgs != null && msgs.getDataList().size() > 0)
			{
				for (Message m : msgs.getDataList())
				{
					if (fp.equals(m.getFingerPrintOfParent()))
					{
						message = m;
						break;
					}
				}
			}
		}

		return message;
	}
}
