/*
 * Keeps per-chat observable message lists in memory, keyed by chat key, and writes changes through
 * ChatMsgDao for the local user. getOrLoadMessages creates a list and fills it from the server.
 * appendMessage adds to the list while skipping fingerprints already present, then saves the
 * message. Sent messages wait in ghostMessages until onAckReceived or onAckTimeout removes them.
 * Acks that arrive before their message is appended are held in a static set shared with
 * subclasses, so appendMessage can treat the message as already acknowledged. Subclasses override
 * the DAO hooks and the server query to serve other chat types.
 */
package com.renvovan.rbchat.cache;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import app.chat.db.ChatMsgDao;
import app.chat.share.ChatShareHelper;
import com.lanbevex.compose.network.ImApi;
import com.lanbevex.compose.network.ResultCallback;
import com.eva.android.ArrayListObservable;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MsgDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 获取聊天消息缓存数据的超类，实现此超类指定不同chatType的数据缓存的不同数据来源实现。
 */
public class MessagesProvider {
	private static final String logTag = MessagesProvider.class.getSimpleName();
	/**
	 * Maps a chat key to its displayed message list. Lookups, appends and removals all go through
	 * this map.
	 */
	protected ConcurrentHashMap<String, ArrayListObservable<Message>> messagesByChat = new ConcurrentHashMap<>();
	/**
	 * Maps a protocol fingerprint to a message that was sent and is still awaiting its ack.
	 */
	protected ConcurrentHashMap<String, Message> ghostMessages = new ConcurrentHashMap<>();
	/**
	 * Fingerprints acked before their message was added: a send's result is handled after the
	 * packet went out, and its ack can come first. One set for the friend and group providers:
	 * an ack doesn't tell which of them its message goes to.
	 */
	private static final Set<String> earlyAcks = ConcurrentHashMap.newKeySet();

	/**
	 * Pairs a found message with its position in the list at the time of the search.
	 */
	public static class MessageLocation {
		private Message message;
		private int index;

		public MessageLocation(Message m, int index) {
			this.message = m;
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		public Message getMessage() {
			return message;
		}
	}

	/**
	 * Outcome of removeMessageAt. The fields stay false or null unless a removal happened. Only
	 * one neighbour is recorded: previous when the removed entry was last, next otherwise.
	 */
	public static class RemoveResult {
		private boolean deleted = false;
		private boolean wasLast = false;

		private Message removed;
		private Message next;
		private Message previous;

		public Message getNext() {
			return next;
		}

		public Message getRemoved() {
			return removed;
		}

		public Message getPrevious() {
			return previous;
		}

		public boolean isDeleted() {
			return deleted;
		}

		public boolean isWasLast() {
			return wasLast;
		}

		public void setNext(Message next) {
			this.next = next;
		}

		public RemoveResult setRemoved(Message removed) {
			this.removed = removed;
			return this;
		}

		public RemoveResult setDeleted(boolean deleted) {
			this.deleted = deleted;
			return this;
		}

		public RemoveResult setWasLast(boolean wasLast) {
			this.wasLast = wasLast;
			return this;
		}

		public RemoveResult setPrevious(Message previous) {
			this.previous = previous;
			return this;
		}
	}

	/**
	 * Replaces both per-instance maps with new empty ones. The static earlyAcks set is not
	 * cleared.
	 */
	public void resetCaches() {
		this.messagesByChat = new ConcurrentHashMap<>();
		this.ghostMessages = new ConcurrentHashMap<>();
	}

	/**
	 * 删除指定UID的会话的表记录.
	 */
	protected void deleteChatMessages(Context context, String gid) {
		ChatMsgDao dao = null;
		RosterElementEntity ownerRobj = MyApplication.getInstance().getImManager().getLocalUserInfo();
		// 只有当前用户数据加载了的时候，才有必要去操作数据
		if (ownerRobj != null && gid != null) {
			try {
				dao = ChatMsgDao.getInstance(context);
				dao.open();
				dao.deleteByUid(ownerRobj.getUser_uid(), gid);
			} catch (Exception e) {
				Log.w(logTag, e);
			} finally {
				if (dao != null) {
					try {
						dao.close();
					} catch (Exception eee) {
					}
				}
			}
		}
	}

	/**
	 * 删除指定指纹的消息表记录.
	 */
	protected void clearChatMessages(Context context, String gid) {
		// The second argument is a message fingerprint, passed by removeMessage.
		ChatMsgDao dao = null;
		RosterElementEntity ownerRobj = MyApplication.getInstance().getImManager().getLocalUserInfo();
		// 只有当前用户数据加载了的时候，才有必要去操作数据
		if (ownerRobj != null && gid != null) {
			try {
				dao = ChatMsgDao.getInstance(context);
				dao.open();
				dao.deleteByFingerPrint(ownerRobj.getUser_uid(), gid);
			} catch (Exception e) {
				Log.w(logTag, e);
			} finally {
				if (dao != null) {
					try {
						dao.close();
					} catch (Exception eee) {
					}
				}
			}
		}
	}

	/**
	 * Returns -1 when the chat or fingerprint is not found, which removeMessageAt treats as
	 * invalid.
	 */
	public int indexOfMessage(String chatKey, String fp) {
		MessageLocation location = findMessageEntry(chatKey, fp);
		return location != null ? location.getIndex() : -1;
	}

	public Message getMessageByFingerprint(String chatKey, String fp) {
		MessageLocation location = findMessageEntry(chatKey, fp);
		return location != null ? location.getMessage() : null;
	}

	/**
	 * Scans the list in order and returns the first entry whose protocol fingerprint equals fp. A
	 * null fp, an unknown chat or an empty list all give null.
	 */
	public MessageLocation findMessageEntry(String chatKey, String fp) {
		MessageLocation location = null;
		if (fp != null) {
			ArrayListObservable<Message> msgs = messagesByChat.get(chatKey);
			if (msgs != null && msgs.getDataList().size() > 0) {
				for (int i = 0; i < msgs.getDataList().size(); i++) {
					Message m = msgs.getDataList().get(i);
					if (fp.equals(m.getFingerPrintOfProtocal())) {
						location = new MessageLocation(m, i);
						break;
					}
				}
			}
		}

		return location;
	}

	/**
	 * Collects every message in the chat whose quote_fp equals msgId. The result is an empty list,
	 * never null, when there are no matches.
	 */
	public ArrayList<Message> findQuoteReferences(String chatKey, String msgId) {
		ArrayList<Message> out = new ArrayList<>();
		if (msgId != null) {
			ArrayListObservable<Message> msgs = messagesByChat.get(chatKey);
			if (msgs != null && msgs.getDataList().size() > 0) {
				for (Message m : msgs.getDataList()) {
					if (msgId.equals(m.getQuote_fp())) {
						out.add(m);
					}
				}
			}
		}
		return out;
	}

	/** An ack that matched no message: its message may be added later (see appendMessage). */
	public void onEarlyAck(String fp) {
		// fp must not be null, because a concurrent key set rejects null.
		earlyAcks.add(fp);
	}

	public void onAckReceived(String fp) {
		if (fp == null) {
			return;
		}
		// Only the ghost map is touched; a fingerprint not in it is ignored here.
		if (this.ghostMessages.remove(fp) != null) {
			Log.w(logTag, "【QoS------------R1】fingerPrint=" + fp + "已收到应答，已从ghost中删除！" + ghostMessages.size());
		}
	}

	public ConcurrentHashMap<String, Message> getGhostMessages() {
		return ghostMessages;
	}

	/**
	 * The list is registered right after the load is started, and the asynchronous callback's
	 * duplicate check reads this map. A list that exists but is empty triggers another load. The
	 * final lookup returns whatever list is mapped at that moment.
	 */
	public ArrayListObservable<Message> getOrLoadMessages(Context context, String chatKey) {
		ArrayListObservable<Message> messages = messagesByChat.get(chatKey);
		if (messages == null) {
			messages = new ArrayListObservable<>();
			loadMessagesFromServer(messages, chatKey);
			messagesByChat.put(chatKey, messages);
		} else if (messages.getDataList().isEmpty()) {
			loadMessagesFromServer(messages, chatKey);
		}

		return messagesByChat.get(chatKey);
	}

	public ArrayListObservable<Message> getMessageArray(String chatKey) {
		return messagesByChat.get(chatKey);
	}

	public void loadMessagesFromServer(ArrayListObservable<Message> messages, String chatKey) {

		Map<String, String> params = new HashMap<>();

		params.put("ruid", chatKey);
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

				// Each row is inserted at index 0, so the server's order is reversed at the top of
				// the list. For example, [a, b, c] ends as [c, b, a, …].
				for (Message message : toAppend) {
					// 已在列表中的（如同时到达的离线消息、另一次加载的）不再重复加入；没有指纹的各是一条
					if (getMessageByFingerprint(chatKey, message.getFingerPrintOfProtocal()) == null)
						messages.insert(0, message, true);
				}
			}
		});

	}

	/**
	 * Notifies every cached chat's list with an unknown update type, not only the chat that
	 * changed.
	 */
	public void notifyObservers() {

		for (String chatKey : this.messagesByChat.keySet()) {
			ArrayListObservable<Message> msgList = messagesByChat.get(chatKey);
			if (msgList != null) {
				msgList.notifyObservers(new ArrayListObservable.UpdateDataToObserver(ArrayListObservable.UpdateTypeToObserver.unknow, null));
			}
		}
	}

	public void appendMessage(Context context, String chatId, Message message) {
		// A message whose ack came first has been received and awaits no ack.
		boolean acked = message.getFingerPrintOfProtocal() != null && earlyAcks.remove(message.getFingerPrintOfProtocal());
		if (acked)
			message.setSendStatus(1);
		// When the chat has no list yet, the message is not listed but is still ghost-tracked and
		// saved. The same holds for a duplicate fingerprint.
		final ArrayListObservable<Message> messages = getMessageArray(chatId);
		// 已在列表中的（如先到的历史记录里的）不再重复列出（仍照旧保存）；没有指纹的各是一条
		if (messages != null && getMessageByFingerprint(chatId, message.getFingerPrintOfProtocal()) == null) {
			int count = messages.getDataList().size();
			Message earlier = count > 0 ? messages.get(count - 1) : null;
			// The time-header check compares the new message with the current last entry, so it
			// must run before add.
			markTopTimeIfGap(message, earlier);
			messages.add(message);
		}
		if (message.getFingerPrintOfProtocal() != null && !acked) {
			ghostMessages.put(message.getFingerPrintOfProtocal(), message);
			Log.w(logTag, "【QoS------------A0】fingerPrint=" + message.getFingerPrintOfProtocal() + "已发出，正在放入ghost列表中哦." + ghostMessages.size());
		}
		saveMessageToDb(context, chatId, message);
	}

	public RemoveResult removeMessage(Context context, String chatId, String fp, boolean withClearChat) {
		// An unknown fingerprint gives index -1, so the result is not deleted and the database is
		// left untouched.
		RemoveResult result = removeMessageAt(chatId, indexOfMessage(chatId, fp));
		if (result.isDeleted()) {
			if (withClearChat) {
				clearChatMessages(context, fp);
			}
		} else {
			Log.w(logTag, "removeMessage时，removeResult.isDeletedSucess()?" + result.isDeleted() + ".");
		}
		return result;
	}

	public void clearMessages(Context ctx, String chatKey, boolean deleteFromDb, boolean notifyObservers) {
		final ArrayListObservable<Message> msgs = messagesByChat.get(chatKey);
		// The database delete still runs when no list is cached for the chat.
		if (msgs != null) {
			msgs.clear(notifyObservers);
		}
		if (deleteFromDb) {
			deleteChatMessages(ctx, chatKey);
		}
	}

	protected void saveMessageToDb(Context context, String chatId, Message message) {
		ChatMsgDao dao = null;
		RosterElementEntity ownerRobj = MyApplication.getInstance().getImManager().getLocalUserInfo();
		// 只有当前用户数据加载了的时候，才有必要去操作数据
		if (ownerRobj == null) {
			return;
		}

		try {
			dao = ChatMsgDao.getInstance(context);
			dao.open();
			dao.insertMessage(ownerRobj.getUser_uid(), chatId, message);
		} catch (Exception e) {
			Log.w(logTag, e);
		} finally {
			if (dao != null) {
				try {
					dao.close();
				} catch (Exception eee) {
				}
			}
		}
	}

	public void onAckTimeout(String fp) {
		if (fp == null) {
			return;
		}
		// Only drops tracking; the message's send status is left as it is.
		ghostMessages.remove(fp);
		Log.w(logTag, "【QoS------------R2】fingerPrint=" + fp + "未收到应答且超时了，已从ghost中删除！" + ghostMessages.size());
	}

	public void replaceMessage(String chatId, Message message) {
		final ArrayListObservable<Message> messages = getMessageArray(chatId);
		if (messages == null) {
			return;
		}

		ArrayList<Message> messageList = messages.getDataList();
		int index = -1;
		for (int i = 0; i < messageList.size(); i++) {
			Message msg = messageList.get(i);
			// Objects.equals lets a message without a fingerprint replace the first listed message
			// that also has none.
			if (Objects.equals(message.getFingerPrintOfProtocal(), msg.getFingerPrintOfProtocal())) {
				index = i;
				break;
			}
		}

		if (index == -1) {
			return;
		}

		messageList.set(index, message);

		notifyObservers();
	}

	/**
	 * Synchronised on the provider instance. If the chat has no list, the resulting exception is
	 * caught and logged, and an empty, not-deleted result is returned.
	 */
	@SuppressWarnings("unchecked")
	public synchronized RemoveResult removeMessageAt(String chatId, int index) {
		RemoveResult rr = new RemoveResult();
		try {
			if (index >= 0) {
				ArrayListObservable<Message> messages = messagesByChat.get(chatId);
				int size = messages.getDataList().size();
				if (size > 0 && index <= size - 1) {
					Message previous = null;
					Message next = null;
					Message m = null;
					// For example, with 3 entries, index 2 is last and records index 1 as
					// previous, while index 0 records index 1 as next. With a single entry,
					// previous stays null.
					boolean wasLast = (index == size - 1);

					// 删除的是最后一条时记下它的前一条，否则记下它的后一条
					if (wasLast) {
						if (index - 1 >= 0)
							previous = (Message) messages.get(index - 1);
					} else {
						if (index + 1 <= size - 1)
							next = (Message) messages.get(index + 1);
					}
					m = (Message) messages.remove(index, true);
					if (m != null)
						rr.setRemoved(m).setDeleted(true).setWasLast(wasLast).setPrevious(previous).setNext(next);
				}
			} else {
				Log.w(logTag, "removeMessage时，无效的index=" + index + "，无法完成删除操作！");
			}
		} catch (Exception e) {
			Log.w(logTag, e);
		}

		return rr;
	}

	public void markOutgoingRead(Context context, String chatKey) {
		ArrayListObservable<Message> messages = getMessageArray(chatKey);
		if (messages == null) {
			return;
		}

		ArrayList<Message> messageList = messages.getDataList();

		// 该list中保存需要进行状态更新的消息对象
		ArrayList<Message> toUpdate = new ArrayList<>();
		for (Message msg : messageList) {
			// Only outgoing messages with a flag of 0 or less are set to 1, so higher receipt
			// counts are kept.
			if (msg.isOutgoing() && msg.getReadedFlg() <= 0) {
				msg.setReadedFlg(1);
				toUpdate.add(msg);
			}
		}

		// Observers are notified before the database write, so the view can update even if saving
		// fails.
		notifyObservers();

		markMessagesReadInDb(context, chatKey, toUpdate);
	}

	public static void markTopTimeIfGap(Message message, Message earlierMessage) {
		if (message == null) {
			return;
		}

		// The flag is only ever set to true, never cleared. For example, a gap of 150000 ms shows
		// the time header, while exactly 120000 ms leaves the flag unchanged.
		if (earlierMessage == null) {
			// 第一条消息，必须显示 TopTime
			message.setShowTopTime(true);
		} else if (message.getDate() - earlierMessage.getDate() > 120000L) {
			// 离上一条时间差超过2分钟，显示 TopTime
			message.setShowTopTime(true);
		}
	}

	private void markMessagesReadInDb(Context context, String chatKey, ArrayList<Message> messageList) {

		ChatMsgDao dao = null;
		RosterElementEntity ownerRobj = MyApplication.getInstance().getImManager().getLocalUserInfo();
		// 只有当前用户数据加载了的时候，才有必要去操作数据
		if (ownerRobj == null) {
			return;
		}

		try {
			dao = ChatMsgDao.getInstance(context);
			dao.open();
			// One open DAO serves all updates. An exception stops the remaining rows from being
			// marked.
			for (Message msg : messageList) {
				dao.markAsRead(ownerRobj.getUser_uid(), msg.getFingerPrintOfProtocal());
			}
		} catch (Exception e) {
			Log.w(logTag, e);
		} finally {
			if (dao != null) {
				try {
					dao.close();
				} catch (Exception eee) {
				}
			}
		}
	}
}
