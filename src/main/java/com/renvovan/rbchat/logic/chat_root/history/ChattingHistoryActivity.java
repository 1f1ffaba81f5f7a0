/*
 * Shows a read-only group or world-channel chat history positioned around one message, identified
 * by the fingerprint that newIntent packs and parseIntentExtras reads back. initLayout binds the
 * views, builds the adapter, share helper and list observer, then reloadHistory loads messages
 * around that fingerprint and registers the observer on the shared messageList. The observer
 * refreshes the adapter on every list change and decides whether to follow new messages to the
 * bottom. onActivityResult sends picker, share and mention results to helpers or base-class
 * handlers by request code, and onDestroy stops voice playback and detaches the observer.
 */
package com.renvovan.rbchat.logic.chat_root.history;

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

import app.messaging.MessageForwarder;
import app.messaging.MessageProcessor;
import app.messaging.MessageSender;

import app.chat.AtMessageButton;
import app.chat.ChatMenuBase;
import app.chat.UnreadBadge;

import app.image.LoginInfoStore;

import app.filetransfer.FileTransferHelper;

import com.eva.android.ArrayListObservable;
import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.R;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rbchat.logic.chat_root.BaseChatAdapter;
import com.renvovan.rbchat.logic.chat_root.at.ChatEditText;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceDialog;

import tasks.GroupInfoTask;

import image.ShareSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import app.observer.UpdateObserver;

public class ChattingHistoryActivity extends AbstractChattingActivity {
	/**
	 * Only read by showSenderName, so sender names are shown while this stays true.
	 */
	private boolean autoScroll = true;

	/** 标题 */
	private TextView titleTextView;
	/** 世界频道 消息静音的图标 */
	private ImageView silentIconView;
	private Button rightButton;

	/** 消息列表UI控件对象 */
	private ListView listView;
	/** 消息列表界面的数据项适配器对象 */
	private ChattingHistoryAdapter adapter;

	/** 指纹ID */
	private String fingerprint;

	/** 世界频道 已设置静音模式的View */
	private ViewGroup silenceLayout = null;
	/** 世界频道 已设置静音模式的View */
	private CheckBox silenceCheckBox = null;
	/** 群聊 群信息Layout */
	private ViewGroup groupInfoLayout = null;

	/** 显示"新消息"的气泡按钮对象 */
	private UnreadBadge unreadBalloonHelper = null;
	private AtMessageButton atHelper = null;

	private LinearLayout rootLayout = null;
	/** 显示语音的弹出框对象 */
	private SendVoiceDialog sendVoiceDialog = null;

	private FrameLayout bottomContentLayout = null;

	private ChatMenuBase dialogHelper = null;

	/**
	 * Created in initLayout, added to messageList in refreshMessages and removed in onDestroy, so
	 * one instance is registered at a time.
	 */
	private UpdateObserver arrayListObserver = null;

	@Override
	protected void onDestroy() {
		// stop the voice playing if any
		if (adapter != null) {
			adapter.stopVoicePlayback();
		}
		// Detaches the observer so later changes to messageList no longer call into this
		// activity's adapter.
		this.removeArrayListObserver(forId);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Share results (1001, 1002) go to shareHelper, which initLayout creates; file picks
		// (1004) go to FileTransferHelper for this chat.
		if (requestCode == 1001
				|| requestCode == 1002) {
			shareHelper.handleResult(requestCode, resultCode, data);
		} else if (requestCode == 1004) {
			FileTransferHelper.handleActivityResult(this, requestCode, resultCode, data,
					AppConfig.TYPE_TWO, forId, null);
		}
		else if (requestCode == 1007) {
			// Result codes 2001 or 2002 from request 1007 close the history screen.
			if (resultCode == 2001 ||
					resultCode == 2002) {
				finish();
			}
		} else if (requestCode == 1006) {
			super.onShortVideoRecorded(data);
		} else if (requestCode == 1011) {
			super.onContactSelected(this, adapter, data);
		} else if (requestCode == 1012) {
			super.onUserListSelected(this, adapter, data);
		} else if (requestCode == 1014) {
			super.onLocationSelected(this, data);
		} else if (requestCode == 7788 && data != null) {
			// The picker returns the chosen members as a JSON list; each is inserted as a mention
			// with its list index, so two members give insertMention calls with index 0 and then
			// 1.
			String selectedAtMembersJson = data.getStringExtra("selectedAtMembersJson");
			if (selectedAtMembersJson != null) {
				Gson gson = new Gson();
				java.lang.reflect.Type listType = new TypeToken<ArrayList<GroupMemberEntity>>(){}.getType();
				ArrayList<GroupMemberEntity> selectedMembers = gson.fromJson(selectedAtMembersJson, listType);

				for (int i = 0; i < selectedMembers.size(); i++) {
					((ChatEditText) inputEditText)
							.insertMention("@",selectedMembers.get(i).getNickname(), selectedMembers.get(i).getUser_uid(), i);
				}
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 本activity在交互中的特殊处理
		this.isReadOnly = true;

		super.onCreate(savedInstanceState);
	}

	/**
	 * The extra keys must match parseIntentExtras: __toId__, __toName__ and __fingerprint__ are
	 * read as Strings and __chatType__ as an int that defaults to 0.
	 */
	public static Intent newIntent(Context cxt, String entityId,
			String nickName, int chatType, String fingerprint) {
		Intent intent = new Intent(cxt, ChattingHistoryActivity.class);
		intent.putExtra("__toId__", entityId);
		intent.putExtra("__toName__", nickName);
		intent.putExtra("__chatType__", chatType);
		intent.putExtra("__fingerprint__", fingerprint);
		// 打开时高亮该消息（基类按此key读取）
		intent.putExtra("__highlight_msg_fp__", fingerprint);
		return intent;
	}

	/**
	 * Keeps forName and the visible title in step.
	 */
	private void updateTitle(String title) {
		forName = title;
		titleTextView.setText(title);
	}

	/**
	 * Bound to the back button in bindListeners; it only closes the screen.
	 */
	private void onForwardSelectedClicked(View paramView) {
		this.finish();
	}

	/**
	 * Every change refreshes the adapter. When the change carries an outgoing Message, the list
	 * jumps to the bottom. When it carries any other message, the list follows only if it is
	 * already at the bottom; if the user has scrolled up, the change data is cleared and the
	 * position is left alone. A change with no data only refreshes.
	 */
	private UpdateObserver createArrayListObserver() {
		return new UpdateObserver() {
			@Override
			public void update(Observable observable, Object data) {
				adapter.notifyDataSetChanged();
				if (data != null) {
					ArrayListObservable.ChangeInfo ci = (ArrayListObservable.ChangeInfo) data;
					if (ci.getData() != null && ((Message) ci.getData()).isOutgoing()) {
						if (adapter != null)
							adapter.scrollToBottom();
					} else {
						if (!adapter.isAtBottom()) {
							ci.clearData();
							ArrayListObservable.UpdateTypeToObserver updateType = ArrayListObservable.UpdateTypeToObserver.clear;
						} else {
							if (adapter != null)
								adapter.scrollToBottom();
						}
					}

				}
			}
		};
	}

	private void removeArrayListObserver(String cid) {
		if (this.messageList != null && this.arrayListObserver != null)
			this.messageList.removeObserver(this.arrayListObserver);
	}

	private void initChatComponents() {
		// Creates the list only when none exists yet, keeping one that is already set.
		if (this.messageList == null)
			this.messageList = new ArrayListObservable();

		// 未读气泡按钮
		this.unreadBalloonHelper = new UnreadBadge(this, R.id.multi_chatting_list_view_unreadBallonBtn) {
			@Override
			protected void onBadgeClick() {
				if (adapter != null)
					adapter.scrollToBottom();
			}
		};
		// Tapping the @ button highlights the current @ message in the list and clears its mark
		// for this group by fingerprint.
		this.atHelper = new AtMessageButton((TextView) findViewById(R.id.multi_chatting_list_view_atBtn)) {
			@Override
			public void onAtMessagesClicked(List list) {
				Message message = getCurrentAtMessage();
				ChattingHistoryActivity activity = ChattingHistoryActivity.this;
				activity.highlightMessageById(activity.listView, message.getFingerPrintOfProtocal());
				ChattingHistoryActivity.this.getImManager().getGroupsMessagesProvider()
						.clearAtMark(ChattingHistoryActivity.this.getActivityContext(), ChattingHistoryActivity.this.forId,
						message.getFingerPrintOfProtocal());
			}
		};

		// Needs listView already set, which initLayout guarantees by finding it before calling
		// this method.
		this.adapter = new ChattingHistoryAdapter(this, this.listView, this.chatType, this.forId);
		this.listView.setAdapter(adapter);
	}

	@Override
	protected boolean canRevoke(Message msg){
		// Null and control messages can never be revoked. In the world channel, any incoming
		// message or a sent outgoing one (status 1) qualifies. In other groups, only a sent
		// outgoing message still within the revoke time limit qualifies, so an incoming message
		// here returns false.
		if(msg != null && !msg.isControl()){
			// 世界聊天
			if( GroupEntity.isWorldChat(forId))
			{
				if((msg.isOutgoing() && msg.getSendStatus() == 1) || !msg.isOutgoing())
					return true;
			}
			// 多人聊天
			else {
				if(msg.isOutgoing() && msg.getSendStatus() == 1)
				{
					// 仅在允许的撤回时限内才可撤回
					return AbstractChattingActivity.isWithinRevokeTime(msg);
				}
			}
		}

		return false;
	}

    @Override
    protected void refreshMessageList(){
        adapter.notifyDataSetChanged();
    }

	@Override
	protected BaseChatAdapter getChatAdapter() {
		return adapter;
	}

	@Override
	protected ListView getMessageListView() {
		return this.listView;
	}

	@Override
	protected void parseIntentExtras() {
		super.parseIntentExtras();
		Intent in = this.getIntent();

		this.forId = (String) in.getSerializableExtra("__toId__");
		this.forName = (String) in.getSerializableExtra("__toName__");
		// chatType falls back to 0 when the extra is missing.
		this.chatType = in.getIntExtra("__chatType__", 0);
		this.fingerprint = (String) in.getSerializableExtra("__fingerprint__");
	}

	@Override
	protected void bindListeners() {
		super.bindListeners();
		this.normalText.setOnClickListener(v -> onForwardSelectedClicked(v));
		if(isWorldChat()) {
			// Only the world channel has the silence switch; other groups use the right title
			// button to open group info.
			this.silenceCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onSilenceToggled(buttonView, isChecked));
			// Checked means the "-1" entry is silent, i.e. its tones are off. The same key is
			// written in onSilenceToggled.
			boolean silent = !LoginInfoStore.isMsgToneOpen(this,
					"-1");
			// The listener is attached first, so if this call changes the box's state it runs
			// onSilenceToggled, which applies the matching background and gravity.
			this.silenceCheckBox.setChecked(silent);
		} else {
			rightButton.setOnClickListener(v -> onGroupInfoClick(v));
		}
		// Runs after initLayout has created the list view and adapter, which it receives here.
		super.setupListListeners(this, this.listView, this.adapter);
	}
	private void onSilenceToggled(CompoundButton buttonView, boolean isChecked) {
		// The checked state is stored inverted: checked saves tones off, unchecked saves tones on.
		if (isChecked) {
			LoginInfoStore.setMsgToneOpen(getActivityContext(),
					false, "-1");
			// Background and gravity together show the switch's on or off position.
			this.silenceCheckBox
					.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_on);
			this.silenceCheckBox.setGravity(Gravity.RIGHT
					| Gravity.CENTER_VERTICAL);
			WidgetUtils.showToast(getActivityContext(), "世界频道静音模式已开启！",
					WidgetUtils.ToastType.OK);
		} else {
			LoginInfoStore.setMsgToneOpen(getActivityContext(),
					true, "-1");
			this.silenceCheckBox
					.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_off);
			this.silenceCheckBox.setGravity(Gravity.LEFT
					| Gravity.CENTER_VERTICAL);
			WidgetUtils.showToast(getActivityContext(), "世界频道静音模式已关闭！",
					WidgetUtils.ToastType.OK);
		}
	}
	/**
	 * Opens the group info screen for the current chat id.
	 */
	private void onGroupInfoClick(View paramView) {
		GroupInfoTask.openGroupInfo(this, forId, null);
	}
	@Override
	protected void initLayout(Bundle savedInstanceState) {
		super.initLayout(savedInstanceState);

		// Every findViewById below depends on this layout being set first.
		setContentView(R.layout.chatting_history_activity);

		// 标题
		this.titleTextView = (TextView) findViewById(R.id.multi_chatting_list_view_titileView);
		this.silentIconView = (ImageView) findViewById(R.id.multi_chatting_list_view_silentIconView);

		this.inputEditText = (EditText) findViewById(R.id.multi_chatting_list_view_msgEdit);

		// 设置静音
		this.silenceLayout = (ViewGroup) this.findViewById(R.id.multi_chatting_list_view_silenceLayout);
		this.silenceCheckBox = (CheckBox) this.findViewById(R.id.multi_chatting_list_view_silenceBtn);
		this.groupInfoLayout = (ViewGroup) this.findViewById(R.id.widget_title_viewGroupInfoLayout);

		// normalText is the back button here, and forwardText and cancelText are the forwarding
		// bar's labels used by the base class.
		this.normalText = (Button) findViewById(R.id.multi_chatting_list_view_backBtn);
		this.rightButton = (Button) findViewById(R.id.widget_title_right_viewGroupInfoBtn);
		this.forwardText =  (TextView) findViewById(R.id.tv_msg_forward);
		this.cancelText = (TextView) findViewById(R.id.tv_cancel_forward);

		// World channel shows the silence controls and hides group info; other groups do the
		// reverse and set the title from forName.
		if(isWorldChat()) {
			this.silenceLayout.setVisibility(android.view.View.VISIBLE);
			this.groupInfoLayout.setVisibility(android.view.View.GONE);
		} else {
			this.silenceLayout.setVisibility(android.view.View.GONE);
			this.groupInfoLayout.setVisibility(android.view.View.VISIBLE);
			updateTitle(this.forName);
		}

		this.listView = (ListView) findViewById(R.id.multi_chatting_list_view_listView);
		this.refreshLayout = (SmartRefreshLayout) findViewById(R.id.refresh_layout);

		// Must come after listView is found, since the adapter is attached to it here.
		this.initChatComponents();

		this.rootLayout = (LinearLayout) findViewById(R.id.multi_chatting_list_view_rootLL);
		this.bottomContentLayout = (FrameLayout) findViewById(R.id.multi_chatting_list_view_bottomContentFL);

		// 图片文件分享实现类对象初始化
		this.shareHelper = new ShareSender(this, this.rootLayout, this.forId, AppConfig.TYPE_TWO);
		// Created before reloadHistory, because refreshMessages registers this observer; reversing
		// the order would register null.
		arrayListObserver = createArrayListObserver();
		this.reloadHistory();
	}

	/**
	 * Registers the observer and points the adapter at the current list before redrawing.
	 */
	protected void refreshMessages() {
		messageList.addObserver(arrayListObserver);
		adapter.setDataSource(messageList.getList());
		adapter.notifyDataSetChanged();
	}
	private void reloadHistory(){
		// Loads messages anchored at the fingerprint from the intent, then binds them to the
		// adapter.
		loadMessages(fingerprint, 2);
		refreshMessages();
	}
	/**
	 * Reads from the activity's messageList, so the adapter and the observer see the same list.
	 */
	private class ChattingHistoryAdapter extends BaseChatAdapter {
		public ChattingHistoryAdapter(Activity context, ListView listView, int chatType, String chatTargetId) {
			super(context, listView, chatType, chatTargetId, false);
		}

		private boolean isValidPosition(int pos) {
			// A position is valid only when the list exists and 0 <= pos <= size - 1; with 3
			// messages, positions 0 to 2 pass and 3 fails.
			return  (getDataSource() != null && pos >= 0 && pos <= (getDataSource().getList().size() - 1));
		}

		@Override
		public int getItemViewType(int position) {
			// Out-of-range positions report view type -1 instead of reaching the base lookup.
			return isValidPosition(position) ? super.getItemViewType(position) : -1;
		}

		@Override
		protected boolean showSenderName() {
			return ChattingHistoryActivity.this.autoScroll;
		}

		@Override
		protected ArrayListObservable getDataSource() {
			return messageList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Out-of-range positions return null rather than indexing past the list.
			return isValidPosition(position) ? super.getView(position, convertView, parent) : null;
		}

		@Override
		protected void onListEndReached() {
			if (unreadBalloonHelper != null)
				unreadBalloonHelper.reset();
		}

		@Override
		protected void resendMessage(Message msg) {
			// Forwarded outgoing messages are re-run through MessageProcessor; all others are
			// resent with MessageForwarder.
			if(msg.isForwardOutgoing()) {
				MessageProcessor.processMessage((Activity) activity, msg,forId, null);
			}
			else {
				MessageForwarder.resend((Activity) activity, msg, forId);
			}
		}

		@Override
		protected void updateMessageState(int msgType, boolean isSend, String fp, String dataContent) {
			// Only acts when isSend is true: type 1 resends text, type 2 resends voice, and other
			// types do nothing.
			if (isSend) {
				if (msgType == 1)
					MessageSender.sendText((Activity) activity, forId, fp, dataContent, null);
				else if (msgType == 2)
					MessageSender.sendVoice((Activity) activity, forId, fp, dataContent, null);
			}
		}
	}
}
