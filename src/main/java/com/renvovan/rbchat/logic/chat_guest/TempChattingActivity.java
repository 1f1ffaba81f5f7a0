/*
 * Drives a one-to-one chat screen for a peer whose id, nickname and source type come from the
 * launching intent. It handles text, quoted text, voice, face-board, plus-menu and shake sends,
 * and routes activity results to helpers. readIntentExtras fills friendId and forId, and initViews
 * later uses them to build the adapter, share helper, menu and face board. initContent then loads
 * the message list and attaches messageObserver, which keeps the list view in step. Send actions
 * and menu items first call checkAlreadyFriend, which blocks them once the peer is in the cache.
 * onResume and onPause set and clear the session id and call-state observer.
 */
package com.renvovan.rbchat.logic.chat_guest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.StringUtils;
import com.eva.android.ArrayListObservable;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rbchat.logic.chat_root.BaseChatAdapter;
import com.renvovan.rbchat.logic.chat_root.face.FaceBoardView;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetSourceFilterFactory;

import app.chat.ChatMenuBase;
import app.chat.UnreadBadge;
import app.chat.share.ChatShareHelper;
import app.filetransfer.FileTransferHelper;
import app.image.IntentFactory;
import app.image.LoginInfoStore;
import app.permission.PermissionHelper;
import chat.message.send.ChatResender;
import chat.message.send.ChatSender;
import chat.message.send.GroupForwarder;
import app.menu.ChatMenu;
import app.friend.TempChatHelper;
import image.ShareSender;
import appinfo.AppInfo;
import app.observer.UpdateObserver;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class TempChattingActivity extends AbstractChattingActivity {
	
	private Button sendVoiceBtn = null;
	private Button sendBtn = null;
	private Button plusBtn = null;
	private Button seeMoreBtn = null;
	private TextView nickNameView = null;
	private TextView titleHintView = null;
	private ImageView silentIconView = null;
	private ListView listView = null;
	private UnreadBadge unreadBallonBtn = null;
	private LinearLayout rootLayout = null;
	private SendVoiceDialog voiceDialog = null;
	private FrameLayout bottomContentLayout = null;
	private ChatMenuBase plusMenu = null;

	/**
	 * Built in initContent, attached to messageList in bindMessages and detached in
	 * removeMessageObserver.
	 */
	private UpdateObserver messageObserver = null;

	private String friendId = null;
	private String nickName = null;
	/**
	 * Third intent extra; used only when adding the peer as a friend.
	 */
	private int sourceType = 0;

	private TempChatAdapter chatAdapter;
	
	private Button openFaceBtn = null;
	private FaceBoardView faceBoardView = null;
	/**
	 * Built when the field is initialised, so it already exists when onResume hands it to the chat
	 * connector. It only redraws the list.
	 */
	private UpdateObserver refreshObserver = createRefreshObserver();

	private class TempChatAdapter extends BaseChatAdapter {
		public TempChatAdapter(Activity p_activity, ListView listView, int chattingMessageType, String chattingForId){
			super(p_activity, listView, chattingMessageType, chattingForId, false);
		}

		@Override
		protected ArrayListObservable getDataSource() {
			// Reads the field on every call, so once onNetworkRestored replaces messageList the
			// adapter reads the new list.
			return TempChattingActivity.this.messageList;
		}

		@Override
		protected void onListEndReached() {
			// Reaching the end of the list clears the unread-count badge.
			if(unreadBallonBtn != null)
				unreadBallonBtn.reset();
		}

		@Override
		protected void resendMessage(Message m) {
			// Forwarded outgoing messages are resent through GroupForwarder with a null last
			// argument. All others go through ChatResender.
			if(m.isForwardOutgoing())
				GroupForwarder.resendForwarded((Activity)activity, m, friendId, nickName, null);
			else
				ChatResender.resend((Activity)activity, m, friendId, nickName);
		}

		@Override
		protected void onRevokedMessageReEdit(RevokedMeta revokedMeta) {
			restoreRevokedText(revokedMeta);
		}

		@Override
		protected void updateMessageState(int msgType, boolean isSendOK, String messageFingerPrintForQuote, String minVoiceFileUploadedFileName) {
			// After a successful upload, type 1 sends an image and 2 sends a voice message.
			// Other types and failures send nothing.
			if(isSendOK) {
				if(msgType == 1) {
					ChatSender.sendImage((Activity)activity, friendId, nickName, messageFingerPrintForQuote, minVoiceFileUploadedFileName, null);
				}
				else if(msgType == 2) {
					ChatSender.sendVoice((Activity)activity, friendId, nickName, messageFingerPrintForQuote, minVoiceFileUploadedFileName, null);
				}
			}
		}
	}

	/**
	 * Returns true once friendId is in the cache provider, after hiding the keyboard and showing a
	 * confirm dialog. Callers stop their action on true. Confirming runs goBackAfterAdd, and there
	 * is no cancel handler.
	 */
	private boolean checkAlreadyFriend() {
		if(isFriend()) {
			AppInfo.hideSoftInput(self(), inputEditText);
			WidgetUtils.showConfirmDialog(this
					, MessageFormat.format(getResString(R.string.temp_chat_has_already_be_friend_confirm), nickName)
					, getResString(R.string.temp_chat_has_already_be_friend_confirm_title)
					, (d)-> goBackAfterAdd(d)
					, null);

			return true;
		}
		return false;
	}

	private void onForwardSelectedClicked(View v) {
		// Uses the text now shown in nickNameView, not the nickName field.
		startActivity(IntentFactory.newChatInfoIntent(self(), friendId, nickNameView.getText().toString()));
	}

	/**
	 * Each list update redraws the adapter. An update that carries an outgoing message always
	 * scrolls to the bottom. Any other update scrolls only if the list was already at the bottom,
	 * so a reader looking at older messages stays where they are.
	 */
	private UpdateObserver createMessageObserver() {
		return new UpdateObserver() {
			@Override
			public void onUpdate(Observable observable, Object param) {
				chatAdapter.notifyDataSetChanged();

				if(param != null) {
					// The observable's parameter is expected to be ArrayListObservable.UpdateData,
					// and its data a Message.
					ArrayListObservable.UpdateData p = (ArrayListObservable.UpdateData) param;
					if(p.getData() != null && ((Message) p.getData()).isOutgoing()) {
						if(chatAdapter != null) {
							chatAdapter.scrollToBottom();
						}
					}
					else{
						if (!chatAdapter.isAtBottom()) {
							if(p.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.clear) {
								// no action for either update type
							}
						} else {
							if(chatAdapter != null) {
								chatAdapter.scrollToBottom();
							}
						}
					}
				}
			}
		};
	}

	private UpdateObserver createRefreshObserver() {
		return new UpdateObserver() {
			@Override
			public void onUpdate(Observable observable, Object param) {
				chatAdapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Detaches from whatever list messageList holds now. It must run before messageList is
	 * replaced, or the old list keeps notifying this screen.
	 */
	private void removeMessageObserver(String forId) {

		if(messageList != null && messageObserver != null) {
			messageList.removeUpdateObserver(messageObserver);
		}
	}

	private void openTargetInfo() {
		startActivity(IntentFactory.newFriendChattingIntent(this, friendId));
	}

	private void setupInputListeners() {
		plusBtn.setOnClickListener(new View.OnClickListener() {
			// Opening the menu waits 50 ms, posted on bottomContentLayout, after the keyboard and
			// face panel are hidden. Closing the menu happens at once.
			private void runLater() {
				hidePlusAndScroll();
			}
			@Override
			public void onClick(View v) {
				AppInfo.hideSoftInput(self(), inputEditText);
				faceBoardView.hidePanel();

				if(!plusMenu.isShowing()) {
					bottomContentLayout.postDelayed(() -> runLater(), 50);
				} else {
					hidePlusAndScroll();
				}
			}

			private void hidePlusAndScroll() {
				plusMenu.toggle();
				chatAdapter.scrollToBottom();
			}
		});

		inputEditText.setOnClickListener((v) -> hideInputPanels(v));
		inputEditText.setOnFocusChangeListener((v, a) -> onInputFocusChanged(v, a));
		inputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				updateButtons();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				updateButtons();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateButtons();
			}

			// Called from all three watcher callbacks and reads the field's current text. Text
			// present shows Send and hides Plus. Empty text does the reverse and clears titleText,
			// so sendInputText no longer appends it.
			private void updateButtons() {
				String s = inputEditText.getText().toString();
				if (s != null && s.length() > 0) {
					sendBtn.setVisibility(View.VISIBLE);
					plusBtn.setVisibility(View.GONE);
				} else {
					sendBtn.setVisibility(View.GONE);
					plusBtn.setVisibility(View.VISIBLE);
					titleText = null;
				}
			}
		});
		listView.setOnTouchListener((v, e) -> onListTouch(v, e));
	}

	/**
	 * Item codes: 1 album, 2 camera, 3 file chooser, 4 short video after permission, 6 location, 7
	 * and 8 target choosers, 9 shake. Other codes do nothing.
	 */
	private void createPlusMenu() {
		plusMenu = new ChatMenu(this, bottomContentLayout) {

			@Override
			protected void onItemSelected(int code) {

				// Once the peer is a friend, every item is refused before the switch.
				if (checkAlreadyFriend()) return;

				switch (code) {
					case 1:
						shareHelper.pickFromAlbum();
						hide();
						break;
					case 2:
						shareHelper.takePhoto();
						hide();
						break;
					case 3:
						FileTransferHelper.openFileChooser(TempChattingActivity.this.self());
						hide();
						break;
					case 4:
						PermissionHelper.requestShortVideo(TempChattingActivity.this.self(), (obs, parm)-> {
							startShortVideoRecord(obs, parm);
						}, null);
						hide();
						break;
					case 6:
						Intent getLocationIntent = IntentFactory.newGetLocationIntent(TempChattingActivity.this);
						ActivityCompat.startActivityForResult(TempChattingActivity.this.self(), getLocationIntent, 1014, null);
						hide();
						break;
					case 7: {
						// Code 7 uses chooser type 2 with a filter built from chatType and forId.
						// Code 8 uses type 4 with no filter. Both return under request 1011 to
						// onContactSelected.
						Intent newTargetChooseWithExtraIntent = IntentFactory.newTargetChooseWithExtraIntent(TempChattingActivity.this.self(), 2, null, TargetSourceFilterFactory.createOtherFriendFilter(chatType, forId), null, null);
						ActivityCompat.startActivityForResult(TempChattingActivity.this.self(), newTargetChooseWithExtraIntent, 1011, null);
						hide();
						break;
					}
					case 8: {
						Intent newTargetChooseWithExtraIntent = IntentFactory.newTargetChooseWithExtraIntent(TempChattingActivity.this.self(), 4, null, null, null, null);
						ActivityCompat.startActivityForResult(TempChattingActivity.this.self(), newTargetChooseWithExtraIntent, 1011, null);
						hide();
						break;
					}
					case 9: { //发送抖一抖
						// Shakes are limited by ChatShareHelper.isShakeAllowed. When refused, a
						// warning toast shows and the menu stays open.
						if (ChatShareHelper.isShakeAllowed()) {
							String content = getLoginUser().getNickname() + "发送了一条抖动消息";
							sendShakeMessage(content, null);
							hide();
						} else
							WidgetUtils.showToast(TempChattingActivity.this.self(), "您的操作太快了，请稍后再试", WidgetUtils.ToastType.WARN);
						break;
					}
					default:
						break;
				}
			}

			// 权限获取后打开短视频录制界面
			private void startShortVideoRecord(Observable observable, Object parm) {
				// Request 1006 sends the recording to onShortVideoRecorded in onActivityResult.
				ActivityCompat.startActivityForResult(TempChattingActivity.this.self(), IntentFactory.newShortVideoRecordIntent(TempChattingActivity.this.self()), 1006, null);
			}
		};
	}

	/**
	 * messageObserver must already exist, because bindMessages registers it. initContent creates
	 * it first.
	 */
	private void bindDataSource() {
		messageList = getImManager().getMessagesProvider().getOrLoadMessages(this, forId);
		bindMessages();
		markAsRead();
	}

	private boolean isFriend() {
		return getImManager().getCacheProvider().containsUid(friendId);
	}

	/**
	 * Showing the face board hides the plus menu and switches the button to the keyboard icon.
	 * Hiding it restores the face icon. Both scroll to the bottom.
	 */
	private void setupFaceBoard() {
		openFaceBtn = (Button) findViewById(R.id.temp_chatting_list_view_openFaceBtn);
		faceBoardView = (FaceBoardView) findViewById(R.id.i_faceboard);
		faceBoardView.setInputEt(inputEditText);
		super.setupFaceBoard(this, faceBoardView, inputEditText);
		faceBoardView.setOnToolBoxListener(new FaceBoardView.ToolBoxListener() {
			@Override
			public void onHide() {
				chatAdapter.scrollToBottom();
				openFaceBtn.setBackgroundResource(R.drawable.chat_face_btn);
			}

			@Override
			public void onShow() {
				plusMenu.hide();
				chatAdapter.scrollToBottom();
				openFaceBtn.setBackgroundResource(R.drawable.chat_keyboard_btn);
			}
		});
		openFaceBtn.setOnClickListener(faceBoardView.createToolClickListener(1));
	}

	/**
	 * Puts an empty list in place before the adapter is built, in case none exists yet.
	 * bindDataSource later replaces it with the loaded list.
	 */
	private void setupAdapter() {
		if(messageList == null)
			messageList = new ArrayListObservable();

		unreadBallonBtn = new UnreadBadge(this, R.id.temp_chatting_list_view_unreadBallonBtn) {

			@Override
			protected void onBadgeClick() {
				if(chatAdapter != null)
					chatAdapter.scrollToBottom();
			}
		};

		chatAdapter = new TempChatAdapter(this, listView, this.chatType, this.forId);
		listView.setAdapter(chatAdapter);
	}

	private void initContent() {
		nickNameView.setText(nickName);
		// Must come before bindDataSource, which registers this observer on the loaded list.
		messageObserver = createMessageObserver();
		bindDataSource();
	}

	/**
	 * Ignores the dialog argument. It opens the regular friend chat and closes this screen.
	 */
	private void goBackAfterAdd(Object d) {
		openTargetInfo();
		finish();
	}

	private void hideInputPanels(View v) {
		chatAdapter.scrollToBottom();
		faceBoardView.hidePanel();
		plusMenu.hide();
	}

	//切换focus到输入框时，立即隐藏表情和加号按钮面板
	private void onInputFocusChanged(View v, boolean hasFocus) {
		if(hasFocus) {
			faceBoardView.hidePanel();
			plusMenu.hide();
		}
	}

	//触摸消息列表时，隐藏输入法键盘、加号功能面板和表情面板
	private boolean onListTouch(View v, MotionEvent e) {
		final int action = e.getAction();
		if ((action == MotionEvent.ACTION_DOWN
				|| action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_MOVE)) {

			AppInfo.hideSoftInput(this, inputEditText);
			plusMenu.hide();
			faceBoardView.hidePanel();
		}
		// Returning false leaves the touch to the list, so scrolling and item clicks still work.
		return false;
	}

	private void showVoiceDialog(Observable observable, Object data) {
		chatAdapter.scrollToBottom();

		// Created on first use and reused afterwards. It is hidden in onPause and dismissed in
		// onDestroy.
		if (voiceDialog == null) voiceDialog = new SendVoiceDialog(this.self(), friendId, AppConfig.TYPE_ONE);

		voiceDialog.show();
	}

	/**
	 * Order: leave multi-select, stop if already a friend, then ask for the record-audio
	 * permission before the dialog opens.
	 */
	private void onSendVoiceClick(View view) {
		if(chatAdapter.selectMode) setMultiSelectMode(false);

		if (checkAlreadyFriend()) return;

		PermissionHelper.requestRecordAudio(self(), (obs, params) -> showVoiceDialog(obs, params), null);
	}

	/**
	 * Passed as the send observer. It clears the input and hides any quote bar.
	 */
	private void clearInput(Observable observable, Object data) {
		inputEditText.setText("");
		if (quoteBar != null) quoteBar.hide();
	}

	/**
	 * Order: leave multi-select, refuse while a send is pending, refuse if already a friend, then
	 * send.
	 */
	private void onSendClick(View view) {

		if(chatAdapter.selectMode) setMultiSelectMode(false);

		// isSending is set by sendTextMessage and sendShakeMessage. While it stays set, a
		// further send is refused with a toast.
		if (isSending) {
			WidgetUtils.showToast(self(), "消息正在发送中...", WidgetUtils.ToastType.WARN);
			return;
		}
		if (checkAlreadyFriend()) {
			return;
		}

		sendInputText((obs, pars) -> clearInput(obs, pars));
	}

	private void onBackClick(View v) {
		finish();
	}

	private void onAddFriendClick(View v) {
		TempChatHelper.addFriend(self(), friendId, nickName, sourceType);
	}

	@Override
	protected void bindListeners() {
		super.bindListeners();

		// The nickname, title hint and see-more button all open the chat info screen.
		nickNameView.setOnClickListener((v) -> onForwardSelectedClicked(v));
		titleHintView.setOnClickListener((v) -> onForwardSelectedClicked(v));
		seeMoreBtn.setOnClickListener((v) -> onForwardSelectedClicked(v));

		sendVoiceBtn.setOnClickListener((v) -> onSendVoiceClick(v));

		sendBtn.setOnClickListener((v) -> onSendClick(v));
		// normalText holds the back button found in initViews.
		normalText.setOnClickListener((v) -> onBackClick(v));

		Button addFriendBtn = (Button) findViewById(R.id.temp_chatting_list_view_hint_addFriendBtn);
		addFriendBtn.setOnClickListener((v) -> onAddFriendClick(v));

		setupInputListeners();
		// Needs listView and chatAdapter, which initViews sets up.
		super.setupListListeners(this, this.listView, this.chatAdapter);
	}


	/**
	 * Order matters here. The layout is set before any lookup, and listView exists before
	 * setupAdapter. bottomContentLayout exists before createPlusMenu. initContent runs last
	 * because it needs the adapter. ShareSender uses friendId, so readIntentExtras must already
	 * have run.
	 */
	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);

		this.setContentView(R.layout.temp_chatting_list_view);

		this.inputEditText = (EditText) this.findViewById(R.id.temp_chatting_list_view_msgEdit);
		this.sendVoiceBtn = (Button) this.findViewById(R.id.temp_chatting_list_view_sendVoiceBtn);
		this.sendBtn = (Button) this.findViewById(R.id.temp_chatting_list_view_sendBtn);
		this.plusBtn = (Button) this.findViewById(R.id.temp_chatting_list_view_plusBtn);


		this.nickNameView = (TextView) this.findViewById(R.id.temp_chatting_list_view_nickNameView);
		this.normalText = (Button) this.findViewById(R.id.temp_chatting_list_view_backBtn);
		this.seeMoreBtn = (Button) this.findViewById(R.id.temp_chatting_list_view_seeMoreBtn);
		// The see-more button also serves as the base class's choose button.
		this.chooseButton = this.seeMoreBtn;
		this.titleHintView = (TextView) this.findViewById(R.id.temp_chatting_list_view_titleHintView);

		this.silentIconView = (ImageView) this.findViewById(R.id.temp_chatting_list_view_silentIconView);

		this.forwardText = findViewById(R.id.tv_msg_forward);
		this.cancelText = findViewById(R.id.tv_cancel_forward);
		this.listView = (ListView) findViewById(R.id.temp_chatting_list_view_listView);
		this.refreshLayout = findViewById(R.id.refresh_layout);
		this.backgroundImageView = findViewById(R.id.iv_chatting_background);

		refreshChatBackground();
		this.setupAdapter();

		this.rootLayout = (LinearLayout) this.findViewById(R.id.chatting_list_view_rootLL);
		this.bottomContentLayout = (FrameLayout) this.findViewById(R.id.temp_chatting_list_view_bottomContentFL);

		this.shareHelper = new ShareSender(this, rootLayout, friendId, AppConfig.TYPE_ONE);

		this.createPlusMenu();
		this.setupFaceBoard();

		this.initContent();
	}

	@Override
	protected void readIntentExtras() {
		super.readIntentExtras();

		// Positions: 0 peer id, 1 nickname, 2 source type as an int.
		ArrayList<Object> res = IntentFactory.readTempChattingExtras(getIntent());
		this.friendId = (String) res.get(0);
		this.nickName = (String) res.get(1);
		this.sourceType = (int) res.get(2);

		// Mirrors the peer into forId and forName, which the shared base code, the adapter and the
		// shake send use.
		this.forId = friendId;
		this.forName = this.nickName;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The silent icon shows when notifications are off for this peer.
		this.silentIconView.setVisibility(LoginInfoStore.isNotificationEnabled(this, friendId) ? View.GONE : View.VISIBLE);

		getImManager().setSessionId(this.friendId);
		getImManager().getChatConnector().setCallStateObserver(this.refreshObserver);
		// Resets the unread count stored under type 8 for this peer to zero.
		getImManager().getAlarmsProvider().setUnreadCountAndSave(8, this.friendId, 0, true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes onResume's session id and call-state observer while the screen is not in front.
		getImManager().setSessionId(null);
		getImManager().getChatConnector().setCallStateObserver(null);
		if(this.voiceDialog != null) this.voiceDialog.hide();
	}

	@Override
	protected void onDestroy() {

		if (voiceDialog != null) voiceDialog.dismiss();
		// Stops any voice playback before the list observer is detached and the base class tears
		// down.
		if (chatAdapter != null) chatAdapter.stopVoicePlayback();

		removeMessageObserver(friendId);

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so chatType is already 1 during any setup that call starts.
		// setupAdapter, the quote meta and the contact filter all read it.
		this.chatType = 1;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes match those used by the plus menu and helpers. Unlisted codes are ignored
		// here after the base class handles them.
		switch (requestCode) {
			case 1001:
			case 1002:
				shareHelper.handleActivityResult(requestCode, resultCode, data);
				break;
			case 1004: {
				FileTransferHelper.onFileSelected(this, requestCode, resultCode, data, AppConfig.TYPE_ONE, friendId, nickName);
				break;
			}
			case 1006: {
				onShortVideoRecorded(data);
				break;
			}
			case 1011:
				onContactSelected(this, chatAdapter, data);
				break;
			case 1012:
				onUserListSelected(this, chatAdapter, data);
				break;
			case 1014:
				onLocationSelected(this, data);
				break;
		}
	}

	public void sendTextMessage(String data, final Observer observer) {
		// The flag makes onSendClick refuse further sends while it stays set.
		isSending = true;
		// A quote is attached only when quoteBar exists.
		ChatSender.sendQuotedText(this, friendId, nickName, data, quoteBar != null ? quoteBar.buildQuoteMeta(chatType, forId) : null, observer);
	}

	protected void sendInputText(final Observer observer) {
		//取出输入框内容
		String data = inputEditText.getText().toString();
		// titleText is appended to the typed text unless StringUtils.isEmpty(titleText) holds.
		if (!StringUtils.isEmpty(titleText)) data += titleText;
		sendTextMessage(data, observer);
	}

	public void sendShakeMessage(String content, Observer observer) {
		isSending = true;
		// Sent to forId and forName, which readIntentExtras copied from friendId and nickName.
		ChatSender.sendWinShake(this, forId, forName, content, observer);
	}

	/**
	 * Registers the observer, gives the adapter the list's backing data and redraws. It scrolls to
	 * the bottom only when highlightPendingMessage reports no message was highlighted.
	 */
	protected void bindMessages() {
		messageList.addUpdateObserver(messageObserver);
		chatAdapter.setItems(messageList.getDataList());
		chatAdapter.notifyDataSetChanged();

		if (!highlightPendingMessage(listView)) chatAdapter.scrollToBottom();
	}

	@Override
	protected void refreshMessageList() {
		chatAdapter.notifyDataSetChanged();
	}

	@Override
	protected BaseChatAdapter getChatAdapter() { return this.chatAdapter; }

	@Override
	protected ListView getMessageListView() { return this.listView; }

	@Override
	protected void onNetworkRestored() {
		// Detaches from the old list first, so the observer is attached only to the list that
		// bindDataSource loads.
		removeMessageObserver(forId);
		bindDataSource();
	}

}
