/*
 * Shows a read-only list of chat messages saved as a record. initDataFromIntent reads a
 * MsgRecordBean from the intent, taking its title and fingerprint list, sets forId to the empty
 * string and sets chatType to 2. initViews then builds the layout, the adapter and the data
 * observer, and ends with loadRecords. That call loads the fingerprinted messages into messageList
 * and binds that list to MsgRecordAdapter. messageList is shared by the activity, the adapter
 * (through getDataSource) and the observer, which refreshes and scrolls the list on each change.
 * onDestroy stops voice playback and detaches the observer.
 */
package com.renvovan.rbchat.logic.chat_root.msgRecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.chat.AtMessageButton;
import app.chat.ChatMenuBase;
import app.chat.UnreadBadge;
import app.filetransfer.FileTransferHelper;
import app.image.LoginInfoStore;
import app.messaging.MessageForwarder;
import app.messaging.MessageProcessor;
import app.messaging.MessageSender;

import com.eva.android.ArrayListObservable;
import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.GroupCache;
import com.renvovan.rbchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rbchat.logic.chat_root.BaseChatAdapter;
import com.renvovan.rbchat.logic.chat_root.at.ChatEditText;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MsgRecordBean;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceDialog;

import tasks.GroupInfoTask;

import image.ShareSender;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import app.observer.UpdateObserver;

public class MsgRecordActivity extends AbstractChattingActivity
{
	/**
	 * Holds the bean read from the "__msgRecord__" extra; when the extra is missing it stays null
	 * and fpList is never assigned.
	 */
	private MsgRecordBean msgRecordBean;
	/**
	 * Raw list of message fingerprints that loadRecords hands to loadMessagesByFingerprints.
	 */
	private List fpList ;
	private ListView listView;
	private MsgRecordAdapter adapter;
	/**
	 * Never reassigned in this class, so showSenderName in the adapter always returns true.
	 */
	private boolean allowLoadMore = true;
	private TextView titleTextView;
	private ImageView silentIconView;
	private Button groupInfoBtn;
	private ViewGroup silenceLayout = null;
	private CheckBox silenceCheckBox = null;
	private ViewGroup groupInfoLayout = null;

	private UnreadBadge unreadBalloonHandler = null;

	private AtMessageButton atHandler = null;


	private LinearLayout rootLayout = null;
	private SendVoiceDialog sendVoiceDialog = null;
	private FrameLayout bottomContentLayout = null;
	private ChatMenuBase emojiHelper = null;
	private UpdateObserver dataObserver = null;

	/**
	 * Needs adapter and dataObserver to exist already, because refreshAdapter registers the
	 * observer and binds the adapter; initViews calls it last for that reason.
	 */
	private void loadRecords(){
		loadMessagesByFingerprints(fpList);
		refreshAdapter();
	}

	/**
	 * A checked box means muted: the tone flag for key "-1" is stored as not open, and the thumb
	 * drawable and gravity move to the right. Unchecking stores it as open and moves them back to
	 * the left; a toast confirms each change.
	 */
	private void onSilenceChanged(CompoundButton buttonView, boolean isChecked){
		if (isChecked)
		{
			LoginInfoStore.setMsgToneOpen(MsgRecordActivity.this.self(), false, "-1");
			silenceCheckBox.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_on);
			silenceCheckBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

			WidgetUtils.showToast(MsgRecordActivity.this.self(), "世界频道静音模式已开启！", WidgetUtils.ToastType.OK);
		}
		else
		{
			LoginInfoStore.setMsgToneOpen(MsgRecordActivity.this.self(), true, "-1");
			silenceCheckBox.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_off);
			silenceCheckBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			WidgetUtils.showToast(MsgRecordActivity.this.self(), "世界频道静音模式已关闭！", WidgetUtils.ToastType.OK);
		}
	}

	/**
	 * forId is the empty string in this activity, so the group info screen receives that value as
	 * its id.
	 */
	private void onGroupInfoClick(View v){
		GroupInfoTask.openGroupInfo(MsgRecordActivity.this.self(), forId, null);
	}

	/**
	 * The extra key must match the one read in initDataFromIntent, or the activity falls back to
	 * the default title with no fingerprints.
	 */
	public static Intent createIntent(Context context, MsgRecordBean bean) {
		Intent intent = new Intent(context, MsgRecordActivity.class);
		intent.putExtra("__msgRecord__", bean);
		return intent;
	}

	/**
	 * Keeps forName and the visible title in step so base-class code reading forName sees the same
	 * text.
	 */
	private void setTitleText(String t) {
		this.forName = t;
		this.titleTextView.setText(t);
	}

	/**
	 * Bound to the back button in initListeners; it only closes the screen.
	 */
	private void onForwardSelectedClicked(View v){
		this.finish();
	}

	/**
	 * Every notification refreshes the adapter first. When the update carries an outgoing Message,
	 * the list jumps to the bottom. For anything else it jumps only if the user was already at the
	 * bottom, so someone reading older messages keeps their place.
	 */
	private UpdateObserver createDataObserver() {
		return new UpdateObserver() {
			@Override
			public void onUpdate(Observable observable, Object object) {
				adapter.notifyDataSetChanged();

				if (object != null)
				{
					ArrayListObservable.UpdateData desc = (ArrayListObservable.UpdateData)object;
					Message msg = (Message)desc.getData();

					if (msg != null && msg.isOutgoing())
					{
						if(adapter != null)
						{
							adapter.scrollToBottom();
						}
					}
					else
					{
						// 如果用户正在看的不是最新的消息，则维持画面不动
						if (!adapter.isAtBottom())
						{
							desc.getUpdateType();
						}
						else
						{
							if(adapter != null)
							{
								adapter.scrollToBottom();
							}
						}
					}
				}
			}
		};
	}

	/**
	 * Called from onDestroy; does nothing when the list or the observer was never created.
	 */
	private void unregisterDataObserver(String chattingWithUid)
	{
		if(messageList != null && dataObserver != null){
			messageList.removeUpdateObserver(dataObserver);
		}
	}

	/**
	 * Must run after listView is found, because the adapter is attached to it here; messageList is
	 * created only if the base class has not already provided one.
	 */
	private void initChattingViews() {
		if (messageList == null)
		{
			messageList = new ArrayListObservable();
		}

		// Tapping the unread badge scrolls the list to its newest row.
		unreadBalloonHandler = new UnreadBadge(this, R.id.multi_chatting_list_view_unreadBallonBtn)
		{
			@Override
			protected void onBadgeClick()
			{
				if(MsgRecordActivity.this.adapter != null)
				{
					MsgRecordActivity.this.adapter.scrollToBottom();
				}
			}
		};

		// Jumps to and highlights the current @-message by its fingerprint, then clears that
		// message's @ mark in the group message provider so it is not offered again.
		atHandler = new AtMessageButton((TextView)this.findViewById(R.id.multi_chatting_list_view_atBtn))
		{
			@Override
			public void onAtMessagesClicked(List messages)
			{
				Message msg = getCurrentAtMessage();
				MsgRecordActivity.this.highlightMessageById(MsgRecordActivity.this.listView, msg.getFingerPrintOfProtocal());
				MsgRecordActivity.this.getImManager().getGroupsMessagesProvider().clearAtMark(
						MsgRecordActivity.this.self(), MsgRecordActivity.this.forId
						, msg.getFingerPrintOfProtocal());
			}
		};

		adapter =  new MsgRecordAdapter(this, listView, chatType, forId);
		listView.setAdapter(adapter);
	}

	/**
	 * Control messages and null are never shown. For a group owner, every incoming message and
	 * every outgoing one with send status 1 is shown. For anyone else, only outgoing messages with
	 * status 1 are shown, and only while isWithinRevokeTime accepts them; for example, a
	 * non-owner's incoming message returns false.
	 */
	@Override
	protected boolean shouldShowMessage(Message msg){
		if(msg == null || msg.isControl())
			return false;

		if(GroupCache.isGroupOwner(forId) && msg.isOutgoing() && msg.getSendStatus() == 1)
			return true;
		else if(GroupCache.isGroupOwner(forId) && !msg.isOutgoing())
			return true;
		else if(msg.isOutgoing() && msg.getSendStatus() == 1){
			return isWithinRevokeTime(msg);
		}
		return  false;
	}

	@Override
	protected void refreshMessageList() {
		this.adapter.notifyDataSetChanged();
	}

	@Override
	protected BaseChatAdapter getChatAdapter(){
		return this.adapter;
	}

	@Override
	protected ListView getMessageListView() {
		return this.listView;
	}

	/**
	 * Routes results by request code: 1001/1002 go to the share helper, 1004 to file transfer and
	 * 1006 to short video. 1011 handles a contact, 1012 a user list and 1014 a location. 1007
	 * closes this screen when the result code is 2001 or 2002, and 7788 carries the chosen
	 * @-members.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1001
				|| requestCode == 1002) {
			shareHelper
					.handleActivityResult(requestCode, resultCode, data);
		} else if (requestCode == 1004) {
			FileTransferHelper.handleActivityResult(
					MsgRecordActivity.this,
					requestCode,
					resultCode,
					data,
					AppConfig.TYPE_TWO,
					forId,
					null);
		} else if(requestCode == 1007) {
			if(resultCode == 2001 || resultCode == 2002) {
				MsgRecordActivity.this.finish();
			}
		} else if(requestCode == 1006) {
			super.onShortVideoRecorded(data);
		} else if(requestCode == 1011){
			super.onContactSelected(this, adapter, data);
		} else if(requestCode == 1012) {
			super.onUserListSelected(this, adapter, data);
		}else if(requestCode == 1014) {
			super.onLocationSelected(this, data);
		}else if (requestCode == 7788) {
			if (requestCode == 7788 && data != null) {
				// The extra holds a JSON array of GroupMemberEntity; each member becomes a mention
				// in the input box at index i, which requires inputEditText to be a ChatEditText.
				String selectedMembers = data.getStringExtra("selectedAtMembersJson");
				if (selectedMembers != null) {
					Gson gson = new Gson();
					Type listType = new TypeToken<ArrayList<GroupMemberEntity>>(){}.getType();
					ArrayList<GroupMemberEntity> selectedList = gson.fromJson(selectedMembers, listType);

					for (int i = 0; i < selectedList.size(); i++) {
						((ChatEditText)inputEditText).insertMention("@" , selectedList.get(i).getNickname(), selectedList.get(i).getUser_uid(), i);
					}
				}
			}
		}
	}

	/**
	 * Both flags are set before super.onCreate so the base class sees a read-only, confirmed
	 * screen while it builds itself.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.isReadOnly = true;
		this.isConfirmed = true;
		super.onCreate(savedInstanceState);
	}

	/**
	 * Voice playback is stopped before the observer is removed so no clip keeps playing after the
	 * screen is gone.
	 */
	@Override
	protected void onDestroy(){
		if(this.adapter != null) {
			this.adapter.stopVoicePlayback();
		}
		unregisterDataObserver(forId);

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Without a bean the title defaults to a fixed text and fpList stays null; forId is always
	 * blank and chatType always 2 here, whatever the intent holds.
	 */
	@Override
	protected void initDataFromIntent(){
		super.initDataFromIntent();
		msgRecordBean = (MsgRecordBean) getIntent().getSerializableExtra(
				"__msgRecord__");
		this.forId = "";
		if(msgRecordBean != null){
		this.forName = msgRecordBean.getTitle();
			fpList = msgRecordBean.getFpList();
		}else{
			this.forName = "聊天记录";
		}
		this.chatType = 2;
	}

	/**
	 * The back button only finishes. The silence box is wired, and its initial state set from the
	 * stored tone flag, only for the world chat; otherwise the group info button is wired instead.
	 */
	@Override
	protected void initListeners(){
		super.initListeners();
		normalText.setOnClickListener((View v)->{
			MsgRecordActivity.this.onForwardSelectedClicked(v);
		});
		if(GroupEntity.isWorldChat(forId)){
			this.silenceCheckBox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked)->{
				MsgRecordActivity.this.onSilenceChanged(buttonView, isChecked);
			});
			this.silenceCheckBox.setChecked(!LoginInfoStore.isMsgToneOpen(this, "-1"));
		}else{
			groupInfoBtn.setOnClickListener((v)->{
				MsgRecordActivity.this.onGroupInfoClick(v);
			});
		}
		super.setupListListeners(this, this.listView, this.adapter);
	}

	/**
	 * Order matters here: listView is found before initChattingViews attaches the adapter, and
	 * dataObserver is created before loadRecords registers it. Pull-to-refresh and load-more are
	 * both disabled because the record is a fixed set. The world-chat check picks between the
	 * silence layout and the group info layout, and the title is set only in the group info case.
	 */
	@Override
	protected void initViews(Bundle savedInstanceState){
		super.initViews(savedInstanceState);
		setContentView(R.layout.chatting_history_activity);

		titleTextView = (TextView) findViewById(R.id.multi_chatting_list_view_titileView);
		silentIconView = (ImageView) findViewById(R.id.multi_chatting_list_view_silentIconView);
		inputEditText = (EditText) this.findViewById(R.id.multi_chatting_list_view_msgEdit);
		silenceLayout = (ViewGroup)this.findViewById(R.id.multi_chatting_list_view_silenceLayout);
		silenceCheckBox = (CheckBox)this.findViewById(R.id.multi_chatting_list_view_silenceBtn);
		groupInfoLayout = (ViewGroup)this.findViewById(R.id.widget_title_viewGroupInfoLayout);
		normalText = (Button) findViewById(R.id.multi_chatting_list_view_backBtn);
		groupInfoBtn = (Button)this.findViewById(R.id.widget_title_right_viewGroupInfoBtn);

		forwardText = (TextView) findViewById(R.id.tv_msg_forward);
		cancelText = (TextView) findViewById(R.id.tv_cancel_forward);

		if(GroupEntity.isWorldChat(forId)){
			this.silenceLayout.setVisibility(View.VISIBLE);
			this.groupInfoLayout.setVisibility(View.GONE);
		} else{
			this.silenceLayout.setVisibility(View.GONE);
			this.groupInfoLayout.setVisibility(View.VISIBLE);

			setTitleText(this.forName);
		}

		listView = (ListView) findViewById(R.id.multi_chatting_list_view_listView);

		refreshLayout = (SmartRefreshLayout) findViewById(R.id.refresh_layout);
		refreshLayout.setEnableRefresh(false);
		refreshLayout.setEnableLoadMore(false);

		initChattingViews();

		rootLayout = (LinearLayout) findViewById(R.id.multi_chatting_list_view_rootLL);
		bottomContentLayout = (FrameLayout)this.findViewById(R.id.multi_chatting_list_view_bottomContentFL);
		shareHelper = new ShareSender(this, rootLayout, forId, AppConfig.TYPE_TWO);

		dataObserver = createDataObserver();

		loadRecords();
	}

	/**
	 * Adds the observer on every call, then gives the adapter the current backing list and redraws
	 * it.
	 */
	protected void refreshAdapter() {
		messageList.addUpdateObserver(dataObserver);
		adapter.setListData(messageList.getDataList());
		adapter.notifyDataSetChanged();
	}

	/**
	 * Chat adapter over the shared messageList that drops out-of-range positions and routes
	 * resends and state updates through this activity's forId.
	 */
	private class MsgRecordAdapter extends BaseChatAdapter
	{
		public MsgRecordAdapter(Activity activity, ListView listView, int chatType, String forId)
		{
			super(activity,  listView, chatType, forId, false);
		}

		@Override
		protected boolean showSenderName() {
			return allowLoadMore;
		}

		@Override
		protected ArrayListObservable getDataSource()
		{
			return messageList;
		}

		/**
		 * Valid positions run from 0 to size − 1; with 3 items, position 3 returns false, so
		 * getItemViewType yields -1 and getView returns null.
		 */
		private boolean hasItemAt(int position) {
			return (this.getDataSource() != null && position >= 0 && position <= (this.getDataSource().getDataList().size() - 1));
		}

		@Override
		public int getItemViewType(int position) {
			return !hasItemAt(position)
					? -1 : super.getItemViewType(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return !hasItemAt(position)
					? null : super.getView(position, convertView, parent);
		}

		/**
		 * Reaching the end of the list means the user has seen the newest rows, so the unread
		 * badge is reset.
		 */
		@Override
		protected void onListEndReached() {
			if (MsgRecordActivity.this.unreadBalloonHandler != null)
				MsgRecordActivity.this.unreadBalloonHandler.reset();
		}

		/**
		 * Forwarded outgoing messages go back through MessageProcessor; every other message is
		 * resent through MessageForwarder.
		 */
		@Override
		protected void resendMessage(Message msg) {
			if(msg.isForwardOutgoing()) {
				MessageProcessor.processMessage((Activity) this.activity, msg, MsgRecordActivity.this.forId, null);
			} else {
				MessageForwarder.resend((Activity) this.activity, msg, MsgRecordActivity.this.forId);
			}
		}

		@Override
		protected void updateMessageState(int msgType, boolean isGoodNews, String msg_guid, String fingerPrintOfProtocal) {
			// Only successful responses act: type 1 sends text, type 2 sends voice, any other type
			// is ignored.
			if (isGoodNews) {
				if (msgType == 1) {
					MessageSender.sendText((Activity) this.activity, MsgRecordActivity.this.forId, msg_guid,
							fingerPrintOfProtocal, null);
				} else if (msgType == 2) {
					MessageSender.sendVoice((Activity) this.activity, MsgRecordActivity.this.forId, msg_guid,
							fingerPrintOfProtocal, null);
				}
			}
		}
	}
}
