/*
 * Runs the chat screen for one group, identified by forId, or for the world chat when isWorldChat
 * is true. It shows the group's messages and sends text with @ mentions, voice, pictures, files,
 * short video, location and picks of other friends or groups. initViews finds the views, creates
 * the adapter, attach menu and face board, then loads the message list and subscribes to the
 * group's prohibit state; setListeners then attaches the input handlers. The inner
 * GroupMessageAdapter reads the activity's messageList field on each call. updateObserver, handed
 * to that list in refreshMessages, refreshes the adapter and the @ badge. Pickers started here
 * report back through onActivityResult, keyed by request code.
 */
package com.renvovan.rbchat.logic.chat_group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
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

import androidx.core.app.ActivityCompat;

import chatroom.ChatAttachMenu;
import chatroom.ChatSessionManager;

import app.chat.AtMessageButton;
import app.chat.ChatMenuBase;
import app.chat.QuoteBar;
import app.chat.UnreadBadge;
import app.filetransfer.FileTransferHelper;
import tasks.GroupInfoTask;
import app.image.IntentFactory;
import app.image.LocalBroadcastHelper;
import app.image.LoginInfoStore;
import app.messaging.MessageForwarder;
import app.messaging.MessageProcessor;
import app.messaging.MessageSender;
import app.permission.PermissionHelper;

import com.blankj.utilcode.util.StringUtils;
import com.eva.android.ArrayListObservable;
import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.AppConstants;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.GroupCache;
import com.renvovan.rbchat.logic.chat_root.AbstractChattingActivity;
import com.renvovan.rbchat.logic.chat_root.BaseChatAdapter;
import com.renvovan.rbchat.logic.chat_root.at.ChatEditText;
import com.renvovan.rbchat.logic.chat_root.face.FaceBoardView;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetSourceFilterFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import image.ShareSender;

import appinfo.AppInfo;
import app.observer.UpdateObserver;

public class GroupChattingActivity
        extends AbstractChattingActivity {
    /**
     * Used only as the log tag of the group-rename receiver.
     */
    private static final String TAG2 = GroupChattingActivity.class.getSimpleName();

    private TextView titleView;
    private ImageView silentIconView;
    private Button sendVoiceButton;
    private Button sendButton;
    private Button plusButton;
    private Button titleRightButton;
    private TextView prohibitTextView;
    private ListView listView;
    private GroupMessageAdapter adapter;
    private Button openFaceButton;
    private FaceBoardView faceBoardView;

    /**
     * Starts true and is re-read in onResume from isShowSenderName for this group. The adapter's
     * showSenderName returns it, so it decides whether sender names are drawn.
     */
    private boolean silentMode = true;

    private ViewGroup userHintLayout = null;
    private ViewGroup silenceLayout = null;
    private CheckBox silenceCheckBox = null;
    private ViewGroup groupInfoLayout = null;
    /**
     * Badge for unread messages; a click refreshes the list and reaching the list end resets it.
     */
    private UnreadBadge unreadBalloon = null;
    /**
     * Lists the received messages that mention the local user; refreshAtButton fills it.
     */
    private AtMessageButton atButton = null;
    private LinearLayout rootLayout = null;
    private SendVoiceDialog sendVoiceDialog = null;
    private FrameLayout bottomLayout = null;
    private ChatMenuBase attachMenu = null;
    /**
     * Stays null until initViews creates it, right before loadChatData, so refreshMessages hands a
     * non-null observer to the list.
     */
    private UpdateObserver updateObserver = null;
    /**
     * Built when the activity object is constructed, so it already exists when onResume gives it
     * to the chat connector. Its callback only notifies the adapter, which initViews has created
     * by then.
     */
    private UpdateObserver chatObserver = createListObserver();
    private BroadcastReceiver groupNameReceiver = null;

    /**
     * Click handler of sendVoiceButton. It first leaves multi-select mode. Unless the group
     * session is prohibited, it then asks for the record-audio permission with showSendVoiceDialog
     * as the callback; a prohibited session gets the toast hint instead.
     */
    private void onCancelSelectClicked(View view) {
        if (adapter.selectMode) {
            setMultiSelectMode(false);
        }
        if (!ChatSessionManager.getInstance().get(forId).isProhibited()) {
            GroupChattingActivity activity = this;
            PermissionHelper.requestRecordAudio(this, (observable, object) -> activity.showSendVoiceDialog(observable, object), null);
        } else {
            showSendProhibitedHint();
        }
    }

    /**
     * Each firing notifies the adapter and recounts the @ badge, and a null payload stops there.
     * When the payload's a() is an outgoing Message the list is refreshed. Otherwise, while the
     * list is scrolled away from the bottom it is left where it is, and at the bottom it is
     * refreshed.
     */
    private UpdateObserver createMessageObserver() {
        return new UpdateObserver() {
            @Override
            public void onSendComplete(Observable observable, Object obj) {
                GroupChattingActivity.this.adapter.notifyDataSetChanged();
                refreshAtButton();
                if (obj != null) {
                    ArrayListObservable.a_2 info = (ArrayListObservable.a_2) obj;
                    if (info.a() != null && ((Message) info.a()).isOutgoing()) {
                        if (GroupChattingActivity.this.adapter != null) {
                            GroupChattingActivity.this.adapter.refreshList();
                        }
                    } else if (!GroupChattingActivity.this.adapter.isAtBottom()) {
                        if (ArrayListObservable.UpdateTypeToObserver.clear == info.b()) {
                            return;
                        }
                        info.a();
                    } else if (GroupChattingActivity.this.adapter != null) {
                        GroupChattingActivity.this.adapter.refreshList();
                    }
                }
            }
        };
    }

    /**
     * Only notifies the adapter. onResume sets it as the chat connector's call-state observer and
     * onPause removes it.
     */
    private UpdateObserver createListObserver() {
        return new UpdateObserver() {
            @Override
            protected void onSendComplete(Observable observable, Object obj) {
                GroupChattingActivity.this.adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Calls messageList.l with updateObserver, the same pair refreshMessages passes to
     * messageList.e. It has to run while messageList is still the old list, which is why
     * onNetworkRestored calls it before loadChatData. The parameter is not read.
     */
    private void unregisterObservers(String str) {
        if (messageList != null && updateObserver != null) {
            messageList.l(updateObserver);
        }
    }

    private void showSendProhibitedHint() {
        WidgetUtils.showToast(
                getActivityContext(),
                getResString(R.string.bbs_send_message_prohibit_hint),
                WidgetUtils.ToastType.INFO
        );
    }

    /**
     * Uses plusButton, inputEditText, attachMenu, faceBoardView and listView, so it relies on
     * initViews having built them all.
     */
    private void setupInputListeners() {
        plusButton.setOnClickListener(new View.OnClickListener() {
            private void runAfterDelay() {
                resetAttachAndRefresh();
            }

            private void resetAttachAndRefresh() {
                GroupChattingActivity.this.attachMenu.toggle();
                GroupChattingActivity.this.adapter.refreshList();
            }

            @Override
            public void onClick(View view) {
                AppInfo.hideSoftInput(
                        GroupChattingActivity.this.getActivityContext(),
                        GroupChattingActivity.this.inputEditText
                );
                GroupChattingActivity.this.faceBoardView.hidePanel();
                // Opening the menu is posted 50 ms after the soft input was asked to hide and the
                // face panel was closed; an open menu is toggled shut at once. Both paths refresh
                // the list afterwards.
                if (!GroupChattingActivity.this.attachMenu.isShowing()) {
                    GroupChattingActivity.this.bottomLayout.postDelayed(this::runAfterDelay, 50L);
                } else {
                    resetAttachAndRefresh();
                }
            }
        });
        GroupChattingActivity activity = this;
        inputEditText.setOnClickListener(view -> activity.onEditClick(view));
        inputEditText.setOnFocusChangeListener((view, flag) -> activity.onEditFocusChange(view, flag));
        inputEditText.addTextChangedListener(new TextWatcher() {
            // Empty input shows the plus button, hides the send button (visibility 0 is VISIBLE, 8
            // is GONE) and drops titleText, so leftover titleText is not appended by
            // sendTextMessage once the box has been emptied. Any text does the reverse. All three
            // watcher callbacks run it.
            private void updateSendButtons() {
                String text = GroupChattingActivity.this.inputEditText.getText().toString();
                if (text == null || text.length() <= 0) {
                    GroupChattingActivity.this.sendButton.setVisibility(8);
                    GroupChattingActivity.this.plusButton.setVisibility(0);
                    GroupChattingActivity.this.titleText = null;
                } else {
                    GroupChattingActivity.this.sendButton.setVisibility(0);
                    GroupChattingActivity.this.plusButton.setVisibility(8);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSendButtons();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                updateSendButtons();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                updateSendButtons();
                // Fires only when exactly one character was inserted and that character is '@'.
                // count == 1 means the inserted character sits at start, so charAt(start) cannot
                // go out of range. The chosen members come back in onActivityResult under request
                // code 7788.
                if (i3 == 1 && charSequence.charAt(i) == "@".charAt(0)) {
                    GroupChattingActivity activity = GroupChattingActivity.this;
                    Intent intent = IntentFactory.newGroupMemberIntent(activity, 5, activity.forId, false, null);
                    ActivityCompat.startActivityForResult(
                            GroupChattingActivity.this,
                            intent,
                            7788,
                            null
                    );
                }
            }
        });
        // Touches on the message list are handled by onEditTouch.
        listView.setOnTouchListener((view, event) -> activity.onEditTouch(view, event));
    }

    /**
     * The menu is built inside bottomLayout, so initViews must assign bottomLayout first. Each
     * handled item starts its action and hides the menu; item numbers without a case, such as 5,
     * do nothing.
     */
    private void initAttachMenu() {
        attachMenu = new ChatAttachMenu(this, bottomLayout) {
            // Callback given to requestShortVideo. It opens the recorder under request code 1006,
            // which onActivityResult passes to onShortVideoRecorded.
            private void startShortVideoRecord(Observable observable, Object obj) {
                ActivityCompat.startActivityForResult(
                        GroupChattingActivity.this.getActivityContext(),
                        IntentFactory.newShortVideoRecordIntent(GroupChattingActivity.this.getActivityContext()),
                        1006,
                        null
                );
            }

            @Override
            protected void onItemSelected(int i) {
                switch (i) {
                    case 1:
                        GroupChattingActivity.this.shareHelper.pickImage();
                        hide();
                        break;
                    case 2:
                        GroupChattingActivity.this.shareHelper.takePhoto();
                        hide();
                        break;
                    case 3:
                        FileTransferHelper.chooseFile(GroupChattingActivity.this);
                        hide();
                        break;
                    case 4:
                        PermissionHelper.requestShortVideo(
                                GroupChattingActivity.this,
                                (observable, obj) -> startShortVideoRecord(observable, obj),
                                null
                        );
                        hide();
                        break;
                    case 6:
                        // The location result comes back under request code 1014 and goes to
                        // onLocationSelected.
                        Intent intentM = IntentFactory.newGetLocationIntent(GroupChattingActivity.this.getActivityContext());
                        ActivityCompat.startActivityForResult(
                                GroupChattingActivity.this,
                                intentM,
                                1014,
                                null
                        );
                        hide();
                        break;
                    case 7:
                        // Items 7 and 8 open the same target chooser under request code 1011, so
                        // both results go to onContactSelected. Item 7 passes the
                        // createOtherFriendFilter filter in the fourth argument, and item 8 passes
                        // the createOtherGroupFilter filter in the fifth.
                        Intent intentN = IntentFactory.newTargetChooseWithExtraIntent(
                                GroupChattingActivity.this.getActivityContext(),
                                2,
                                null,
                                TargetSourceFilterFactory.createOtherFriendFilter(
                                        GroupChattingActivity.this.chatType,
                                        GroupChattingActivity.this.forId
                                ),
                                null,
                                null
                        );
                        ActivityCompat.startActivityForResult(
                                GroupChattingActivity.this,
                                intentN,
                                1011,
                                null
                        );
                        hide();
                        break;
                    case 8:
                        Intent intentN2 = IntentFactory.newTargetChooseWithExtraIntent(
                                GroupChattingActivity.this.getActivityContext(),
                                4,
                                null,
                                null,
                                TargetSourceFilterFactory.createOtherGroupFilter(
                                        GroupChattingActivity.this.chatType,
                                        GroupChattingActivity.this.forId
                                ),
                                null
                        );
                        ActivityCompat.startActivityForResult(
                                GroupChattingActivity.this,
                                intentN2,
                                1011,
                                null
                        );
                        hide();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Binds the board to inputEditText, so initViews must have found the edit text first. Showing
     * the board hides the attach menu so the two panels do not stack. The button swaps between the
     * face and keyboard drawables as the board hides and shows.
     */
    private void initFaceBoard() {
        openFaceButton = (Button) findViewById(R.id.multi_chatting_list_view_openFaceBtn);
        faceBoardView = (FaceBoardView) findViewById(R.id.i_faceboard);
        faceBoardView.setInputEt(inputEditText);
        super.setupFaceBoard(this, faceBoardView, inputEditText);
        faceBoardView.setOnToolBoxListener(new FaceBoardView.ToolBoxListener() {
            @Override
            public void onHide() {
                GroupChattingActivity.this.adapter.refreshList();
                GroupChattingActivity.this.openFaceButton.setBackgroundResource(R.drawable.bbs_chatting_face_btn);
            }

            @Override
            public void onShow() {
                GroupChattingActivity.this.attachMenu.hide();
                GroupChattingActivity.this.adapter.refreshList();
                GroupChattingActivity.this.openFaceButton.setBackgroundResource(R.drawable.bbs_chatting_keyboard_btn);
            }
        });
        openFaceButton.setOnClickListener(faceBoardView.createToolClickListener(1));
    }

    /**
     * messageList is created empty only when it is absent. This gives the adapter built here a
     * data source before loadChatData replaces it with the provider's list.
     */
    private void initAdapters() {
        if (messageList == null) {
            messageList = new ArrayListObservable();
        }
        unreadBalloon = new UnreadBadge(this, R.id.multi_chatting_list_view_unreadBallonBtn) {
            @Override
            protected void onBadgeClick() {
                if (GroupChattingActivity.this.adapter != null) {
                    GroupChattingActivity.this.adapter.refreshList();
                }
            }
        };
        atButton = new AtMessageButton((TextView) findViewById(R.id.multi_chatting_list_view_atBtn)) {
            @Override
            public void onAtMessagesClicked(List list) {
                // Jumps to the current @ message by its protocol fingerprint, then uses the same
                // fingerprint to clear that message's @ mark in the group message provider.
                Message message = getCurrentAtMessage();
                GroupChattingActivity activity = GroupChattingActivity.this;
                activity.highlightMessageById(activity.listView, message.getFingerPrintOfProtocal());
                GroupChattingActivity.this.getImManager().getGroupsMessagesProvider()
                        .clearAtMark(
                                GroupChattingActivity.this.getActivityContext(),
                                GroupChattingActivity.this.forId,
                                message.getFingerPrintOfProtocal()
                        );
            }
        };
        adapter = new GroupMessageAdapter(this, listView, chatType, forId);
        listView.setAdapter(adapter);
    }

    /**
     * Registers onProhibitChanged on this group's session; onDestroy sets the observer back to
     * null.
     */
    private void subscribeProhibitState() {
        GroupChattingActivity activity = this;
        ChatSessionManager.getInstance().get(forId).setProhibitObserver((observable, obj) -> activity.onProhibitChanged(observable, obj));
    }

    /**
     * Replaces messageList with the provider's list for forId, loading it if needed, then binds it
     * to the adapter and marks the chat as read.
     */
    private void loadChatData() {
        messageList = getImManager().getGroupsMessagesProvider().getOrLoadMessages(this, forId);
        refreshMessages();
        markAsRead();
    }

    private void onEditClick(View view) {
        adapter.refreshList();
        faceBoardView.hidePanel();
        attachMenu.hide();
    }

    /**
     * Only gaining focus closes the panels; losing focus changes nothing.
     */
    private void onEditFocusChange(View view, boolean flag) {
        if (flag) {
            faceBoardView.hidePanel();
            attachMenu.hide();
        }
    }

    /**
     * Down, up and move (actions 0, 1 and 2) close the soft input, the attach menu and the face
     * board. It returns false so the list still receives the event and can scroll.
     */
    private boolean onEditTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == 0 || action == 1 || action == 2) {
            AppInfo.hideSoftInput(this, inputEditText);
            attachMenu.hide();
            faceBoardView.hidePanel();
        }
        return false;
    }

    /**
     * The dialog is created once per activity and reused; onPause hides it and onDestroy dismisses
     * it.
     */
    private void showSendVoiceDialog(Observable observable, Object obj) {
        adapter.refreshList();
        if (sendVoiceDialog == null) {
            sendVoiceDialog = new SendVoiceDialog(this, forId, AppConstants.CHAT_TYPE_GROUP);
        }
        sendVoiceDialog.show();
    }

    /**
     * isSending is set in sendMessage, and while it is set a second send is refused with a
     * warning. The sender clears it when the send completes or fails; SendCompleteObserver clears
     * the input once a send completes.
     */
    private void onSendClick(View view) {
        if (adapter.selectMode) {
            setMultiSelectMode(false);
        }
        if (isSending) {
            WidgetUtils.showToast(
                    getActivityContext(),
                    "消息正在发送中...",
                    WidgetUtils.ToastType.WARN
            );
            return;
        }
        // A prohibited session only gets the hint; otherwise the text is sent with a fresh
        // SendCompleteObserver.
        if (!ChatSessionManager.getInstance().get(forId).isProhibited()) {
            sendTextMessage(new SendCompleteObserver(this));
        } else {
            showSendProhibitedHint();
        }
    }

    private void onProhibitClick(View view) {
        showSendProhibitedHint();
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Checked turns the message tone off under the id "-1" rather than forId, moves the switch
     * right with the on drawable and shows a toast; unchecked reverses each step. setListeners
     * syncs the starting state before attaching this listener, so that sync shows no toast.
     */
    private void onSilenceCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            LoginInfoStore.setMsgToneOpen(getActivityContext(), false, "-1");
            silenceCheckBox.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_on);
            silenceCheckBox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            WidgetUtils.showToast(
                    getActivityContext(),
                    "世界频道静音模式已开启！",
                    WidgetUtils.ToastType.OK
            );
        } else {
            LoginInfoStore.setMsgToneOpen(getActivityContext(), true, "-1");
            silenceCheckBox.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_off);
            silenceCheckBox.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            WidgetUtils.showToast(
                    getActivityContext(),
                    "世界频道静音模式已关闭！",
                    WidgetUtils.ToastType.OK
            );
        }
    }

    private void onGroupInfoClick(View view) {
        GroupInfoTask.openGroupInfo(this, forId, null);
    }

    /**
     * Expects an int pair {state, value}; anything else is ignored. State 0 shows the banner with
     * the fixed text 30. State 1 hides it and shows a toast. State 2 shows it with the value, e.g.
     * {2, 12} shows "12". Other states change nothing.
     */
    private void onProhibitChanged(Observable observable, Object obj) {
        int[] iArr = (int[]) obj;
        if (iArr == null || iArr.length != 2) {
            return;
        }
        int i = iArr[0];
        if (i == 0) {
            prohibitTextView.setVisibility(View.VISIBLE);
            prohibitTextView.setText(String.valueOf(30));
        } else if (i == 1) {
            prohibitTextView.setVisibility(View.GONE);
            WidgetUtils.showToast(
                    this,
                    "发言限制已经解除，请勿继续刷屏哦！",
                    WidgetUtils.ToastType.OK
            );
        } else if (i == 2) {
            if (prohibitTextView.getVisibility() != View.VISIBLE) {
                prohibitTextView.setVisibility(View.VISIBLE);
            }
            prohibitTextView.setText(String.valueOf(iArr[1]));
        }
    }

    /**
     * Also updates forName, so later reads of forName see the renamed group.
     */
    private void setTitleText(String str) {
        forName = str;
        titleView.setText(str);
    }

    @Override
    protected boolean shouldShowMessage(Message message) {
        if (isAdmin) {
            return true;
        }
        if (message == null || message.isControl()) {
            return false;
        }
        if (GroupCache.isGroupOwner(forId) && ((message.isOutgoing() && message.getSendStatus() == 1) || !message.isOutgoing())) {
            return true;
        }
        if (message.isOutgoing() && message.getSendStatus() == 1) {
            return AbstractChattingActivity.isWithinRevokeTime(message);
        }
        return false;
    }

    @Override
    protected void refreshMessageList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onNetworkRestored() {
        // Unbinds from the old list before loadChatData swaps in a reloaded one and binds again.
        unregisterObservers(forId);
        loadChatData();
    }

    /**
     * Hands updateObserver to the list through e, points the adapter at the list's h() contents,
     * then notifies and recounts the @ badge from the same list. If highlightPendingMessage
     * returns false, refreshList runs instead.
     */
    protected void refreshMessages() {
        messageList.e(updateObserver);
        adapter.setDataSource(messageList.h());
        adapter.notifyDataSetChanged();
        refreshAtButton();
        if (!highlightPendingMessage(listView)) {
            adapter.refreshList();
        }
    }

    /**
     * The @ badge lists the received messages whose @ marks still name the current user.
     */
    private void refreshAtButton() {
        RosterElementEntity me = getLocalUser();
        List<Message> atMe = new ArrayList<>();
        // A message counts when the local user is known, it was received, and getAtIds contains
        // the uid in double quotes; uid 42 is looked up as "\"42\"". With no local user, the badge
        // gets an empty list.
        for (Message m : messageList.getDataList()) {
            if (me != null && !m.isOutgoing() && m.getAtIds() != null && m.getAtIds().contains("\"" + me.getUser_uid() + "\""))
                atMe.add(m);
        }
        atButton.setAtMessages(atMe);
    }

    @Override
    protected BaseChatAdapter getChatAdapter() {
        return adapter;
    }

    @Override
    protected ListView getMessageListView() {
        return listView;
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        // super runs first, then each request code goes to exactly one handler. 1001 and 1002 go
        // to shareHelper, 1004 to FileTransferHelper, 1006 to the short-video handler, 1011 to the
        // chooser opened by menu items 7 and 8, 1012 to the user-list handler and 1014 to the
        // location handler.
        super.onActivityResult(i, i2, intent);
        if (i == 1001 || i == 1002) {
            shareHelper.handleActivityResult(i, i2, intent);
            return;
        }
        if (i == 1004) {
            FileTransferHelper.onFileChosen(this, i, i2, intent, AppConstants.CHAT_TYPE_GROUP, forId, null);
            return;
        }
        if (i == 1007) {
            // For 1007 the screen closes only on result codes 2001 or 2002; any other result is
            // ignored.
            if (i2 == 2001 || i2 == 2002) {
                finish();
                return;
            }
            return;
        }
        if (i == 1006) {
            super.onShortVideoRecorded(intent);
            return;
        }
        if (i == 1011) {
            super.onContactSelected(this, adapter, intent);
            return;
        }
        if (i == 1012) {
            super.onUserListSelected(this, adapter, intent);
            return;
        }
        if (i == 1014) {
            super.onLocationSelected(this, intent);
            return;
        }
        // Mentions come back as a JSON array of GroupMemberEntity, and each member is inserted
        // with its list index as the last argument; two members are inserted in order with 0 and
        // 1. A missing intent or extra inserts nothing.
        if (i == 7788 && intent != null) {
            String json = intent.getStringExtra("selectedAtMembersJson");
            if (json != null) {
                ArrayList<GroupMemberEntity> list = new Gson().fromJson(
                        json,
                        new TypeToken<ArrayList<GroupMemberEntity>>() {
                        }.getType()
                );
                for (int i3 = 0; i3 < list.size(); i3++) {
                    ((ChatEditText) inputEditText).insertMention(
                            "@",
                            list.get(i3).getNickname(),
                            list.get(i3).getUser_uid(),
                            i3
                    );
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is in place before any creation work the
        // base class does. The adapter and the attach menu's target filters read chatType later.
        chatType = 2;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Releases in this order: voice dialog, voice playback, list observer, the session's
        // prohibit observer, the rename receiver. super.onDestroy runs last.
        if (sendVoiceDialog != null) {
            sendVoiceDialog.dismiss();
        }
        if (adapter != null) {
            adapter.stopVoicePlayback();
        }
        unregisterObservers(forId);
        ChatSessionManager.getInstance().get(forId).setProhibitObserver(null);
        LocalBroadcastHelper.unregisterGroupNameReceiver(this, groupNameReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Undoes the current-chatting id set in onResume. The list observer is cleared as well.
        super.onPause();
        getImManager().setSessionId(null);
        getImManager().getChatConnector().setCallStateObserver(null);
        if (sendVoiceDialog != null) {
            sendVoiceDialog.hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // silentMode feeds the adapter's showSenderName, so the adapter is notified only when the
        // stored value changed.
        boolean flag = LoginInfoStore.isShowSenderName(this, forId);
        if (silentMode != flag) {
            silentMode = flag;
            adapter.notifyDataSetChanged();
        }
        // The silent icon shows when the message tone is off for this group.
        silentIconView.setVisibility(
                !LoginInfoStore.isMsgToneOpen(this, forId)
                        ? View.VISIBLE
                        : View.GONE
        );
        // Marks this group as the current session; onPause sets it back to null.
        getImManager().setSessionId(forId);
        getImManager().getChatConnector().setCallStateObserver(chatObserver);
        // World chat clears the guest buffer's unread count. Other groups zero the saved unread
        // count for forId and refresh the title from the cached group when one is found.
        if (isWorldChat()) {
            getImManager().getAlarmsProvider().getGuestBuffer().clearUnread();
        } else {
            getImManager().getAlarmsProvider().setUnreadCountAndSave(9, forId, 0, true);
            GroupEntity groupEntityD = getImManager().getGroupsProvider().findGroup(forId);
            if (groupEntityD != null) {
                setTitleText(groupEntityD.getG_name());
            }
        }
    }

    @Override
    protected void readIntentArgs() {
        super.readIntentArgs();
        // Index 0 of the extras is the group id and index 1 its name, so the list must hold at
        // least two entries.
        ArrayList<String> argList = IntentFactory.readGroupChatExtras(getIntent());
        forId = argList.get(0);
        forName = argList.get(1);
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        GroupChattingActivity activity = this;
        sendVoiceButton.setOnClickListener(view -> activity.onCancelSelectClicked(view));
        sendButton.setOnClickListener(view -> activity.onSendClick(view));
        prohibitTextView.setOnClickListener(view -> activity.onProhibitClick(view));
        normalText.setOnClickListener(view -> activity.onBackClick(view));
        // World chat syncs the switch from the tone setting under "-1" before the change listener
        // is attached; other groups get the group-info button instead.
        if (isWorldChat()) {
            silenceCheckBox.setChecked(!LoginInfoStore.isMsgToneOpen(this, "-1"));
            if (silenceCheckBox.isChecked()) {
                silenceCheckBox.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_on);
                silenceCheckBox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
            silenceCheckBox.setOnCheckedChangeListener((compoundButton, flag) -> activity.onSilenceCheckedChanged(compoundButton, flag));
        } else {
            titleRightButton.setOnClickListener(view -> activity.onGroupInfoClick(view));
        }
        // These run last because they use the adapter, list and panels that initViews created.
        setupInputListeners();
        super.setupListListeners(this, listView, adapter);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Order matters. initAdapters needs listView, ShareSender and initAttachMenu need
        // rootLayout and bottomLayout, initFaceBoard needs inputEditText and the attach menu, and
        // updateObserver must exist before loadChatData binds it.
        super.initViews(savedInstanceState);
        setContentView(R.layout.groupchat_chatting_list_view);
        titleView = (TextView) findViewById(R.id.multi_chatting_list_view_titileView);
        silentIconView = (ImageView) findViewById(R.id.multi_chatting_list_view_silentIconView);
        inputEditText = (EditText) findViewById(R.id.multi_chatting_list_view_msgEdit);
        sendVoiceButton = (Button) findViewById(R.id.multi_chatting_list_view_sendVoiceBtn);
        sendButton = (Button) findViewById(R.id.multi_chatting_list_view_sendBtn);
        plusButton = (Button) findViewById(R.id.multi_chatting_list_view_plusBtn);
        prohibitTextView = (TextView) findViewById(R.id.multi_chatting_list_view_prohibitText);
        userHintLayout = (ViewGroup) findViewById(R.id.multi_chatting_list_view_userHintForBBS);
        silenceLayout = (ViewGroup) findViewById(R.id.multi_chatting_list_view_silenceLayout);
        silenceCheckBox = (CheckBox) findViewById(R.id.multi_chatting_list_view_silenceBtn);
        groupInfoLayout = (ViewGroup) findViewById(R.id.widget_title_viewGroupInfoLayout);
        normalText = (Button) findViewById(R.id.multi_chatting_list_view_backBtn);
        titleRightButton = (Button) findViewById(R.id.widget_title_right_viewGroupInfoBtn);
        // The base class's chooseButton is the same view as the group-info button.
        chooseButton = titleRightButton;
        forwardText = (TextView) findViewById(R.id.tv_msg_forward);
        cancelText = (TextView) findViewById(R.id.tv_cancel_forward);
        // World chat shows the silence switch and user hint and hides group info; other groups do
        // the reverse and show forName as the title.
        if (isWorldChat()) {
            silenceLayout.setVisibility(View.VISIBLE);
            groupInfoLayout.setVisibility(View.GONE);
            userHintLayout.setVisibility(View.VISIBLE);
        } else {
            silenceLayout.setVisibility(View.GONE);
            groupInfoLayout.setVisibility(View.VISIBLE);
            userHintLayout.setVisibility(View.GONE);
            setTitleText(forName);
        }
        listView = (ListView) findViewById(R.id.multi_chatting_list_view_listView);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refresh_layout);
        backgroundImageView = (ImageView) findViewById(R.id.iv_chatting_background);
        refreshChatBackground();
        initAdapters();
        rootLayout = (LinearLayout) findViewById(R.id.multi_chatting_list_view_rootLL);
        bottomLayout = (FrameLayout) findViewById(R.id.multi_chatting_list_view_bottomContentFL);
        // Built with the group id and group chat type; attach menu items 1 and 2 use it to pick an
        // image or take a photo.
        shareHelper = new ShareSender(this, rootLayout, forId, AppConstants.CHAT_TYPE_GROUP);
        initAttachMenu();
        initFaceBoard();
        updateObserver = createMessageObserver();
        loadChatData();
        subscribeProhibitState();
    }

    /**
     * isSending is raised before the send starts. Quote metadata is attached only when
     * quoteBar is present.
     */
    public void sendMessage(String text, UpdateObserver updateObserver) {
        isSending = true;
        // getUserIds supplies the ids of the members mentioned in the editor alongside the text,
        // and the observer is passed through to the sender.
        MessageSender.sendQuotedText(
                this,
                forId,
                text,
                ((ChatEditText) inputEditText).getUserIds(),
                quoteBar != null ? quoteBar.buildQuoteMeta(chatType, forId) : null,
                updateObserver
        );
    }

    protected void sendTextMessage(UpdateObserver updateObserver) {
        // titleText is appended after the editor's send text depending on StringUtils.isEmpty(titleText).
        String sendText = ((ChatEditText) inputEditText).getSendText();
        sendMessage(
                !StringUtils.isEmpty(titleText) ? (sendText + titleText) : sendText,
                updateObserver
        );
    }

    @Override
    protected void registerReceivers() {
        super.registerReceivers();
        // Only a broadcast whose gid equals forId renames the title; others are just logged.
        // onDestroy unregisters it through LocalBroadcastHelper.
        groupNameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String stringExtra = intent.getStringExtra("gid");
                String stringExtra2 = intent.getStringExtra("newGroupName");
                Log.i(
                        GroupChattingActivity.TAG2,
                        "【群名称被修改】收到 (gid=" + stringExtra + "，newGroupName=" + stringExtra2 + ") 已被修改的广播通知！"
                );
                if (stringExtra != null && stringExtra.equals(GroupChattingActivity.this.forId)) {
                    GroupChattingActivity.this.setTitleText(stringExtra2);
                    Log.i(
                            GroupChattingActivity.TAG2,
                            "【好友备注更新】当前聊天界面标题更新成功！"
                    );
                }
            }
        };
        LocalBroadcastHelper.registerGroupNameReceiver(this, groupNameReceiver);
    }

    /**
     * Reads the activity's messageList field on every call, so a list replaced by loadChatData is
     * picked up without building a new adapter. Sender names follow silentMode.
     */
    private class GroupMessageAdapter
            extends BaseChatAdapter {
        public GroupMessageAdapter(Activity activity, ListView listView, int chatType, String forId) {
            super(activity, listView, chatType, forId, false);
        }

        /**
         * Valid positions run from 0 to size - 1, e.g. 0 to 4 for five messages. An out-of-range
         * position gives view type -1 and a null view.
         */
        private boolean isValidPosition(int position) {
            return getDataSource() != null
                    && position >= 0
                    && position <= getDataSource().h().size() - 1;
        }

        @Override
        protected ArrayListObservable getDataSource() {
            return GroupChattingActivity.this.messageList;
        }

        @Override
        protected boolean showSenderName() {
            return GroupChattingActivity.this.silentMode;
        }

        @Override
        public int getItemViewType(int position) {
            return isValidPosition(position)
                    ? super.getItemViewType(position)
                    : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return isValidPosition(position)
                    ? super.getView(position, convertView, parent)
                    : null;
        }

        @Override
        protected void onListEndReached() {
            if (GroupChattingActivity.this.unreadBalloon != null) {
                GroupChattingActivity.this.unreadBalloon.reset();
            }
        }

        @Override
        protected void resendMessage(Message message) {
            if (message.isForwardOutgoing()) {
                MessageProcessor.processMessage(
                        (Activity) activity,
                        message,
                        GroupChattingActivity.this.forId,
                        null
                );
            } else {
                MessageForwarder.resend((Activity) activity, message, GroupChattingActivity.this.forId);
            }
        }

        @Override
        protected void onRevokedMessageReEdit(RevokedMeta revokedMeta) {
            GroupChattingActivity.this.restoreRevokedText(revokedMeta);
        }

        @Override
        protected void updateMessageState(int msgType, boolean success, String str, String str2) {
            if (success) {
                if (msgType == 1) {
                    MessageSender.sendText((Activity) activity, GroupChattingActivity.this.forId, str, str2, null);
                } else if (msgType == 2) {
                    MessageSender.sendVoice((Activity) activity, GroupChattingActivity.this.forId, str, str2, null);
                }
            }
        }
    }
}
