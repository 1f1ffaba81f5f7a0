/*
 * Runs the one-to-one chat screen with a single friend. It reads the friend uid from the launching
 * intent and looks it up in the cached roster. It binds that friend's cached message list to a
 * list adapter, and sends text, shake, voice and menu-chosen content through the message helpers.
 * initViews builds the adapter before loadFriendInfo binds messages, and builds the bottom menu
 * and face board afterwards, so their listeners find their controls in place. onResume registers
 * this screen's observers with the IM connector and marks the friend as the current session, and
 * onPause clears them again. Before leaving or opening the profile, the code checks whether a call
 * is busy.
 */
package com.renvovan.rbchat.logic.chat_friend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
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
import com.eva.android.widget.alert.AlertDialogs;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.QuoteMeta;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_friend.gift.GiftDialog;
import com.renvovan.rbchat.logic.chat_friend.vv.VoiceCallDialog;
import com.renvovan.rbchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rbchat.logic.chat_root.BaseChatAdapter;
import com.renvovan.rbchat.logic.chat_root.face.FaceBoardView;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.VoipRecordMeta;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetSourceFilterFactory;

import app.chat.ChatMenuBase;
import app.chat.UnreadBadge;
import app.chat.share.ChatShareHelper;
import app.chat2.ActionResultObserver;
import app.chat2.GiftReceivedObserver;
import app.chat2.MessageForwarder;
import app.chat2.MessageForwarder2;
import app.chat2.MessageSender;
import app.chat2.VideoCallRequestObserver;
import app.chat2.VoiceCallRequestObserver;
import appinfo.AppInfo;
import app.observer.UpdateObserver;
import app.filetransfer.FileTransferHelper;
import app.image.IntentFactory;
import app.image.LocalBroadcastHelper;
import app.image.LoginInfoStore;
import image.ShareSender;
import app.menu.ChatMenu;
import app.permission.PermissionHelper;
import app.voip.VoiceChatController;
import app.voip.VoiceChatControllerImpl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 好友聊天界面。
 *
 */
public class FriendChattingActivity extends AbstractChattingActivity
{
	private static final String LOG_TAG = "FriendChattingActivity";
    
    private ListView listView = null;
    private Button voiceRecordBtn = null;
    private Button sendBtn = null;
    private Button plusBtn = null;
    private Button seeMoreBtn = null;
    private TextView nickNameView = null;
    private ImageView silentIconView = null;
    private TextView liveStatusView = null;
    /** 未读消息气泡. */
    private UnreadBadge unreadBalloonBtn = null;
   /**
    * 向好友发送语音消息UI时需要的变量.
    */  
    private SendVoiceDialog sendVoiceDialog = null;        
    /** 底部聊天菜单. */
    private ChatMenuBase bottomPanelController = null;
    /** 本次聊天的好友uid（对方的）. */
    private String friendUid = null;
    /** 是否来自通知栏点击打开的。如果是，则可能需要特殊处理 */
    private boolean fromNotification = false;
    /** 当聊天界面从通知栏打开时该请求发生的时间戳。*/
    private long requestTime = 0;
    /**
     * Created in initChatAdapter; handlers such as onInputClicked and onSendClicked call it
     * without a null check, so they depend on initViews having run first.
     */
    private FriendChatAdapter chatAdapter = null;
    
    /**
     * Stays null until loadFriendInfo finds the friend in the roster cache; detachObservers and
     * onNetworkRestored skip removing it while it is null.
     */
    private UpdateObserver messageObserver = null;
    /** 好友实时在线状态的观察者. */
    private final UpdateObserver liveStatusObserver = createRosterListener();
    // ==vvv============================== 以下是聊天中表情菜单（表情面板）功能相关代码 start ============================ 
    private Button openFaceBtn;
    private FaceBoardView faceBoardView;
    // ==vvv============================== 以下是聊天中表情菜单（表情面板）功能相关代码 end ============================ 
    
    // 好友备注更新的本地广播接收器
    private BroadcastReceiver remarkUpdateReceiver = null;

    private FrameLayout bottomContentLayout = null;
    private LinearLayout rootLayout = null;
    
    /**
     * 底部菜单«送礼物»面板.
     */
    private GiftDialog giftDialog = null;
    /** 送礼物面板处理功能所需的观察者实现 */
    private Observer rosterObserver = new GiftReceivedObserver(this);
    
    // ==vvv============================== 以下是实现音视频实时通信（音视频聊天）功能相关代码 start ============================ 
    private VoiceChatController voiceChatController = null;
    private Observer incomingCallObserver = null; // 异步通知观察者（用于对方请求实施时有快速相应的用户界面）
    /**
     * Installed as the connector's friend-request observer in onResume and replaced by null in
     * onPause, so it only hears events while this screen is in front.
     */
    private final Observer chatStateObserver = new VideoCallRequestObserver(this);
    /**
     * Handed to the connector as the call-state observer in onResume; whatever the notification,
     * it only repaints the chat list.
     */
    private UpdateObserver dataChangeObserver = createDataObserver();
    // ==^^^============================== 以下是实现音视频实时通信（音视频聊天）功能相关代码 end ============================ 
    
   
    /**
     * 更新当前好友实时在线状态UI显示用方法.
     * @see #createRosterListener() 
     */
    private void updateLiveStatus(String uid, boolean isOnline)
    {
		// Any other uid, or a null one, is ignored, so presence events for other contacts reach
		// this method but change nothing on screen.
		if(uid != null && uid.equals(friendUid))
		{
			// The text and the left icon are switched together, so the label and its icon always
			// show the same state.
			if(isOnline)
			{
				liveStatusView.setText(R.string.chat_activity_livestatus_onlie_desc);
				WidgetUtils.setLeftDrawable(this.getHostActivity(), R.drawable.sns_friend_list_form_item_status_online_ico2, liveStatusView);
			}
			else
			{
				liveStatusView.setText(R.string.chat_activity_livestatus_offline_desc);
				WidgetUtils.setLeftDrawable(this.getHostActivity(), R.drawable.sns_friend_list_form_item_status_offline_ico2, liveStatusView);
			}
		}
    }
    
    private void refreshLiveStatus()
    {
		// The state comes from the local roster cache only, so it shows whatever the cache holds
		// at the moment of the call.
		RosterElementEntity rosterEle = this.getImManager().getCacheProvider().findRosterElement(friendUid);
		
		// A friend missing from the cache is drawn as offline rather than leaving the previous
		// state on screen.
		if(rosterEle != null)
		{
			updateLiveStatus(friendUid, rosterEle.isOnline());
		}
		else
		{
			updateLiveStatus(friendUid, false);
		}
    }
    
    private void updateTitle(String liveTitle)
    {
        // Keeps the inherited forName in step with the visible title, so code reading forName sees
        // the same remark-aware name as the header.
        this.forName = liveTitle;
        nickNameView.setText(liveTitle);
    }
    
    /* --------------------------------------- observers related start -----------------------------------------*/
    private UpdateObserver createMessageObserver()
    {
        // Every change repaints the list first. When the change carries an item, outgoing messages
        // always scroll to the bottom. Incoming ones scroll only if the user is already at the
        // bottom; otherwise the change is applied and the reading position is left where it is.
        return new UpdateObserver()
        {
            @Override
            protected void onUpdate(Observable o, Object obj)
            {

            	chatAdapter.notifyDataSetChanged();   	
				if(obj != null)
				{
					// The payload must be an ArrayListObservable.Change; the cast throws
					// ClassCastException for any other non-null type.
					ArrayListObservable.Change mc = (ArrayListObservable.Change)obj;
					if(mc.getItem() != null && ((Message)mc.getItem()).isOutgoing())
					{
						if(chatAdapter != null)
							chatAdapter.scrollToBottom();
					}
					else
					{
						// isAtBottom decides whether an incoming message may move the view, so
						// someone reading older history is not pulled away from it.
						if(!chatAdapter.isAtBottom())
						{
							mc.apply();
							ArrayListObservable.UpdateTypeToObserver clear = ArrayListObservable.UpdateTypeToObserver.clear;
						}
						else
						{
							if(chatAdapter != null)
								chatAdapter.scrollToBottom();
						}
					}
				}
            }
        };
    }
    
    private UpdateObserver createDataObserver()
    {
        // Used as the call-state observer; it ignores the payload and only redraws the rows.
        return new UpdateObserver()
        {
            @Override
            public void onUpdate(Observable o, Object obj)
            {
            	chatAdapter.notifyDataSetChanged();
            }
        };
    }
    
    /**
     * 创建一个用于监听好友在线状态变化的异步通知观察者.
     */
    private UpdateObserver createRosterListener()
    {
    	// Only the session start and end callbacks are overridden. Both route through
    	// updateLiveStatus, which filters on friendUid, so the observer can be shared by every
    	// roster change without touching other screens' state.
    	return new ActionResultObserver()
		{
    		/**
    		 * 好友下线时的回调.
    		 */
			@Override
			protected void onSessionEnded(String loginName ,String uid)
			{
				updateLiveStatus(uid, false);
				
				// The log line formats the login name into a resource pattern; it has no effect on
				// the UI.
				Log.d(LOG_TAG, MessageFormat.format(getResString(R.string.chat_friend_off_line), loginName));
			}
			
			/**
    		 * 好友上线时的回调.
    		 */
			@Override
			protected void onSessionStarted(String loginName, String uid)
			{
				updateLiveStatus(uid, true);
				
				Log.i(LOG_TAG, MessageFormat.format(getResString(R.string.chat_friend_on_line), loginName));
			}
		};
    }
	
    /**
     * 解注册本（聊天）界面中运行期所需要处理的各种观察者.
     * （本方法目前由Activity的生命周期方法onDestroy()中调用）
     */
    private void detachObservers(String friendUid)
    {
    	// Both checks are needed because the list and its observer stay null when the friend was
    	// not found in the roster.
    	if(messageList != null && messageObserver != null)
    		messageList.removeChangeObserver(messageObserver);
		// Undoes the addLiveStatusChangeObs made in every onResume.
		RosterElementEntity.removeLiveStatusChangeObs(liveStatusObserver);
    }

    private void onProfileEvent(Observable observable, Object data)
    {
    	openPeerProfile();
    }
    /**
     * 打开好友资料界面（音视频通话进行中时给出提示）.
     */
    private void openPeerProfile()
    { 
    	// While a call is busy, the profile is not opened; a got-it alert is shown instead and the
    	// call is left running.
    	if(voiceChatController != null && voiceChatController.isBusy())
		{
			new AlertDialogs.AlertDialogBuilder(getHostActivity())
			.setTitle(getResString(R.string.general_faild))
			.setMessage(getResString(R.string.real_time_chat_request_at_real_time_voice_chating_for_source))
			.setPositiveButton(getResString(R.string.general_got_it), null)
			.show();
		}
		else
		{
	    	// The nickname passed here is the current header text, which updateTitle and the
	    	// remark broadcast keep current.
	    	openFriendDetail(FriendChattingActivity.this, this.friendUid, String.valueOf(nickNameView.getText()));
		}
    }
    
    /**
     * 打开好友profile界面的方法.
     */
    private void registerPeerProfileObserver()
    {
    	// The profile is opened only from inside the PermissionHelper callback, so nothing happens
    	// until that callback fires.
    	PermissionHelper.requestAccess(this, (Observable observable, Object data)->
    	{
    		onProfileEvent(observable, data);
    	}, null);
    }
    
    //////////vvv---------------以下是VoiceChat运行需要的代码------------------vvv/////////
    /**
     * 发起语音通话的处理方法.
     */
    private void onVoiceChatEvent()
    {
		// The roster lookup runs before the busy check, but its result is used only when no call
		// is running.
		RosterElementEntity itemInfo = this.getImManager().getCacheProvider().findRosterElement(friendUid);
    	
    	//如果当前已经处于音视频通话中，则直接弹出提示
		if(this.voiceChatController != null && voiceChatController.isBusy())
		{
			// Same alert as openPeerProfile, so a second call can't be started while one is
			// active.
			new AlertDialogs.AlertDialogBuilder(getHostActivity())
				.setTitle(getResString(R.string.general_faild))
				.setMessage(getResString(R.string.real_time_chat_request_at_real_time_voice_chating_for_source))
				.setPositiveButton(getResString(R.string.general_got_it), null)
				.show();
		}
		else
		{
			// Calls are offered only to friends still in the roster cache; anyone else gets an
			// invalid-data warning toast.
			if(itemInfo != null)
			{
				// The dialog starts a call only on accept; cancel leaves everything as it was.
				new VoiceCallDialog(getHostActivity(), friendUid)
				{	
					@Override
					protected void onCancel()
					{
						// do nothing.
					}
					
					@Override
					protected void onAccept()
					{
						// startCall is reached only through onAccept, with the arguments passed
						// exactly as written here.
						FriendChattingActivity.this.voiceChatController.startCall(true, FriendChattingActivity.this.friendUid, -1);
					}
				}.show();
			}
			else
			{
				WidgetUtils.showToast(getHostActivity(), getResString(R.string.general_invalid_data), WidgetUtils.ToastType.WARN);
			}
		}
    }
    
    /**
     * 打开好友音视频聊天界面的方法.
     */
    private void registerVoiceChatObserver()
    {
    	// Like the profile path, the call dialog opens only from inside the permission callback,
    	// through onVoiceEvent and then onVoiceChatEvent.
    	PermissionHelper.requestAccess(this, (Observable observable, Object data)->
    	{
    		onVoiceEvent(observable, data);
    	}, null);
    }
    //////////^^^---------------以上是VoiceChat运行需要的代码------------------^^^//////////
    
    /**
     * 发送输入框中的文本.
     */
    private void sendMessage()
    {
	    // onSendDone runs when the send observer fires, clearing the input box and hiding the
	    // quote bar.
	    sendInputText((o, data)->onSendDone(o, data));
    }

    /**
     * 打开聊天信息界面（带返回结果）.
     */
    public static void startChatActivityForResult(Activity activity, String friendUid, String friendNickname)
    {
    	// Request code 1016 is matched in onActivityResult, where a result code of 2002 also
    	// finishes this chat.
    	activity.startActivityForResult(IntentFactory.newChatInfoIntent(activity, friendUid, friendNickname), 1016);
    }

    /**
     * 打开好友资料界面.
     */
    public static void openFriendDetail(Activity activity, String friendUid, String friendNickname)
    {
    	// Only the uid is used to open the profile; the nickname argument is not read by the shown
    	// body.
    	tasks.UserSearchTask.openUserProfile(activity, friendUid, null);
    }

////////vvv以下代码是实现聊天中表情功能相关代码
    
    private void bindInputListeners()
    {
    	// Tapping plus hides the keyboard and face board first, then toggles the bottom menu and
    	// scrolls the list to the bottom.
    	plusBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppInfo.hideKeyboard(getHostActivity(), inputEditText);// 隐藏输入法
                faceBoardView.hidePanel();// 隐藏表情面板
                
                // When the menu is hidden the toggle is posted 50 ms later on the bottom
                // container. When it is already showing, the toggle runs at once and closes it.
                final Runnable run = new Runnable()
				{
					public void run()
					{
						bottomPanelController.toggle();
						// 滚动到底部
						chatAdapter.scrollToBottom();
					}
				};
                
                // toggle toolBox
				if(!bottomPanelController.isShowing())
				{
					// 底部面板未显示时延迟显示
					bottomContentLayout.postDelayed(run, 50);
				}
				else
				{
					run.run();
				}
            }
        });
    	
    	// Tapping the input scrolls to the latest message and closes both the face board and the
    	// bottom menu.
    	inputEditText.setOnClickListener((View v)->onInputClicked(v));
    	// Gaining focus closes both panels as well, so the keyboard never opens over them.
    	inputEditText.setOnFocusChangeListener((View v, boolean hasFocus)->onInputFocusChanged(v, hasFocus));
    	// All three callbacks run the same check, so the send and plus buttons swap on any edit:
    	// non-empty text shows only send, and empty text shows only plus.
    	inputEditText.addTextChangedListener(new TextWatcher()
        {
            private void updateSendButtons()
            {
                String content = inputEditText.getText().toString();
                
                if(content != null && content.length() > 0)
                {
                	sendBtn.setVisibility(View.VISIBLE);
                	plusBtn.setVisibility(View.GONE);
                }
                else
                {
                	sendBtn.setVisibility(View.GONE);
                	plusBtn.setVisibility(View.VISIBLE);
                	
                	// Clearing the input also drops titleText, so sendInputText will not append it
                	// to the next message.
                	titleText = null;
                }
            }
            @Override
            public void afterTextChanged(Editable s)
            {
                updateSendButtons();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                updateSendButtons();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                updateSendButtons();
            }
        });
    	// Touching the message list collapses the keyboard and both panels; see onListTouched.
    	listView.setOnTouchListener((View v, MotionEvent event)->onListTouched(v, event));
    }
    
////////^^^以上代码是实现聊天中表情功能相关代码

	/**
     * 初始化底部聊天菜单（可扩展的菜单面板）.
     */
    private void initBottomPanel()
    {
        // Each handled type launches its action and then hides the panel. A refused shake and
        // unknown types leave the panel open.
        bottomPanelController = new ChatMenu(this, bottomContentLayout)
        {
            private void startShortVideoRecord(Observable observable, Object data)
            {
            	// Request code 1006 comes back to onActivityResult, which passes the data to
            	// onShortVideoRecorded.
            	ActivityCompat.startActivityForResult(FriendChattingActivity.this.getHostActivity()
            			, IntentFactory.newShortVideoRecordIntent(FriendChattingActivity.this), 1006, null);
            }

            @Override
            protected void onItemSelected(int type)
            {
       	     	switch (type)
       			{
       				case 1:
       				{
       					// Types 1 and 2 use shareHelper, which initViews creates just before
       					// initBottomPanel.
       					shareHelper.shareByFriend();
       					hide();
       					break;
       				}
       				case 2: {
       					shareHelper.shareByGroup();
       					hide();
       					break;
       				}
       				case 3:
       					// Types 3 and 4 pass through the same permission gate; 3 ends in the
       					// voice-call dialog and 4 in the profile screen.
       					registerVoiceChatObserver();
       					hide();//隐藏bottomPanel
       					break;
       				case 4:
       					registerPeerProfileObserver();
       					hide();//隐藏bottomPanel
       					break;
       				case 5: {//送礼物
       					showGiftPanel();
       					hide();
       					break;
       				}
       				case 6: {//文件
       					FileTransferHelper.openFileTransfer(FriendChattingActivity.this);
       					hide();
       					break;
       				}
       				case 7: {//发起（录制）短视频
                    	
                    	// 有权限后才真正开始录制
                    	PermissionHelper.requestAccess(FriendChattingActivity.this, (Observable observable, Object data)->
                    	{
                    		startShortVideoRecord(observable,data);
                    	}, null);
                    	
       					hide();
       					break;
       				}
       				case 8: {//打开地图选择位置
                        Intent it = IntentFactory.newGetLocationIntent(FriendChattingActivity.this);
						// Request code 1014 is dispatched to onLocationSelected in
						// onActivityResult.
						ActivityCompat.startActivityForResult(FriendChattingActivity.this.getHostActivity() , it , 1014 , null);
						hide();
						break;
					}
	       	     	case 9: {
						// The filter built from chatType and forId is handed to the chooser; its
						// result returns with code 1011 to onContactSelected.
						Intent it = IntentFactory.newTargetChooseWithExtraIntent(FriendChattingActivity.this.getHostActivity(),
								2,
								null
								, TargetSourceFilterFactory.createOtherFriendFilter(FriendChattingActivity.this.chatType, FriendChattingActivity.this.forId)
								, null
								, null);
       	     			ActivityCompat.startActivityForResult(FriendChattingActivity.this.getHostActivity() , it , 1011 , null);
						hide();
						break;
					}
	       	     	case 10: {
						Intent it = IntentFactory.newTargetChooseWithExtraIntent(FriendChattingActivity.this.getHostActivity(),
								4,
								null , null , null , null);
						// Shares request code 1011 with type 9, so both choosers' results reach
						// onContactSelected.
						ActivityCompat.startActivityForResult(FriendChattingActivity.this.getHostActivity() , it , 1011 , null);
						hide();
						break;
					}
	       	     	case 11: { // 向好友发送一个《抖动》消息
	       	     		if(ChatShareHelper.isShakeAllowed())
                        {
                        	// The shake text is sent only when isShakeAllowed returns true.
                        	// Otherwise the user gets a too-fast warning and the panel stays open.
                        	String txt = getLoginUser().getNickname() + "发送了一条抖动消息";
                            // The text is the sender's nickname followed by a fixed suffix;
                            // sendPlainMessage routes it through sendShake without a quote or
                            // observer.
                            sendPlainMessage(txt, null);
    						hide();
                        }
                        else
                            WidgetUtils.showToast(FriendChattingActivity.this.getHostActivity(), "您的操作太快了，请稍后再试", WidgetUtils.ToastType.WARN);
						break;
					}
       				default:
       					break;
       			}
            }
        };
    }

	/**
	 * 初始化聊天消息数据列表数据观察者.
	 */
	private void bindMessageList()
	{
		// getOrLoadMessages supplies the list for forId. bindAdapterData then registers
		// messageObserver and fills the adapter, and markAsRead runs last, after the rows are
		// bound.
		this.messageList = this.getImManager().getMessagesProvider().getOrLoadMessages(this, forId);
		bindAdapterData();
		markAsRead();
	}

    /**
     * Must run after initBottomPanel, because the face board's show callback hides
     * bottomPanelController.
     */
    private void initFaceBoard()
	{
		openFaceBtn = (Button) findViewById(R.id.chatting_list_view_openFaceBtn);
        
		faceBoardView = (FaceBoardView) findViewById(R.id.i_faceboard);
	    faceBoardView.setInputEt(this.inputEditText);// 设置编辑框
	    // The inherited setup receives the same input box that setInputEt was given, so face picks
	    // go into the message text.
	    super.setupFaceBoard(this, faceBoardView, inputEditText);
    	// 工具箱切换监听处理
	    faceBoardView.setOnToolBoxListener(new FaceBoardView.ToolBoxListener()
		{
			@Override
			public void onHide()
			{
				chatAdapter.scrollToBottom();// 滚动到底部
				openFaceBtn.setBackgroundResource(R.drawable.chat_face_btn);// 切换按钮背景为"表情"
			}

			@Override
			public void onShow()
			{
				// Showing the face board closes the tool box, so the two panels are never open
				// together.
				bottomPanelController.hide();// 隐藏多媒体工具箱
				chatAdapter.scrollToBottom();// 滚动到底部
				openFaceBtn.setBackgroundResource(R.drawable.chat_keyboard_btn);// 切换按钮背景为"键盘"
			}
		});
		//绑定工具面板按钮
		openFaceBtn.setOnClickListener(faceBoardView.createToolClickListener(1));
	}
    
    /**
	 * 初始化列表用户数据适配器.
	 */
	private void initChatAdapter()
	{
		// Gives the adapter a non-null list before loadFriendInfo swaps in the real one; if the
		// friend is not found, this empty list stays bound.
		if(this.messageList == null)
		{
			this.messageList = new ArrayListObservable();
		}

        //初始化未读消息气球
		this.unreadBalloonBtn = new UnreadBadge(this, R.id.chatting_list_view_unreadBallonBtn)
                            {
                                @Override
                                protected void onBadgeClick()
                                {
                                	//列表滚动到底部
                                	if(chatAdapter != null )
                                	{
                                		chatAdapter.scrollToBottom();
                                	}
                                }
                            };
                            
		// Created before loadFriendInfo runs, since bindAdapterData calls setDataSource and
		// scrollToBottom on it.
		chatAdapter = new FriendChatAdapter(this, listView, chatType, forId);
		listView.setAdapter(chatAdapter);
	}

	/**
	 * 加载本次聊天的好友信息.
	 */
	private void loadFriendInfo()
	{
		RosterElementEntity itemInfo = this.getImManager().getCacheProvider().findRosterElement(friendUid);
		if(itemInfo == null)// 如果联系人列表中不存在此人，则不允许进行聊天
		{
	    	// The dialog's button finishes the screen. No message list or message observer is set
	    	// up on this path.
	    	new AlertDialogs.AlertDialogBuilder(this.getHostActivity())
    		.setTitle(getResString(R.string.general_prompt))
    		.setMessage(AppInfo.formatString(this, R.string.chat_has_been_not_lover_hint, friendUid))
    		.setPositiveButton(getResString(R.string.general_got_it), (final DialogInterface di, final int at)->onExitConfirmed(di, at))
    		.show();
		}
		else
		{
			// The title uses the remark-aware nickname, the same form the remark broadcast
			// supplies later.
			updateTitle(itemInfo.getNickNameWithRemark());
			// 刷新在线状态
			updateLiveStatus(friendUid, itemInfo.isOnline());
			//--------打开消息观察者对象
			messageObserver = createMessageObserver();
		
			bindMessageList();
		}
	}
////////vvv以下代码是实现音视频对话相关代码
    
    private void onVoiceEvent(Observable observable, Object data)
    {
    	onVoiceChatEvent();
    }
    
	private void onSendDone(Observable observable, Object data)
	{
		// Clearing the text also fires the TextWatcher, which swaps back to the plus button and
		// resets titleText.
		inputEditText.setText("");
		if(quoteBar != null)
			quoteBar.hide();
	}
	private void onLeaveConfirmed(DialogInterface di, int at)
	{
		// Calls super.finish directly, so this class's finish and its busy-call dialog are skipped
		// after the user has confirmed.
		voiceChatController.hangUp(true);
		super.finish();
	}
////////^^^以上代码是实现音视频对话相关代码
    
	private void onInputClicked(View v)
	{
		chatAdapter.scrollToBottom();// 滚动到底部
        faceBoardView.hidePanel();// 隐藏表情面板
        bottomPanelController.hide();// 隐藏多媒体工具箱
	}
	
	/**
	 * Only gaining focus acts; losing focus leaves both panels as they are.
	 */
	private void onInputFocusChanged(View v, boolean hasFocus)
	{
		if(hasFocus)
		{
			faceBoardView.hidePanel();
			bottomPanelController.hide();
		}
	}
	
	// 触摸消息列表时隐藏输入法、底部菜单和表情面板
	private boolean onListTouched(View v, MotionEvent t)
	{
        // Down, up and move all collapse the keyboard and panels; other actions fall through
        // untouched.
        switch (t.getAction())
        {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_MOVE:
        {
        	AppInfo.hideKeyboard(FriendChattingActivity.this, inputEditText);
        	bottomPanelController.hide();
        	faceBoardView.hidePanel();
            break;
        }
        }
        // Returning false leaves the touch unconsumed, so the list still scrolls and its rows
        // still get clicks.
        return false;
	}
	
	private void onNickNameClicked(View v)
	{
        // Opens the chat info screen for a result, with the header text as the nickname.
        startChatActivityForResult(this.getHostActivity()
                , friendUid
                , nickNameView.getText().toString());
	}
	
	private void onSendClicked(View v)
	{
		// Leaving select mode here happens before the isSending check below.
		if(chatAdapter.selectMode)// 如果是选中编辑模式，则退出
		{
			setMultiSelectMode(false);
		}
		// sendQuotedMessage and sendPlainMessage set isSending to true. While it stays
		// true, a tap only warns and sends nothing.
		if(isSending)
		{
	        WidgetUtils.showToast(this.getHostActivity(), "消息正在发送中...", WidgetUtils.ToastType.WARN);
		}
		else
		{
			sendMessage();
		}
	}
	
	private void onBackClicked(View v)
	{
		finish();
	}
	
	private void onVoiceRecordRequested(Observable observable, Object data)
	{
		chatAdapter.scrollToBottom();// 滚动到底部
        // The dialog is created once and reused; onPause hides it and onDestroy dismisses it.
        if(sendVoiceDialog == null)
			sendVoiceDialog = new SendVoiceDialog(this, friendUid, AppConfig.NO_TYPE);
        sendVoiceDialog.show();
	}
	
	private void onVoiceRecordClicked(View v)
	{
		if(chatAdapter.selectMode)// 如果是选中编辑模式，则退出
		{
			setMultiSelectMode(false);
		}
		// Recording needs the audio permission, so the voice dialog opens only from inside this
		// callback.
		PermissionHelper.requestRecordAudio(this.getHostActivity(), (Observable observable, Object data)->
    	{
    		onVoiceRecordRequested(observable, data);
    	}, null);
	}
	
	private void onExitConfirmed(DialogInterface di, int at)
	{
		// Used when the friend is missing from the roster, so the user cannot stay in a chat with
		// a non-contact.
		finish();
	}
	
	private void onTimeoutConfirmed(DialogInterface di, int at)
	{
        // Sends a fixed resource text with no quote and no observer, so the input box is left as
        // it was.
        sendQuotedMessage(getResString(R.string.real_time_chat_be_request_from_notification_timeout_hint_message)
                , false
                , null);
	}
	
    /**
     * 发送文本消息.
     *
     * @param content 聊天消息内容.
     * @param accessToQuoteMessage true表示附带当前的引用内容，否则为false.
     * @param notifyObserver 本发送过程的观察者，不为空则发送结果将被回调给调用者.
     */
    public void sendQuotedMessage(String content, boolean accessToQuoteMessage, Observer notifyObserver)
    {
        // The flag is raised before the send starts; onSendClicked refuses new sends while it is
        // true.
        isSending = true;
        // A local copy of forId is used for both building the quote and sending, so both refer to
        // the same chat.
        String forId = this.forId;

        QuoteMeta quote = null;
        // A quote is built only when requested and a quote bar exists; otherwise null goes to
        // sendQuotedText.
        if(accessToQuoteMessage)
        {
            if(quoteBar != null)
                quote = quoteBar.buildQuoteMeta(chatType, forId);
        }
        MessageSender.sendQuotedText(this, forId, content, quote, notifyObserver);
    }

	/**
	 * 发送输入框中的文本（带引用内容）.
	 */
	protected void sendInputText(Observer notifyObserver)
	{
		// For example, input "ok" with titleText "[t]" sends "ok[t]"; an empty or null titleText
		// adds nothing.
		String imContent = inputEditText.getText().toString();
        if(!StringUtils.isEmpty(titleText))
        {
            imContent += titleText;
        }

		// Input-box sends always ask for a quote. One is attached only when quoteBar exists
		// and builds it.
		boolean useQuote = true;

		sendQuotedMessage(imContent, useQuote, notifyObserver);
	}

    public void sendPlainMessage(String content, Observer notifyObserver)
	{
		// Same isSending handling as sendQuotedMessage, but routed through sendShake and never
		// carrying a quote.
		isSending = true;
		MessageSender.sendShake(this, forId, content, notifyObserver);
	}
	
	@Override
	protected void refreshMessageList()
	{
		// Only redraws the rows; the data source and the scroll position are left as they are.
		chatAdapter.notifyDataSetChanged();
	}
	
    /**
     * 把(messageList中的数据)绑定到列表控件里.
     */
	protected void bindAdapterData()
    {
        // Registering before the first draw means later list changes already reach onUpdate.
        messageList.addChangeObserver(messageObserver);

        ArrayList<Message> msgList = messageList.getDataList();
        chatAdapter.setDataSource(msgList);
        chatAdapter.notifyDataSetChanged();
        // The list scrolls to the bottom only when highlightPendingMessage reports that there was
        // nothing to highlight.
        if(!highlightPendingMessage(listView))
            chatAdapter.scrollToBottom();// 滚动到底部
    }

    /**
	 * 重新绑定消息列表.
	 */
    @Override
    protected void onNetworkRestored()
    {
		// The old observer is removed first so that the rebind does not register it on the list a
		// second time.
		if(messageList != null && messageObserver != null)
			messageList.removeChangeObserver(messageObserver);
		
		bindMessageList();
	}
    
    /**
     * 显示礼物赠送界面.
     */
    public void showGiftPanel()
    {
    	// Created and loaded once; later opens reuse the same dialog without calling initData or
    	// refresh again.
    	if(giftDialog == null)
    	{
    		giftDialog = new GiftDialog(false, this, friendUid);
    		giftDialog.initData();
    		giftDialog.refresh();
    	}
    	
        // Anchored to the plus button, at the bottom centre with no offset.
        this.giftDialog.showAtLocation(this.plusBtn
                , Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    
	@Override
	public void finish()
	{
		// While a call is busy, leaving asks first; yes hangs up and closes, no keeps the screen
		// open.
		if(voiceChatController != null && voiceChatController.isBusy())
		{
			new AlertDialogs.AlertDialogBuilder(this)
					.setTitle(R.string.general_prompt)
					.setMessage(getString(R.string.real_time_chat_end_chatting))
					.setPositiveButton(R.string.general_yes, (final DialogInterface di, final int at)->onLeaveConfirmed(di, at))
					.setNegativeButton(getString(R.string.general_no), null).show();
		}
		else
		{
			super.finish();
		}
	}
	
	@Override
	protected BaseChatAdapter getChatAdapter()
	{
		return chatAdapter;
	}
	
	@Override
	protected ListView getMessageListView()
	{
		return this.listView;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1001 and 1002 go only to shareHelper; every other code goes through the chain
        // below.
        if(requestCode != 1001 && requestCode != 1002)
        {
            if(requestCode == 1003)
            {
                // The gift dialog may not exist yet, so the result is forwarded only when it does.
                if(this.giftDialog != null)
                    this.giftDialog.onResultReceived();
            }
            else if(requestCode == 1004)
            {
				FileTransferHelper.handleFileResult(this, requestCode, resultCode, data, AppConfig.NO_TYPE, friendUid, null);
            }
            else if(requestCode == 1006)
            {
        		super.onShortVideoRecorded(data);
			}
			else if(requestCode == 1011)
			{
				super.onContactSelected(this, chatAdapter, data);
			}
			else if(requestCode == 1014)
			{
        		super.onLocationSelected(this , data);
			}
			else if(requestCode == 1012)
			{
			    super.onUserListSelected(FriendChattingActivity.this, this.chatAdapter, data);
			}
			else if(requestCode == 1016 && resultCode == 2002)
			{
				finish();
			}
        }
        else
        {
            shareHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// chatType is set before super.onCreate so it is already in place during the base class's
    	// creation steps.
    	this.chatType = 0;
        super.onCreate(savedInstanceState);
        // The gift observer is stored on the shared IM manager and cleared again in onDestroy.
        getImManager().giftReceivedObserver = this.rosterObserver;
        if(giftDialog != null)
        	giftDialog.initData();
    }
    
    @Override
    protected void onDestroy()
    {
		// Any running call is ended whenever the screen is destroyed, not only when leaving
		// through finish.
		voiceChatController.hangUp(true);
		if(sendVoiceDialog != null)
			sendVoiceDialog.dismiss();
		if(chatAdapter != null)
			chatAdapter.stopVoicePlayback();
		
		// The friendUid argument is not read by detachObservers; it removes the message and
		// presence observers.
		detachObservers(this.friendUid);
		getImManager().giftReceivedObserver = null;
		
		if(giftDialog != null)
			giftDialog.release();
        
        //解注册广播
        LocalBroadcastHelper.unregisterFriendRemarkReceiver(this, remarkUpdateReceiver);
    	
    	super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Clearing the session id and the three connector observers means events that arrive while
        // another screen is in front are not handled here.
        super.onPause();

        //用户当前的前台界面不再是聊天界面时，当前的聊天对象uid就必须清空
        this.getImManager().setSessionId(null);
        this.getImManager().getChatConnector().setFriendRequestObserver(null);
        this.getImManager().getChatConnector().setChatMessageObserver(null);
        this.getImManager().getChatConnector().setCallStateObserver(null);
        
        if(sendVoiceDialog != null)
			sendVoiceDialog.hide();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The icon is hidden when LoginInfoStore.isMsgToneOpen reports true for this friend, and shown
        // otherwise.
        silentIconView.setVisibility(LoginInfoStore.isMsgToneOpen(this
                , this.friendUid)? View.GONE: View.VISIBLE);

        this.getImManager().setSessionId(this.friendUid);
        // The friend's unread count is reset to 0 each time the chat comes to the front.
        this.getImManager().getAlarmsProvider().setUnreadCountAndSave(4, this.friendUid, 0, true);
		this.getImManager().getChatConnector().setFriendRequestObserver(this.chatStateObserver);
		// incomingCallObserver is built in initViews together with the voice-call controller.
		this.getImManager().getChatConnector().setChatMessageObserver(this.incomingCallObserver);
		//好友在线状态改变通知
		RosterElementEntity.addLiveStatusChangeObs(liveStatusObserver);
		//音视频呼叫信息改变通知
		getImManager().getChatConnector().setCallStateObserver(dataChangeObserver);
		// 向服务器请求实时在线状态
		getImManager().getCacheProvider().loadRosterAsync(this);
		
		refreshLiveStatus();// 刷新好友在线状态
    }

    /**
     * 读入本Activity所需要的参数.
     */
    @Override
    protected void readIntentExtras()
    {
        super.readIntentExtras();

        // Positions 0, 1 and 2 are cast to String, Boolean and Long; a null at 1 or 2 throws a
        // NullPointerException when unboxed.
        ArrayList<Object> data = IntentFactory.readFriendCallExtras(getIntent());
        this.friendUid = (String) data.get(0);
        this.fromNotification = (Boolean) data.get(1);
        this.requestTime = (Long) data.get(2);
        // forId mirrors friendUid, and forName stays null until updateTitle sets it.
        this.forId = this.friendUid;
        this.forName = null;
    }


    @Override
	protected void initListeners()
	{
		super.initListeners();

		// The status text, the nickname and the more button share one listener that opens chat
		// info.
		View.OnClickListener listener = (View v)->onNickNameClicked(v);
        liveStatusView.setOnClickListener(listener);
        nickNameView.setOnClickListener(listener);
        seeMoreBtn.setOnClickListener(listener);
		sendBtn.setOnClickListener((v)->onSendClicked(v));
		// normalText is the back button found in initViews; a tap goes through this class's finish
		// and its call check.
		normalText.setOnClickListener((v)->onBackClicked(v));
		voiceRecordBtn.setOnClickListener((v)->onVoiceRecordClicked(v));

		bindInputListeners();

        // The adapter passed here is the one from initChatAdapter.
        super.setupListListeners(FriendChattingActivity.this, listView, chatAdapter);
	}

    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        super.initViews(savedInstanceState);

        // The layout is set before any findViewById below, and each lookup depends on it.
        this.setContentView(R.layout.chatting_list_view);

        inputEditText = (EditText) findViewById(R.id.chatting_list_view_msgEdit);

        voiceRecordBtn = (Button) findViewById(R.id.chatting_list_view_voiceRecordBtn);
        sendBtn = (Button) findViewById(R.id.chatting_list_view_sendBtn);
        plusBtn = (Button) findViewById(R.id.chatting_list_view_plusBtn);

        nickNameView = (TextView) findViewById(R.id.chatting_list_view_nickNameView);
        silentIconView = (ImageView) findViewById(R.id.chatting_list_view_silentIconView);
        liveStatusView = (TextView) findViewById(R.id.chatting_list_view_liveStatusView);
        normalText = (Button) findViewById(R.id.chatting_list_view_backToFriendsBtn);
        seeMoreBtn = (Button) findViewById(R.id.chatting_list_view_seeMoreBtn);
        // chooseButton aliases seeMoreBtn, so the inherited code acts on the same button.
        chooseButton = seeMoreBtn;

        forwardText = (TextView) findViewById(R.id.tv_msg_forward);
        cancelText = (TextView) findViewById(R.id.tv_cancel_forward);
        rootLayout = (LinearLayout) findViewById(R.id.chatting_list_view_rootLL);
        bottomContentLayout = (FrameLayout) findViewById(R.id.chatting_list_view_bottomContentFL);
        listView = (ListView) findViewById(R.id.chatting_list_view_listView);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refresh_layout);

        backgroundImageView = (ImageView) findViewById(R.id.iv_chatting_background);
        refreshChatBackground();

        // The adapter must exist before loadFriendInfo binds messages into it.
        initChatAdapter();//初始化列表适配器

        //////vvv-----------以下是加载对方数据的处理-----------vvv//////////
        loadFriendInfo();
        //////^^^-------------以上是加载对方数据的处理-------^^^//////////
        
        //////vvv-----------以下是实现音视频聊天需要而加的数据或方法------vvv/////////
        voiceChatController = new VoiceChatControllerImpl(this);
        // Built after the controller because it takes both the controller and its inner chat
        // controller.
        incomingCallObserver = new VoiceCallRequestObserver(this, voiceChatController.getChatController(), voiceChatController);
		if(fromNotification)
		{
			// For example, a request made 30000 ms ago exceeds 26000 and shows the timeout dialog,
			// while one made 20000 ms ago is replayed to the call observer.
			long elapsedTime = System.currentTimeMillis() - this.requestTime;//单位是：毫秒
			//如果本请求已经是26秒前发起的，则表明对方已经放弃通话请求了
			if(elapsedTime > 26000L)
			{
		    	new AlertDialogs.AlertDialogBuilder(this.getHostActivity())
	    		.setTitle(getResString(R.string.general_prompt))
	    		.setMessage(getResString(R.string.real_time_chat_be_request_from_notification_timeout_hint))
	    		.setPositiveButton(getResString(R.string.real_time_chat_be_request_from_notification_timeout_hint_btn), (final DialogInterface di, final int at)->onTimeoutConfirmed(di, at))
	    		.setNegativeButton(getResString(R.string.general_cancel), null)
	    		.show();
			}
			else
			{
				// Replays the incoming call for this friend with a null source, as if the
				// connector had delivered it.
				if(incomingCallObserver != null)
					incomingCallObserver.update(null, this.friendUid);
			}
		}

		// shareHelper must exist before initBottomPanel, whose cases 1 and 2 call it, and before
		// any onActivityResult for codes 1001 and 1002.
		this.shareHelper = new ShareSender(this, rootLayout, friendUid, AppConfig.NO_TYPE);
		// 加载底部按钮菜单的逻辑
		initBottomPanel();
        //////^^^-----------以上是实现音视频聊天需要而加的数据或方法------^^^/////////
        
        // 初始化聊天中表情栏界面（表情面板）
        initFaceBoard();
    }
    
    /**
     * Binds rows to the outer messageList and routes row-level actions (call records, resend,
     * re-edit, state updates) back into this screen.
     */
    private class FriendChatAdapter extends BaseChatAdapter
	{
		public FriendChatAdapter(Activity context, ListView listView, int chatType, String chatId)
		{
			super(context, listView, chatType, chatId, false);
		}
		
		@Override
		protected ArrayListObservable getDataSource()
		{
			// Returns the outer field at each call, so the list swapped in by bindMessageList is
			// seen without rebuilding the adapter.
			return messageList;
		}

		@Override
		protected void onVoipRecordClick(VoipRecordMeta voipRecord)
		{
			// Call records of type 0 reopen the voice-call path; every other type opens the
			// friend's profile.
			if(voipRecord.getVoipType() == 0)
		    	registerVoiceChatObserver();
		    else
		    	registerPeerProfileObserver();
		}

		@Override
		protected void onListEndReached()
		{
			// Reaching the end of the list clears the unread badge.
			if(unreadBalloonBtn != null)
				unreadBalloonBtn.reset();
		}

		@Override
		protected void resendMessage(Message message)
		{
            // Outgoing forwarded messages are resent through forwardMessage with no observer; all
            // others go through MessageForwarder2.
            if(message.isForwardOutgoing())
            {
                MessageForwarder.forwardMessage((Activity) context, message, this.chatId, null);
            }
            else
            {
                MessageForwarder2.forward((Activity) context, message, this.chatId);
            }
		}

		@Override
		protected void onRevokedMessageReEdit(RevokedMeta revokedMeta)
		{
			// The revoked text is put back into the input for editing through the inherited
			// restoreRevokedText.
			restoreRevokedText(revokedMeta);
		}

        @Override
        protected void updateMessageState(int msgType, boolean forOut, String data1, String data2)
        {
            // Only outgoing updates act; type 1 goes out through sendTextMessage and type 2
            // through sendCallRequest, and every other case does nothing.
            if(forOut)
            {
                if(msgType == 1) {
                    MessageSender.sendTextMessage((Activity) context, friendUid, data1, data2, null);
                }
				else if(msgType == 2)
                {
					MessageSender.sendCallRequest((Activity) context, friendUid, data1, data2, null);
                }
            }
        }
	}

    @Override
    protected void registerReceivers()
    {
        super.registerReceivers();
        
        // 注册本地广播
        LocalBroadcastHelper.registerFriendRemarkReceiver(this, remarkUpdateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
            	String friendUid = intent.getStringExtra("friend_uid");// 发出广播事件的好友uid
            	String friendNicknameWithRemark = intent.getStringExtra("friend_nickname_with_remark");// 发出广播事件的好友的备注名
            	Log.i(LOG_TAG, "【好友备注更新】收到 (friendUid="+friendUid+"，friendNicknameWithRemark="+friendNicknameWithRemark+") 已修改完成的广播通知！");
            	// Broadcasts for other friends or without a uid are logged but leave the title
            	// unchanged.
            	if(friendUid != null && friendUid.equals(FriendChattingActivity.this.friendUid))
                {
            		updateTitle(friendNicknameWithRemark);
            		Log.i(LOG_TAG, "【好友备注更新】当前聊天界面标题更新成功！");
                }
            }
        });
    }
}
