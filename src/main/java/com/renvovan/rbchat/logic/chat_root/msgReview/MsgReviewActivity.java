/*
 * Shows a conversation's messages in a review screen built on the hooks of
 * AbstractChattingActivity. setupViews inflates the layout, looks up the views, builds the list
 * adapter and the message observer, then loads the messages and registers the observer on the
 * shared messageList. bindListeners needs those views already set, because it dereferences
 * silenceBtn, groupInfoButton, normalText and listView. The inner ReviewAdapter reads messageList
 * directly as its data, and the observer refreshes it and decides whether to scroll to the bottom.
 * onActivityResult routes each returned request code to a helper, and onDestroy stops voice
 * playback and unregisters the observer.
 */
package com.renvovan.rbchat.logic.chat_root.msgReview;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.messaging.MessageForwarder;
import app.messaging.MessageProcessor;
import app.messaging.MessageSender;

import app.chat.AtMessageButton;
import app.chat.UnreadBadge;

import app.image.LoginInfoStore;

import app.filetransfer.FileTransferHelper;

import com.eva.android.ArrayListObservable;
import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.GroupCache;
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

/**
 * The shown members override the base activity's hooks for reading extras, building views, binding
 * listeners, filtering messages and handling activity results.
 */
public class MsgReviewActivity extends AbstractChattingActivity {

    private TextView titleView;
    private ImageView silentIconView;
    private Button groupInfoButton;
    private ListView listView;
    private ReviewAdapter reviewAdapter;

    /**
     * Read from the "__fingerprint__" extra in readExtras.
     */
    private String fingerprint;
    /**
     * Starts true and is returned by ReviewAdapter.showSenderName, so sender names are shown while
     * it stays true.
     */
    private boolean autoScrollEnabled = true;

    private ViewGroup silenceLayout = null;
    private CheckBox silenceBtn = null;
    private ViewGroup titleGroupLayout = null;
    private UnreadBadge unreadBalloon = null;
    private AtMessageButton atNotifier = null;
    private LinearLayout rootLayout = null;
    private SendVoiceDialog voiceDialog = null;
    private UpdateObserver chatObserver = null;


    /**
     * Loading runs first so that subscribeMessages hands the adapter the list as it stands after
     * loading.
     */
    private void loadMessages() {
        super.loadMessagesByLuid(null);
        subscribeMessages();
    }

    /**
     * Notifications are keyed by "-1" here, the same key that bindListeners reads to set the
     * switch's first state. Checked means muted, so it stores notifications as disabled, and the
     * background and gravity move the knob to the right.
     */
    private void onSilenceChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            LoginInfoStore.setNotificationEnabled(self(), false, "-1");
            silenceBtn.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_on);
            silenceBtn.setGravity(Gravity.RIGHT | Gravity.CENTER);
            WidgetUtils.showToast(self(), "世界频道静音模式已开启！", WidgetUtils.ToastType.OK);
        } else {
            LoginInfoStore.setNotificationEnabled(self(), true, "-1");
            silenceBtn.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_off);
            silenceBtn.setGravity(Gravity.LEFT | Gravity.CENTER);
            WidgetUtils.showToast(self(), "世界频道静音模式已关闭！", WidgetUtils.ToastType.OK);
        }
    }

    /**
     * Opens the info screen for the conversation in forId.
     */
    private void openGroupInfo(View v) {
        GroupInfoTask.openGroupInfo(self(), forId, null);
    }

    /**
     * 构建打开本界面的Intent。
     */
    public static Intent createIntent(Context context, String fromUid, String destId, String destName, int chatType, String fp) {
        // The extra keys must match readExtras, where "__fromId__" becomes localUid. The String
        // values are read back through getSerializableExtra and cast, which works because String
        // is Serializable.
        Intent intent = new Intent(context, MsgReviewActivity.class);
        intent.putExtra("__fromId__", fromUid);
        intent.putExtra("__toId__", destId);
        intent.putExtra("__toName__", destName);
        intent.putExtra("__chatType__", chatType);
        intent.putExtra("__fingerprint__", fp);
        return intent;
    }


    /**
     * Keeps the forName field in step with the shown title.
     */
    private void setTitleText(String forName) {
        this.forName = forName;
        titleView.setText(forName);
    }

    /**
     * Bound to the back button in bindListeners, so a click simply closes this screen.
     */
    private void onForwardSelectedClicked(View view) {
        finish();
    }

    /**
     * Each notification refreshes the adapter, and a null data object stops there. The extra data
     * is cast to Message, so any other non-null type would throw. An outgoing message always
     * scrolls to the bottom, while other changes scroll only when the list is already at the
     * bottom, so a user reading older messages is not pulled away.
     */
    private UpdateObserver createObserver() {
        // 创建消息观察者
        return new UpdateObserver() {
            @Override
            public void update(Observable observable, Object data) {
                reviewAdapter.notifyDataSetChanged();
                if (data != null) {
                    ArrayListObservable.UpdateDataToObserver ad = (ArrayListObservable.UpdateDataToObserver) data;
                    if (ad.getExtraData() != null && ((Message) ad.getExtraData()).isOutgoing()) {
                        // 自己发出的消息：滚动到最后
                        if (reviewAdapter != null) {
                            reviewAdapter.scrollToBottom();
                        }
                    } else {
                        if (!reviewAdapter.isAtBottom()) {
                            ArrayListObservable.UpdateTypeToObserver updateType = ad.getUpdateType();
                            if (updateType == ArrayListObservable.UpdateTypeToObserver.clear) {
                            }
                        } else {
                            if (reviewAdapter != null) {
                                reviewAdapter.scrollToBottom();
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Unregisters only when both the list and the observer exist, so it is harmless if setupViews
     * never ran.
     */
    private void removeObserver(String chatTargetId) {
        if (messageList != null && chatObserver != null) {
            // 移除消息观察者
            messageList.unregisterObserver(chatObserver);
        }
    }

    /**
     * A messageList that already exists is kept, and one is created only when it is null. listView
     * must already be found, because the adapter is given it and setAdapter is called on it.
     */
    private void initChatComponents() {
        if (messageList == null) {
            messageList = new ArrayListObservable();
        }
        // 初始化未读小气泡逻辑
        unreadBalloon = new UnreadBadge(this, R.id.multi_chatting_list_view_unreadBallonBtn) {
            @Override
            protected void onBadgeClick() {
                if (reviewAdapter != null) {
                    reviewAdapter.scrollToBottom();
                }
            }
        };

        // 初始化'@'提示按钮逻辑
        atNotifier = new AtMessageButton((TextView) this.findViewById(R.id.multi_chatting_list_view_atBtn)) {
            @Override
            public void onAtMessagesClicked(List messages) {
                // The message comes from the button's own getCurrentAtMessage(), not from the
                // messages argument. It is highlighted and then its @ mark is cleared by its
                // fingerprint.
                Message msg = this.getCurrentAtMessage();
                // The highlight happens before the @ mark is cleared, and both use the same
                // protocol fingerprint as the key.
                MsgReviewActivity.this.highlightMessageById(listView, msg.getFingerPrintOfProtocal());

                MsgReviewActivity.this.getImManager().getGroupsMessagesProvider()
                        .clearAtMark(MsgReviewActivity.this.self(), forId, msg.getFingerPrintOfProtocal());
            }
        };

        reviewAdapter = new ReviewAdapter(this, listView, chatType, forId);
        listView.setAdapter(reviewAdapter);
    }

    @Override
    protected boolean shouldShowMessage(Message msg) {
        // Control messages and null are never shown. In a group, incoming messages are shown, and
        // outgoing ones only when their send status is 1. Outside a group, incoming messages are
        // never shown, and outgoing ones with status 1 still need isWithinRevokeTime to pass.
        if (msg == null || msg.isControl()) return false;
        if (MyApplication.getInstance().getImManager().getGroupsProvider().containsGroup(forId)) {
            if ((msg.isOutgoing() && msg.getSendStatus() == 1) || !msg.isOutgoing()) {
                return true;
            }
        } else {
            // For example, outside a group an outgoing message with send status 1 is shown only
            // while isWithinRevokeTime still accepts it, and one with status 0 falls through to
            // false.
            if (msg.isOutgoing() && msg.getSendStatus() == 1) {
                return AbstractChattingActivity.isWithinRevokeTime(msg);
            }
        }
        return false;
    }

    @Override
    protected void refreshMessageList() {
        reviewAdapter.notifyDataSetChanged();
    }

    @Override
    protected BaseChatAdapter getChatAdapter() {
        return reviewAdapter;
    }

    @Override
    protected ListView getMessageListView() {
        return listView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The base class sees every result first, and the branches below add this screen's
        // handling by request code.
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1001 || requestCode == 1002) {
            shareHelper.handleActivityResult(requestCode, resultCode, intent);
        } else if (requestCode == 1004) {
            FileTransferHelper.onActivityResult(this, requestCode, resultCode, intent, AppConfig.TYPE_TWO, forId, null);
        } else if (requestCode == 1007) {
            // Only these two result codes close this screen, and any other result from request
            // 1007 is ignored.
            if (resultCode == 2001
                    || resultCode == 2002) {
                finish();
            }
        } else if (requestCode == 1006) {
            super.onShortVideoRecorded(intent);
        } else if (requestCode == 1011) {
            super.onContactSelected(this, reviewAdapter, intent);
        } else if (requestCode == 1012) {
            super.onUserListSelected(this, reviewAdapter, intent);
        } else if (requestCode == 1014) {
            super.onLocationSelected(this, intent);
        } else if (requestCode == 7788) {
            if (intent != null) {
                String memberJson = intent.getStringExtra("selectedAtMembersJson");
                if (memberJson != null) {
                    Gson gson = new Gson();
                    // The extra holds a JSON array of members, parsed into GroupMemberEntity
                    // objects. For example, two selected members lead to insertMention calls with
                    // indexes 0 and 1, in list order. inputEditText is cast to ChatEditText, so
                    // the layout's edit box must be that type.
                    ArrayList<GroupMemberEntity> entityList = gson.fromJson(memberJson, new TypeToken<ArrayList<GroupMemberEntity>>() {}.getType());
                    //ＡＴ消息处理
                    for (int i = 0; i < entityList.size(); i++) {
                        ((ChatEditText) inputEditText).insertMention("@",entityList.get(i).getNickname(),entityList.get(i).getUser_uid(),i);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already true while the base creation code
        // runs.
        super.isForbidden = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (reviewAdapter != null) {
            // Voice playback is stopped and the observer removed before super.onDestroy, so no
            // list update reaches the adapter during teardown.
            reviewAdapter.stopVoicePlayback();
        }
        removeObserver(forId);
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

    @Override
    protected void readExtras() {
        super.readExtras();
        Intent i = this.getIntent();
        forId = (String) i.getSerializableExtra("__toId__");
        forName = (String) i.getSerializableExtra("__toName__");
        // Falls back to 0 when the intent carries no chat type.
        chatType = i.getIntExtra("__chatType__", 0);
        fingerprint = (String) i.getSerializableExtra("__fingerprint__");
        localUid = i.getStringExtra("__fromId__");
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        normalText.setOnClickListener(this::onForwardSelectedClicked);  // 设置"返回"按钮事件

        // 世界频道的“静音”开关事件绑定处理
        if(isWorldChat()) {
            silenceBtn.setOnCheckedChangeListener(this::onSilenceChanged);
            // The listener is set before setChecked, so if notifications are stored as disabled,
            // the switch goes from unchecked to checked and onSilenceChanged runs once, showing
            // its toast.
            silenceBtn.setChecked(!LoginInfoStore.isNotificationEnabled(MsgReviewActivity.this, "-1"));
        }
        // 右上角的“群信息”按钮事件
        else {
            groupInfoButton.setOnClickListener(this::openGroupInfo);
        }

        // listView and reviewAdapter must already exist here, and both are created in setupViews
        // through initChatComponents.
        super.setupListListeners(this, listView, reviewAdapter);    // 设置处理消息相关
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        super.setupViews(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they would find no views.
        setContentView(R.layout.chatting_msg_review_activity);

        titleView = findViewById(R.id.multi_chatting_list_view_titileView);
        silentIconView = findViewById(R.id.multi_chatting_list_view_silentIconView);
        inputEditText = findViewById(R.id.multi_chatting_list_view_msgEdit);    // 编辑框
        silenceLayout = findViewById(R.id.multi_chatting_list_view_silenceLayout);  // 静音开关的layout
        silenceBtn = findViewById(R.id.multi_chatting_list_view_silenceBtn);        // 静音开关
        titleGroupLayout = (ViewGroup) findViewById(R.id.widget_title_viewGroupInfoLayout);
        normalText = findViewById(R.id.multi_chatting_list_view_backBtn);       // "返回"按钮
        groupInfoButton = findViewById(R.id.widget_title_right_viewGroupInfoBtn);
        forwardText = findViewById(R.id.tv_msg_forward);        // "转发"按钮
        cancelText = findViewById(R.id.tv_cancel_forward);             // "取消"按钮
        // In world chat the mute switch replaces the group info area, and the title text is set
        // only in the group branch.
        if (isWorldChat()) {
            //右上角显示静音按钮
            silenceLayout.setVisibility(View.VISIBLE);
            titleGroupLayout.setVisibility(View.GONE);
        } else {
            //右上角显示为“群”按钮
            silenceLayout.setVisibility(View.GONE);
            titleGroupLayout.setVisibility(View.VISIBLE);
            this.setTitleText(forName);
        }
        listView = (ListView)findViewById(R.id.multi_chatting_list_view_listView);  // 聊天信息的listView
        refreshLayout = findViewById(R.id.refresh_layout);          // 聊天信息的下拉刷新layout
        // Placed after the listView lookup, because initChatComponents passes listView to the
        // adapter and calls setAdapter on it.
        this.initChatComponents();

        rootLayout = (LinearLayout) findViewById(R.id.multi_chatting_list_view_rootLL);
        // Relies on forId having been read from the intent extras before views are set up.
        shareHelper = new ShareSender(this, rootLayout, forId, AppConfig.TYPE_TWO);

        // Created before loadMessages, so subscribeMessages registers a real observer rather than
        // null.
        chatObserver = createObserver();

        this.loadMessages();
    }



    /**
     * 刷新页面， 获取消息信息集，并且给adapter数据源赋值， 并且添加观察者
     */
    protected void subscribeMessages() {
        // 注册消息观察者
        messageList.registerObserver(chatObserver);
        // adapter刷新
        reviewAdapter.setListData(messageList.getDataList());
        // Called after setListData, so the list is drawn from the data that was just handed to the
        // adapter.
        reviewAdapter.notifyDataSetChanged();
    }

    private class ReviewAdapter extends BaseChatAdapter {

        public ReviewAdapter(Activity context, ListView mListView, int chatType, String chattingFor) {
            super(context, mListView, chatType, chattingFor,
                    false);
        }

        /**
         * 判断position是否在数据源的范围内，避免越界。
         */
        private boolean isValidPosition(int position) {
            // Valid positions run from 0 to size minus 1. With 3 messages, 0 to 2 pass and 3
            // fails. With an empty list the check is 0 <= -1, so every position fails, and a null
            // data source also fails.
            return getDataSource() != null
                    && position >= 0
                    && position <= getDataSource().getDataList().size() - 1;
        }

        @Override
        protected ArrayListObservable getDataSource() { return MsgReviewActivity.this.messageList; }

        @Override
        protected boolean showSenderName() {
            return MsgReviewActivity.this.autoScrollEnabled;
        }

        @Override
        public int getItemViewType(int position) {
            // An out-of-range position gets view type -1 instead of reaching the base lookup.
            if (isValidPosition(position)) {
                return super.getItemViewType(position);
            }
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (isValidPosition(position)) {
                // Only in-range positions go to the base view builder, and any other position
                // returns null.
                return super.getView(position, convertView, parent);
            }
            return null;
        }

        @Override
        protected void onListEndReached() {
            // Guarded because the list can reach its end before initChatComponents has created the
            // badge.
            if (MsgReviewActivity.this.unreadBalloon != null) {
                MsgReviewActivity.this.unreadBalloon.reset();
            }
        }

        @Override
        protected void resendMessage(Message message) {
            // Forwarded outgoing messages are forwarded again through MessageProcessor, and all others
            // through MessageForwarder.
            if (message.isForwardOutgoing()) {
                MessageProcessor.processMessage((Activity) this.activity, message, MsgReviewActivity.this.forId, null);
            } else {
                // Both paths send to the current conversation in forId from the adapter's
                // activity.
                MessageForwarder.resend((Activity) this.activity, message, MsgReviewActivity.this.forId);
            }
        }

        @Override
        protected void updateMessageState(int msgType, boolean success, String fingerPrint, String messageId) {
            // The messageId and fingerPrint from the upload are passed on unchanged, so the sent
            // message matches the one that was uploaded.
            if (success) {
                // After a successful upload, type 1 sends an image message and type 2 a voice
                // message. Failures and other types send nothing.
                if (msgType == 1) {
                    MessageSender.sendText((Activity) this.activity, MsgReviewActivity.this.forId, fingerPrint, messageId, null);
                } else if (msgType == 2) {
                    MessageSender.sendVoice((Activity) this.activity, MsgReviewActivity.this.forId, fingerPrint, messageId, null);
                }
            }
        }
    }
}
