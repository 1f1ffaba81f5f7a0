/*
 * Shared base for the chat screens of three chat types (0 friend, 1 stranger, 2 group). It pages
 * message history from the server into the observable messageList. It registers local broadcast
 * receivers for location previews, revoke acknowledgements and admin revokes. It also builds the
 * long-press floating menu that dispatches copy, revoke, delete, forward, quote, multi-select and
 * share actions. Subclasses supply refreshMessageList and getChatAdapter, and must assign
 * refreshLayout, the selection-mode views and chatType/forId/forName before loads, listeners or
 * sends run, because almost every branch keys on them. Forwarding opens TargetChooseActivity, and
 * the result handlers show a one-target or many-target confirm dialog that sends through the
 * sender for each target's chat type.
 */
package com.renvovan.rbchat.logic.chat_root;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.UriUtils;

import com.bumptech.glide.Glide;
import com.lanbevex.compose.network.ImApi;
import com.lanbevex.compose.network.OkHttpClientManager;
import com.lanbevex.compose.network.ResultCallback;
import com.lanbevex.compose.pages.share.model.ShareBean;
import com.eva.android.ArrayListObservable;
import com.eva.android.widget.BasePopupWindow;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs;
import com.eva.framework.dto.DataFromServer;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AvatarLoader;
import com.renvovan.rbchat.cache.GroupCache;
import com.renvovan.rbchat.cache.MessagesProvider;
import com.renvovan.rbchat.logic.chat_root.face.FaceBoardView;
import com.renvovan.rbchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rbchat.logic.chat_root.model.FaceEntity;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.logic.chat_root.model.MsgDto;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetChooseActivity;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetConfirmDialog;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetConfirmSimpleDialog;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetEntity;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.renvovan.rbchat.utils_new.ChatRoomSettings;
import com.renvovan.rbchat.utils_new.DateFormatUtil;

import app.chat.MessageRevokeManager;
import app.chat.ProgressDialog2;
import app.chat.QuoteBar;

import connection.ConnectionManager;

import face.FaceSpanHelper;

import app.filetransfer.FilePaths;
import app.filetransfer.FileTransferHelper;

import app.chat2.MessageForwarder;
import app.chat2.MessageSender;

import app.messaging.MessageProcessor;

import app.image.LocalBroadcastHelper;
import app.image.UiHelper;

import storage.FileDirUtils;
import image.ShareSender;

import media.MediaOpener;

import params.Settings;

import app.refresh.RefreshContent;

import app.chat.share.ChatShareHelper;

import util.StringUtils;

import chat.message.send.ChatSender;
import chat.message.send.GroupForwarder;

import common.AppContextHolder;
import toast.ToastUtils;

import appinfo.AppInfo;

import app.videoupload.FileUploader;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import okhttp3.Request;

/**
 * 聊天界面的基类。
 */
public abstract class AbstractChattingActivity extends DataLoadableActivity {
    private static final String TAG = "AbstractChattingActivity";

    /**
     * Message input box; focusInputWithCallback and restoreRevokedText act on it, and the focus
     * helper silently does nothing while it is null.
     */
    public EditText inputEditText;
    /**
     * Every history-load callback calls finishRefresh and finishLoadMore on it after handling the
     * response, so it must be assigned before any load completes; setupListListeners binds its
     * refresh gesture to older messages and its load-more gesture to newer ones.
     */
    public SmartRefreshLayout refreshLayout;
    /**
     * 消息数据列表，该列表只是本界面专用的
     */
    protected ArrayListObservable<Message> messageList = new ArrayListObservable<>();

    protected String titleText;
    /**
     * Target of refreshChatBackground, which does nothing while this is null.
     */
    protected ImageView backgroundImageView;

    /**
     * Created in onCreate; the wake lock is acquired in onResume and released in onPause, so the
     * screen is kept on only while this chat is in the foreground.
     */
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Menu codes are stored in each menu item's count and matched by the switch in
     * onMessageMenuItemClicked; they are final fields with constant initializers so they can serve
     * as case labels, and they must stay distinct.
     */
    protected final int menuCodeCopy = 1;
    protected final int menuCodeRevoke = 2;
    protected final int menuCodeDelete = 3;
    protected final int menuCodeForward = 4;
    protected final int menuCodeQuote = 5;
    protected final int menuCodeMultiSelect = 6;
    protected final int menuCodeAdminRevoke = 7;
    protected final int menuCodeWxShare = 8;

    /**
     * 最近一次触屏的位置，用作浮动菜单的显示位置
     */
    protected Point touchPoint = new Point();
    /**
     * 必须是：0=好友聊天，1=陌生人聊天，2=群聊
     */
    protected int chatType = -1;

    /**
     * Sent as "luid" by loadMessagesByLuid and compared with the signed-in uid in revokeAsAdmin.
     */
    protected String localUid = null;
    /**
     * Peer user id for chat types 0 and 1, group id for type 2; the loaders send it as "ruid" or
     * "gid" accordingly.
     */
    public String forId = null;
    protected String forName = null;
    /**
     * When set, the menu hides revoke, admin revoke, delete, quote and multi-select.
     */
    protected boolean isReadOnly = false;
    protected boolean isConfirmed = false;
    /**
     * When set, the menu hides revoke, delete, forward, quote and multi-select, and the
     * older-messages gesture switches to loadMessagesByLuid.
     */
    protected boolean isForbidden = false;
    /**
     * 是否以“管理员身份”执行操作。
     */
    protected boolean isAdmin = MyApplication.getInstance().getImManager().isBpmAdmin;
    /**
     * 撤回进度提示对话框
     */
    protected ProgressDialog2 progressDialog = null;
    /**
     * 标识一次性需要高亮显示的消息
     */
    protected String highlightFingerprint = null;
    /**
     * Created in onCreate; addLocalMessage does nothing while it is null.
     */
    public QuoteBar quoteBar = null;

    /**
     * Holds the location-preview receiver registered in registerReceivers; onDestroy unregisters
     * it.
     */
    private BroadcastReceiver networkReceiver = null;
    /**
     * Revoke-acknowledgement receiver; closes the revoke progress dialog and refreshes the list.
     */
    protected BroadcastReceiver revokeReceiver = null;
    /**
     * Admin-revoke receiver; removes the revoked message from messageList.
     */
    protected BroadcastReceiver messageReceiver = null;

    public boolean isSending = false;
    /**
     * Used by initOthers for image shares (type 1) without a null check, so it must be set
     * whenever such a share bean can arrive.
     */
    protected ShareSender shareHelper = null;
    /**
     * Read once from the "__shareBean__" extra in initDataFromIntent and acted on in initOthers.
     */
    protected ShareBean shareBean = null;

    /**
     * The four views below are toggled as a group by switchToSelectMode: chooseButton and
     * normalText show in normal mode, forwardText and cancelText in selection mode.
     */
    protected Button normalText;
    protected TextView cancelText;
    protected Button chooseButton;
    protected TextView forwardText;

    /**
     * Written only by onChooseButtonClicked and read by the forward dialogs through a cast of the
     * activity, so it keeps its value from one forward to the next.
     */
    public boolean isForwardMerged = false;// 是否合并转发
    /**
     * Title of a merged forward record; onChooseButtonClicked rebuilds it from the chat names when
     * merging is chosen.
     */
    public String forwardTitle = "聊天记录";
    /**
     * Snapshot of the list's first visible row, taken in onPullDownLoad before newer messages are
     * requested.
     */
    private int firstVisiblePosition = 0;

    /**
     * Installs a connection-state observer that calls onNetworkRestored only when the connection
     * manager reports connected. It then consumes any incoming share: type 1 sends the first path
     * as an image, type 5 sends the first path as a file, and 10004 shares a link. Other types and
     * any further paths are ignored.
     */
    @Override
    protected void initOthers() {
        // 网络状态的观察者（网络连接上时的处理）
        Observer networkObserver = (observable, o) -> {
            if (ConnectionManager.getInstance().isConnected()) {
                onNetworkRestored();
            }
        };
        // onDestroy sets this observer back to null.
        MyApplication.getInstance().getImManager().getMobileImClient().setConnectionStateObserver(networkObserver);
        if (shareBean != null) {
            if (shareBean.getType() == 1) {
                if (shareBean.getFilePaths() != null && shareBean.getFilePaths().size() > 0) {
                    // Only the first entry of the path list is sent; an empty or null list skips
                    // the share.
                    shareHelper.sendImage(UriUtils.file2Uri(new File((String) shareBean.getFilePaths().get(0))));
                }
            } else if (shareBean.getType() == 5) {
                if (shareBean.getFilePaths() != null && shareBean.getFilePaths().size() > 0) {
                    FileTransferHelper.sendFile(self(), (String) shareBean.getFilePaths().get(0), String.valueOf(chatType), forId, forName);
                }
            } else if (shareBean.getType() == 10004) {
                ChatShareHelper.shareLink(self(), forId, forName, chatType, null, shareBean);
            }
        }
    }

    /**
     * 拉取更早的消息内容
     */
    public void loadPreviousMessages(String fingerprint) {
        // Requests older history (orderby "1") before the given fingerprint, normally the first
        // loaded message's. A null fingerprint means a first page, so the list is cleared before
        // the result goes in. Empty or null responses change nothing but still stop the refresh
        // indicators.
        boolean isGroup = chatType == 2;
        Map<String, Object> params = new HashMap<>();
        if (isGroup) {
            params.put("gid", forId);
        } else {
            params.put("ruid", forId);
        }
        params.put("orderby", "1");
        params.put("fingerprint", fingerprint);
        // For group chats "gid" is sent, otherwise "ruid"; both carry forId.
        ImApi.fetchHistoryMessages(params, new ResultCallback<ArrayList<MsgDto>>() {
            @Override
            public void onResponse(@Nullable ArrayList<MsgDto> response, @Nullable Integer errorCode, @Nullable String errorMsg) {
                if (response != null && !response.isEmpty()) {
                    ArrayList<Message> append = ChatShareHelper.toMessages(response);
                    ChatShareHelper.linkPreviousMessages(append, null);
                    if (fingerprint == null) {
                        messageList.clear(false);
                    }
                    for (Message vo : append) {
                        // Each element is inserted at index 0, so the response order is reversed
                        // on the way in: a response [A, B, C] places C, B, A ahead of the messages
                        // already shown.
                        messageList.insert(0, vo, true);
                    }
                    // With loadType 0 this selects row append.size(): after 20 older rows are
                    // prepended, row 20 is the message that was on top before, so the view stays
                    // where the user was.
                    scrollToBottomIfNeeded(0, append);
                }
                // Called for empty responses too, so the pull indicator always stops once a
                // response arrives.
                refreshLayout.finishRefresh(100);
                refreshLayout.finishLoadMore(100);
            }
        });
    }

    @Override
    protected void initDataFromIntent() {
        // Fingerprint of a message to highlight once on entry; read by highlightPendingMessage,
        // highlightLoadedMessage and undoHighlightOnceMessage2.
        highlightFingerprint = getIntent().getStringExtra("__highlight_msg_fp__");
        shareBean = (ShareBean) getIntent().getSerializableExtra("__shareBean__");
    }

    /**
     * 拉取最新消息内容
     */
    public void loadMessages(String fingerprint, int loadType) {
        // Requests newer history (orderby "0") after the given fingerprint and appends the results
        // at the end of the list. loadType selects the follow-up: 2 tries to highlight
        // highlightFingerprint in the loaded list, 1 keeps position via scrollToBottomIfNeeded(0),
        // 0 passes 1 to scrollToBottomIfNeeded and so does not move the list.
        boolean isGroup = chatType == 2;
        Map<String, Object> params = new HashMap<>();
        if (isGroup) {
            params.put("gid", forId);
        } else {
            params.put("ruid", forId);
        }
        params.put("orderby", "0");
        params.put("fingerprint", fingerprint);
        params.put("loadType", loadType);
        ImApi.fetchHistoryMessages(params, new ResultCallback<ArrayList<MsgDto>>() {
            @Override
            public void onResponse(@Nullable ArrayList<MsgDto> response, @Nullable Integer errorCode, @Nullable String errorMsg) {
                if (response != null && !response.isEmpty()) {
                    ArrayList<Message> append = ChatShareHelper.toMessages(response);
                    ChatShareHelper.linkPreviousMessages(append, null);
                    if (fingerprint == null) {
                        // A null fingerprint marks a fresh load, so existing messages are dropped
                        // before appending.
                        messageList.clear(false);
                    }
                    for (Message vo : append) {
                        messageList.add(vo, false);
                    }
                    // highlightLoadedMessage refreshes the list itself when it finds the message,
                    // so refreshMessageList is called here only when it does not, avoiding a
                    // double refresh.
                    if (loadType == 2 && getMessageListView() != null) {
                        if (!highlightLoadedMessage(getMessageListView())) {
                            refreshMessageList();
                        }
                    } else {
                        refreshMessageList();
                    }
                    if (loadType == 1) {
                        scrollToBottomIfNeeded(0, append);
                    } else if (loadType == 0) {
                        // Passing 1 makes scrollToBottomIfNeeded a no-op, which leaves the list
                        // where it is after newer messages are appended at the end.
                        scrollToBottomIfNeeded(1, append);
                    }
                }
                refreshLayout.finishRefresh(100);
                refreshLayout.finishLoadMore(100);
            }
        });
    }

    @Override
    protected void initListeners() {
        // Attaches click handlers to forwardText and cancelText, so both views must be assigned
        // before this runs.
        super.initListeners();
        forwardText.setOnClickListener(this::onForwardSelectedClicked);
        cancelText.setOnClickListener(this::onCancelSelectClicked);
    }

    /**
     * 拉取消息内容（带本地用户id），用于禁言状态下的查询。
     */
    public void loadMessagesByLuid(String fingerprint) {
        // Same paging as loadPreviousMessages, but it also sends localUid as "luid" and shows a
        // loading indicator. It also checks the result code: only 200 applies the page, and any
        // other or null code shows errorMsg as a toast. onError hides the indicator as well.
        showLoading(true);
        boolean isGroup = chatType == 2;
        Map<String, Object> params = new HashMap<>();
        if (isGroup) {
            params.put("gid", forId);
        } else {
            params.put("ruid", forId);
        }
        params.put("luid", localUid);
        params.put("orderby", "1");
        params.put("fingerprint", fingerprint);
        ImApi.fetchHistoryMessages(params, new ResultCallback<ArrayList<MsgDto>>() {
            @Override
            public void onError(@NonNull Request request, @NonNull Exception e) {
                super.onError(request, e);
                showLoading(false);
            }

            @Override
            public void onResponse(@Nullable ArrayList<MsgDto> response, @Nullable Integer errorCode, @Nullable String errorMsg) {
                showLoading(false);
                // A null errorCode is treated as failure and goes to the toast branch.
                if (errorCode != null && errorCode == 200) {
                    if (response != null && !response.isEmpty()) {
                        ArrayList<Message> append = ChatShareHelper.toMessages(response);
                        ChatShareHelper.linkPreviousMessages(append, null);
                        if (fingerprint == null) {
                            messageList.clear(false);
                        }
                        for (Message vo : append) {
                            messageList.insert(0, vo, true);
                        }
                        scrollToBottomIfNeeded(0, append);
                    }
                } else {
                    ToastUtils.show(errorMsg);
                }
                refreshLayout.finishRefresh(100);
                refreshLayout.finishLoadMore(100);
            }
        });
    }

    /**
     * Replaces the whole list with the messages for the given fingerprints, marks each as a record
     * message and uses markShowAvatar rather than linkPreviousMessages. An empty response leaves
     * the current list untouched.
     */
    public void loadMessagesByFingerprints(List<String> fingerprints) {
        Map<String, Object> params = new HashMap<>();
        params.put("fingerprintList", fingerprints);
        ImApi.fetchFriendMsgsByFingerprint(params, new ResultCallback<ArrayList<MsgDto>>() {
            @Override
            public void onResponse(@Nullable ArrayList<MsgDto> response, @Nullable Integer errorCode, @Nullable String errorMsg) {
                if (response != null && !response.isEmpty()) {
                    ArrayList<Message> append = ChatShareHelper.toMessages(response);
                    ChatShareHelper.markShowAvatar(append, null);
                    for (Message vo : append) {
                        vo.setMsgRecordMsg(true);
                    }
                    messageList.clear(false);
                    for (Message vo : append) {
                        messageList.add(vo, false);
                    }
                    refreshMessageList();
                }
                refreshLayout.finishRefresh(100);
                refreshLayout.finishLoadMore(100);
            }
        });
    }

    /**
     * Returns no data; loading goes through the ImApi callbacks instead, and initViews turns
     * load-on-create off.
     */
    @Override
    protected DataFromServer queryData(String... params) {
        return null;
    }

    @Override
    protected void refreshToView(Object result) {
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Registers the broadcast receivers and builds the forward-mode popup; popupClickListener
        // is a field initializer, so it is already set when this runs.
        setLoadDataOnCreate(false);
        registerReceivers();
        choosePopup = new ChoosePopupWindow(this, popupClickListener);
    }

    @Override
    public void onBackPressed() {
        // The first back press while the adapter is in selection mode only leaves selection mode;
        // the next one closes the screen.
        if (getChatAdapter().selectMode) {
            setMultiSelectMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The wake lock and quote bar are created after the base onCreate, so code that runs
        // inside super.onCreate cannot rely on them.
        super.onCreate(savedInstanceState);

        // 电源管理器
        this.powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        // 屏幕锁对象
        this.wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Rainbowchat:My Lock");

        this.quoteBar = new QuoteBar(this);
    }

    protected IMClientManager getImManager() {
        return MyApplication.getInstance().getImManager();
    }

    protected RosterElementEntity getLocalUser() {
        return getImManager().getLocalUserInfo();
    }

    @Override
    protected void onDestroy() {
        // 清除一次性需要高亮显示的消息
        undoHighlightOnceMessage2();

        // 注销广播接收器
        LocalBroadcastHelper.unregisterLocationPreviewReceiver(this, networkReceiver);
        // Every receiver registered in registerReceivers is unregistered here, each with the
        // helper matching its registration.
        LocalBroadcastHelper.unregisterRevokeReceiver(this, revokeReceiver);
        LocalBroadcastHelper.unregisterAdminRevokeReceiver(this, messageReceiver);
        // 释放网络状态观察者
        MyApplication.getInstance().getImManager().getMobileImClient().setConnectionStateObserver(null);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pairs with the acquire in onResume.
        super.onPause();

        // 释放屏幕锁
        this.wakeLock.release();
    }

    @Override
    protected void onResume() {
        // Pairs with the release in onPause, keeping the screen lit only while this chat is
        // resumed.
        super.onResume();

        // 获取屏幕锁（在本界面时让屏幕一直亮着）
        this.wakeLock.acquire();
    }

    /**
     * Built in initViews; shown by onForwardSelectedClicked and dismissed by
     * onChooseButtonClicked.
     */
    private ChoosePopupWindow choosePopup = null;
    /**
     * Passed to the popup; the two forward-mode buttons route here.
     */
    private final View.OnClickListener popupClickListener = (v) -> onChooseButtonClicked(v);

    /**
     * 注册当前界面的广播接收器
     */
    protected void registerReceivers() {
        {
            // 位置消息地图预览图保存完成时的接收器
            LocalBroadcastHelper.registerLocationPreviewReceiver(this, networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The file name is only logged; the refresh lets the list redraw the location
                    // message now that its preview image is saved.
                    String fileName = intent.getStringExtra("fname");

                    Log.i(TAG, "【聊天界面-收到位置消息地图预览图" + fileName + "保存完成的通知！】");

                    refreshMessageList();
                }
            });
        }

        // 撤回指令已送达的接收器
        {
            LocalBroadcastHelper.registerRevokeReceiver(this, revokeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // fp_for_message identifies the revoked message and selects the progress
                    // dialog to close; fp_for_revoke_cmd is only logged.
                    String fpForRevokeCMD = intent.getStringExtra("fp_for_revoke_cmd");
                    String fpForMessage = intent.getStringExtra("fp_for_message");

                    Log.i(TAG, "【消息撤回】收到 fpForMessage=" + fpForMessage + "、fpForRevokeCMD=" + fpForRevokeCMD + " 已通过QoS确认送达的广播通知！");

                    // 清除进度提示框
                    clearRevokeRequest(false, fpForMessage);
                    refreshMessageList();
                }
            });
        }

        {
            // Each admin-revoke broadcast removes the revoked message from this list, keyed by
            // fp_for_message.
            LocalBroadcastHelper.registerAdminRevokeReceiver(this, messageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // scrollToFingerprint removes the matching message from messageList rather
                    // than scrolling to it.
                    String fpForNewMessage = intent.getStringExtra("fp_for_message");
                    scrollToFingerprint(fpForNewMessage);
                }
            });
        }
    }

    /**
     * 刷新消息列表，只要消息列表有变化，本方法就必须被调用。
     */
    protected abstract void refreshMessageList();

    /**
     * Whether a message is shown in this screen; every message by default.
     */
    protected boolean shouldShowMessage(Message message) {
        return true;
    }

    /**
     * True only for messages with a positive date less than two minutes (120000 ms) old: sent 90 s
     * ago gives true, 121 s ago gives false, and a date of 0 gives false.
     */
    public static boolean isWithinRevokeTime(Message message) {
        long now = System.currentTimeMillis();
        return message.getDate() > 0 && (now - message.getDate() < 2 * 60 * 1000);
    }

    /**
     * Removes the first message matching the fingerprint. Because && binds tighter than ||, group
     * chats match either the parent fingerprint or the protocol fingerprint, while other chats
     * match only the protocol fingerprint. A null fingerprint or no match leaves the list
     * unchanged.
     */
    private void scrollToFingerprint(String fingerprint) {
        if (fingerprint == null) {
            return;
        }
        int exist = -1;
        for (int k = 0; k < messageList.getDataList().size(); k++) {
            if (chatType == 2 && fingerprint.equals(messageList.getDataList().get(k).getFingerPrintOfParent())
                    || fingerprint.equals(messageList.getDataList().get(k).getFingerPrintOfProtocal())) {
                exist = k;
                break;
            }
        }
        if (exist != -1) {
            messageList.remove(exist, true);
        }
    }

    /**
     * 获取chatting ui中的消息列表。
     */
    protected ListView getMessageListView() {
        // Returns null unless a subclass overrides it; most callers check for null, but
        // onPullDownLoad calls getFirstVisiblePosition on the result directly.
        return null;
    }

    /**
     * 获取消息列表对应的适配器。
     */
    protected abstract BaseChatAdapter getChatAdapter();

    /**
     * Acts only for loadType 0 with a non-empty batch, selecting row append.size() so the row that
     * was first before a prepend stays at the top; other loadTypes do nothing.
     */
    private void scrollToBottomIfNeeded(int loadType, List<Message> append) {
        if (loadType == 0 && getMessageListView() != null && append != null && !append.isEmpty()) {
            getMessageListView().setSelection(append.size());
        }
    }

    /**
     * 发送名片时的确认弹框。
     */
    private static void showForwardToContactDialog(Activity activity, BaseChatAdapter adapter, int chatType, String title, String toId, String avatarFileName, ContactMeta contact) {
        // The label comes from the card type: contact type 0 uses the user-card string, any other
        // type the group-card string. The send goes to the current chat, through the sender for
        // chatType 0, 1 or 2; any other chatType sends nothing.
        final String contentPre = "[" + activity.getResources().getString(contact.getType() == 0 ? R.string.general_card_user_desc : R.string.general_card_group_desc) + "]";
        String contentSub = contentPre + " " + contact.getNickName();
        new TargetConfirmDialog(activity, "发送给：", title, toId, contentSub, false) {
            @Override
            protected void loadAvatar(ImageView targetAvatarIV) {
                if (chatType == 2) {
                    AvatarLoader.loadGroupAvatar(Glide.with(activity),
                            toId, targetAvatarIV,
                            0, true, -1);
                } else {
                    // A missing avatar file name makes the loader draw the default avatar greyed.
                    boolean gray = StringUtils.isEmpty(avatarFileName, true);
                    AvatarLoader.loadAvatarWithContext(activity, toId, avatarFileName, targetAvatarIV, 25, R.drawable.default_avatar_yuan_50_3x, gray, false);
                }
            }

            @Override
            protected void onCancel(EditText et) {
                AppInfo.hideSoftInput(activity, et);
            }

            @Override
            protected void sendMessage(String content) {
                Observer observer = createObserver(activity, chatType, toId, title, content);
                if (chatType == 0) {
                    MessageSender.sendContact(activity, toId, contact, observer);
                } else if (chatType == 1) {
                    ChatSender.sendContact(activity, toId, title, contact, observer);
                } else if (chatType == 2) {
                    app.messaging.MessageSender.sendContact(activity, toId, contact, observer);
                }
            }

            @Override
            protected void clearInput(EditText et) {
                AppInfo.hideSoftInput(activity, et);
                // After sending, the keyboard is hidden and the chat adapter scrolls to its last
                // row.
                adapter.scrollToBottom();// 滚动到底部
            }
        };
    }

    /**
     * 转发消息给"单个"目标时的确认弹框。
     */
    private static void forwardMessagesToTarget(Activity activity, TargetEntity target, List<Message> messages) {
        // Confirms forwarding to one target. The preview shows only the first message, and the
        // dialog is told whether several messages are forwarded. messages must be non-empty
        // because element 0 is read.
        int chatType = target.getTargetChatType();
        String toName = target.getTargetName();
        String toId = target.getTargetId();
        String avatarFileName = target.getUserAvatarFileName();
        String contentSub = MessageExt.parseMessageContentPreview(activity, messages.get(0).getText(), messages.get(0).getMsgType());
        new TargetConfirmDialog(activity, "转发给：", toName, toId, contentSub, messages.size() > 1) {
            @Override
            protected void loadAvatar(ImageView targetAvatarIV) {
                if (chatType == 2) {
                    AvatarLoader.loadGroupAvatar(Glide.with(activity),
                            toId, targetAvatarIV,
                            0, true, -1);
                } else {
                    boolean gray = StringUtils.isEmpty(avatarFileName, true);
                    AvatarLoader.loadAvatarWithContext(activity, toId, avatarFileName, targetAvatarIV, 25, R.drawable.default_avatar_yuan_50_3x, gray, false);
                }
            }

            @Override
            protected void onCancel(EditText et) {
            }

            @Override
            protected void sendMessage(String content) {
                Observer observer = createObserver(activity, chatType, toId, toName, content);
                // The merge flag and title are read from the activity by cast, so this dialog
                // works only when shown from an AbstractChattingActivity.
                boolean isForwardMerged1 = ((AbstractChattingActivity) activity).isForwardMerged;
                String forwardTitle = ((AbstractChattingActivity) activity).forwardTitle;
                // A merged forward sends one record message titled forwardTitle; otherwise each
                // message is forwarded by the forwarder for the target's chat type, and an unknown
                // type sends nothing.
                if (isForwardMerged1) {
                    // 合并转发
                    ChatShareHelper.shareRecord(activity, toId, toName, messages, chatType, forwardTitle, observer);
                } else {
                    if (chatType == 0) {
                        MessageForwarder.forwardMessages(activity, messages, toId, observer);
                    } else if (chatType == 1) {
                        GroupForwarder.forwardMessages(activity, messages, toId, toName, observer);
                    } else if (chatType == 2) {
                        MessageProcessor.processMessages(activity, messages, toId, observer);
                    }
                }
            }

            @Override
            protected void clearInput(EditText et) {
                UiHelper.showToast(activity, true, "转发完成", 0);
            }

            @NonNull
            @Override
            protected Observer createObserver(Activity activity, int chatType, String toId, String toName, String content) {
                // Each forwarded Message is marked with secondary send status 3 and as an outgoing
                // forward; the target chat is opened only for a single-message forward.
                return (observable, o) -> {
                    if (o != null && o instanceof Message) {
                        Message message = (Message) o;
                        message.setSendStatusSecondary(3);
                        message.setForwardOutgoing(true);
                    }
                    if (messages.size() == 1) {
                        super.openTarget(activity, chatType, toId, toName, content);
                    }
                };
            }
        };
    }

    /**
     * 转发消息给"多个"目标时的确认弹框。
     */
    private static void forwardMessagesToTargets(Activity activity, List<TargetEntity> targets, List<Message> messages) {
        // Builds the target summary: up to five names joined by "、", then "等N人" when there are
        // more than five. With 7 targets A–G the loop appends A to E, each followed by a separator
        // since i ≤ 5, then breaks, giving "A、B、C、D、E、等7人"; with exactly 5 the last separator is
        // skipped and no suffix is added.
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < targets.size(); i++) {
            sb.append(targets.get(i).getTargetName());
            if (i <= targets.size() - 2) {
                sb.append("、");
            }
            if (i == 4) {
                break;
            }
        }
        if (targets.size() > 5) {
            sb.append("等" + targets.size() + "人");
        }

        String contentSub = MessageExt.parseMessageContentPreview(activity, messages.get(0).getText(), messages.get(0).getMsgType());
        // Only the first message feeds the preview, so messages must be non-empty.
        new TargetConfirmSimpleDialog(activity, "转发给：", sb.toString(), contentSub) {

            @Override
            protected void onCancel(EditText et) {
            }

            // Same marking as in the single-target dialog, but it never opens a target chat;
            // non-Message results are ignored.
            private void handleForwardResult(Observable observable, Object o) {
                if (o == null || !(o instanceof Message)) {
                    return;
                }
                Message message = (Message) o;
                message.setSendStatusSecondary(3);
                message.setForwardOutgoing(true);
            }

            protected Observer createObserver(Activity activity, int chatType, String toId, String toName, String content) {
                return (observable, o) -> handleForwardResult(observable, o);
            }

            @Override
            protected void sendMessage() {
                // Sends to every target in list order; each send uses an empty content string.
                for (TargetEntity target : targets) {
                    forwardToTarget(target);
                }
            }

            private void forwardToTarget(TargetEntity target) {
                int chatType = target.getTargetChatType();
                String toId = target.getTargetId();
                String toName = target.getTargetName();
                String content = "";

                Observer observer = createObserver(activity, chatType, toId, toName, content);
                boolean isForwardMerged1 = ((AbstractChattingActivity) activity).isForwardMerged;
                String forwardTitle = ((AbstractChattingActivity) activity).forwardTitle;
                // Merge versus one-by-one is decided per target from the activity's current flag,
                // with the same per-chat-type routing as the single-target dialog.
                if (isForwardMerged1) {
                    // 合并转发
                    ChatShareHelper.shareRecord(activity, toId, toName, messages, chatType, forwardTitle, observer);
                } else {
                    if (chatType == 0) {
                        MessageForwarder.forwardMessages(activity, messages, toId, observer);
                    } else if (chatType == 1) {
                        GroupForwarder.forwardMessages(activity, messages, toId, toName, observer);
                    } else if (chatType == 2) {
                        MessageProcessor.processMessages(activity, messages, toId, observer);
                    }
                }
            }

            @Override
            protected void clearInput(EditText et) {
                UiHelper.showToast(activity, true, "转发完成", 0);
            }
        };
    }

    /**
     * 网络连接上时调用。
     */
    protected void onNetworkRestored() {

    }

    /**
     * 设置状态为已读。
     */
    protected void markAsRead() {
        // Marks this chat as read on the server; the response is ignored.
        boolean isGroup = chatType == 2;
        ImApi.markMessageRead(forId, isGroup, new ResultCallback<Object>() {

            @Override
            public void onResponse(@Nullable Object response, @Nullable Integer errorCode, @Nullable String errorMsg) {

            }
        });
    }

    /**
     * 高亮显示指定的消息。
     */
    protected boolean highlightMessageById(ListView listView, String messageId) {
        // Looks the message up in the message pool: chat types 0 and 1 share one provider, type 2
        // uses the group provider, and any other type returns false. On a hit it selects the
        // reported index, sets the one-time highlight and refreshes. Any exception is logged and
        // yields false.
        boolean isHighlightSuccess = false;
        try {
            if (messageId == null || forId == null) {
                Log.w(TAG, "doHighlightOnceMessage()时无法继续，无效的参数：chatType=" + chatType + "，fpForMessage=" + messageId + "，forId=" + forId);
                return false;
            }
            MessagesProvider.MessageLocation mFP = null;
            if (chatType == 0 || chatType == 1) {
                mFP = getImManager().getMessagesProvider().findMessageEntry(forId, messageId);
            } else if (chatType == 2) {
                mFP = getImManager().getGroupsMessagesProvider().findMessageEntry(forId, messageId);
            } else {
                Log.w(TAG, "无效的chatType=" + chatType + "，doHighlightOnceMessage无法继续！");
                return false;
            }
            if (mFP != null && mFP.getMessage() != null) {
                if (listView != null) {
                    listView.setSelection(mFP.getIndex());
                }

                // 设置查询到的消息为高亮一次
                mFP.getMessage().setHighlightOnce(true);

                // UI更新
                refreshMessageList();

                isHighlightSuccess = true;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        return isHighlightSuccess;
    }

    /**
     * 对要进入本界面时就需要高亮显示的消息进行高亮设置。
     *
     * @see #highlightFingerprint
     */
    protected boolean highlightPendingMessage(ListView listView) {
        // Same lookup, selection and one-time highlight as highlightMessageById, using
        // highlightFingerprint; returns false when it is null or no entry exists.
        boolean isHighlightSuccess = false;
        try {
            if (highlightFingerprint == null || forId == null) {
                Log.w(TAG, "doHighlightOnceMessage()时无法继续，无效的参数：chatType=" + chatType + "，fpForMessage=" + highlightFingerprint + "，forId=" + forId);
                return false;
            }

            // 按fp从消息池中获取消息对象
            MessagesProvider.MessageLocation mFP = null;
            if (chatType == 0 || chatType == 1) {
                mFP = getImManager().getMessagesProvider().findMessageEntry(forId, highlightFingerprint);
            } else if (chatType == 2) {
                mFP = getImManager().getGroupsMessagesProvider().findMessageEntry(forId, highlightFingerprint);
            } else {
                Log.w(TAG, "无效的chatType=" + chatType + "，doHighlightOnceMessage无法继续！");
                return false;
            }
            if (mFP != null && mFP.getMessage() != null) {
                if (listView != null) {
                    listView.setSelection(mFP.getIndex());
                }

                // 设置查询到的消息为高亮一次
                mFP.getMessage().setHighlightOnce(true);

                // UI更新
                refreshMessageList();

                isHighlightSuccess = true;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        return isHighlightSuccess;
    }

    /**
     * 在已加载的消息列表中查找需要高亮显示的消息。
     */
    protected boolean highlightLoadedMessage(ListView listView) {
        // Searches only the loaded messageList by protocol fingerprint, not the message pool. It
        // needs a non-null list view; on a hit it selects that row, sets the one-time highlight
        // and refreshes the list itself.
        String targetId = highlightFingerprint;
        boolean isHighlightSuccess = false;
        if (listView != null && targetId != null) {
            // 从本地列表查找需要高亮设置的消息
            int pos = -1;
            Message mMessage = null;
            for (int i = 0; i < messageList.getDataList().size(); i++) {
                if (targetId.equals(messageList.getDataList().get(i).getFingerPrintOfProtocal())) {
                    mMessage = messageList.getDataList().get(i);
                    pos = i;
                    break;
                }
            }
            if (pos > -1) {
                listView.setSelection(pos);
                isHighlightSuccess = true;

                // 设置查询到的消息为高亮一次
                mMessage.setHighlightOnce(true);

                // UI更新
                refreshMessageList();
            }
        }

        return isHighlightSuccess;
    }

    /**
     * 给输入框请求焦点并弹出软键盘。
     */
    protected void focusInputWithCallback(Observer observer) {
        // Requests focus now, then after 200 ms shows the soft keyboard and calls the observer
        // with null arguments. The field is copied into a local so the delayed task uses the same
        // EditText even if the field changes.
        if (inputEditText != null) {
            inputEditText.requestFocus();
            EditText finalInputEditText = inputEditText;
            getWindow().getDecorView().postDelayed(() -> onInputFocused(finalInputEditText, observer), 200);
        }
    }

    /**
     * 记录触屏位置，用于正确显示弹出式菜单。
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Stores raw screen coordinates on ACTION_DOWN only, so touchPoint holds the start of the
        // latest gesture; showMessageContextMenu anchors the floating menu there.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchPoint.x = (int) ev.getRawX();
            touchPoint.y = (int) ev.getRawY();
        }

        // Exceptions thrown during dispatch are logged and the event is reported as unhandled
        // rather than crashing the screen.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            Log.w(TAG, e);
            return false;
        }
    }

    /**
     * 弹出对话框让用户确认删除消息。
     */
    protected void confirmDeleteMessage(int chatType, String fingerprint2, String forId) {
        // Deletion runs only after the positive button is pressed; the negative button just closes
        // the dialog.
        new AlertDialogs.Builder(this).setTitle(R.string.general_are_u_sure)
                .setMessage(R.string.chat_message_delete_prompt).setPositiveButton(R.string.general_yes, (dialog, which) -> onDeleteConfirmed(chatType, fingerprint2, forId, dialog, which)).setNegativeButton(R.string.general_no, null).show();
    }

    /**
     * @see #confirmDeleteMessage(int, String, String)
     */
    private void onDeleteConfirmed(int chatType, String fingerprint2, String forId1, DialogInterface dialogInterface, int i1) {
        // The dialog and button index are not used.
        deleteMessageRecord(chatType, fingerprint2, forId1);
    }

    /**
     * 执行消息记录删除。
     *
     * @param fingerprint2 要删除的消息的指纹码
     * @param forId        聊天对象的id，可能是个人也可能是群id
     */
    protected void deleteMessageRecord(int chatType, String fingerprint2, String forId) {
        // Removes the message from the pool for the chat type; an unknown chatType is logged and
        // nothing happens. Recent-chat entry types are 4, 8 and 9 for chat types 0, 1 and 2. If
        // the deleted message was the last one, the entry shows the previous message's preview and
        // date, or empty text and 0 when none remain.
        MessagesProvider.RemoveResult result = null;
        if (chatType == 0
                || chatType == 1) {
            result = MyApplication.getInstance().getImManager().getMessagesProvider().removeMessage(this, forId, fingerprint2, true);
        } else if (chatType == 2) {
            result = MyApplication.getInstance().getImManager().getGroupsMessagesProvider().removeMessage(this, forId, fingerprint2, true);
        } else {
            Log.w(TAG, "无效的chatType=" + chatType + "，doMessageDelete无法继续！");
            return;
        }
        if (result != null && result.isDeleted()) {
            int messagesType = -1;
            if (chatType == 0) {
                messagesType = 4;
            } else if (chatType == 1) {
                messagesType = 8;
            } else if (chatType == 2) {
                messagesType = 9;
            }

            Log.i(TAG, "》》》》》》》》》》》》" + "result.isWasLast()=" + result.isWasLast());
            if (result.isWasLast()) {
                Message lastMessage = result.getPrevious();
                // 更新最近聊天记录
                MyApplication.getInstance().getImManager().getAlarmsProvider().updateAlarmContent(messagesType, forId, lastMessage != null ? MessageExt.parseMessageContentPreview(this, lastMessage.getText(), lastMessage.getMsgType()) : "", lastMessage == null ? 0 : lastMessage.getDate(), true);
            } else {
                Message deletedMessage = result.getRemoved();
                Message nextFirstMessage = result.getNext();
                // 被删除的消息显示了时间时，把时间显示交给其后的一条消息
                if (deletedMessage.isShowTopTime() && nextFirstMessage != null) {
                    nextFirstMessage.setShowTopTime(true);
                }
            }
        }
    }

    /**
     * 切换多选模式下各按钮的显示和隐藏。
     */
    protected void switchToSelectMode(boolean showSelectMode) {
        // Entering selection mode hides the choose button and normal text and shows forward and
        // cancel; leaving reverses it.
        chooseButton.setVisibility(showSelectMode ? View.GONE : View.VISIBLE);
        forwardText.setVisibility(showSelectMode ? View.VISIBLE : View.GONE);
        normalText.setVisibility(showSelectMode ? View.GONE : View.VISIBLE);
        cancelText.setVisibility(showSelectMode ? View.VISIBLE : View.GONE);
    }

    /**
     * 转发消息。
     */
    protected void forwardMessages(List<Message> messages) {
        // A single message is passed to the chooser as the Message itself with flag false, several
        // as the list with flag true. The filters are built from the current chatType and forId.
        Intent intent = null;
        if (messages.size() == 1) {
            intent = TargetChooseActivity.createIntent(self(), 7, TargetSourceFilterFactory.createLatestChattingFilter(chatType, forId), TargetSourceFilterFactory.createFriendFilter(chatType, forId), TargetSourceFilterFactory.createGroupFilter(chatType, forId), (Serializable) messages.get(0), false);
        } else {
            intent = TargetChooseActivity.createIntent(self(), 7, TargetSourceFilterFactory.createLatestChattingFilter(chatType, forId), TargetSourceFilterFactory.createFriendFilter(chatType, forId), TargetSourceFilterFactory.createGroupFilter(chatType, forId), (Serializable) messages, true);
        }
        // Started for a result with request code 1012.
        ActivityCompat.startActivityForResult(self(), intent, 1012, null);
    }

    /**
     * Clears the one-time highlight on the pooled message named by highlightFingerprint. It does
     * nothing when either id is null or the chat type is unknown, and exceptions are only logged.
     */
    protected void undoHighlightOnceMessage2() {
        try {
            Message targetM = null;
            if (highlightFingerprint == null || forId == null) {
                Log.w(TAG, "undoHighlightOnceMessage()时无法继续，无效的参数：chatType=" + chatType + "，fpForMessage=" + highlightFingerprint + "，forId=" + forId);
                return;
            }
            if (chatType == 0 || chatType == 1) {
                targetM = getImManager().getMessagesProvider().getMessageByFingerprint(forId, highlightFingerprint);
            } else if (chatType == 2) {
                targetM = getImManager().getGroupsMessagesProvider().getMessageByFingerprint(forId, highlightFingerprint);
            } else {
                Log.w(TAG, "无效的chatType=" + chatType + "，undoHighlightOnceMessage无法继续！");
                return;
            }
            // 取消消息的一次性高亮
            if (targetM != null) {
                targetM.setHighlightOnce(false);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * 引用消息。
     */
    protected void addLocalMessage(Message mtmp) {
        // Loads the message into the quote bar for this chat, then focuses the input; once the
        // keyboard is shown the callback scrolls the adapter to its last row.
        if (quoteBar != null) {
            quoteBar.setQuoteMessage(chatType, forId, mtmp);

            focusInputWithCallback((o, arg) -> onMessageDataChanged(o, arg));
        }
    }

    private void onMessageDataChanged(Observable o, Object arg) {
        BaseChatAdapter ccma = getChatAdapter();
        if (ccma != null) {
            ccma.scrollToBottom();
        }
    }

    /**
     * Revokes a message. Allowed when this is a group the user owns, when isAdminChat is set, or
     * when the message is under two minutes old; otherwise a timeout alert shows. Group chats
     * identify the message by its parent fingerprint, other chats by its protocol fingerprint.
     */
    protected void doMessageRevoke(int chatType, Message message, String forId, String forName, boolean isAdminChat) {
        if (message == null) {
            Log.w(TAG, "【消息撤回】doMessageRevoking中，message == null！");
            WidgetUtils.showAlert(this, getResString(R.string.general_error), "无法撤回消息，请重启应用后再试！");
            return;
        }

        // 不满足撤回条件时提示超时
        if (!(chatType == 2 && GroupCache.isGroupOwner(forId) || isAdminChat || isWithinRevokeTime(message))) {
            WidgetUtils.showAlert(this, getResString(R.string.general_prompt),
                    MessageFormat.format(getResString(R.string.chat_message_has_timeout_for_revoke), 2));
            return;
        }

        boolean isGroup = chatType == 2;
        String fpForMessage = null;
        if (chatType == 2) {
            fpForMessage = message.getFingerPrintOfParent();
        } else {
            fpForMessage = message.getFingerPrintOfProtocal();
        }

        if (!isAdminChat) {
            // 普通撤回：显示进度提示，直到撤回结果返回
            startRevokeRequest(fpForMessage);
            // The original sender's id and display name are included only for someone else's
            // message in a group; otherwise both are null.
            RevokedMeta content = MessageRevokeManager.createRevokedMeta(fpForMessage, isGroup && !message.isOutgoing() ? message.getSenderId() : null, isGroup && !message.isOutgoing() ? message.getSenderDisplayName() : null);
            if (content == null) {
                return;
            }
            // A fresh fingerprint for the revoke command itself, distinct from the message's
            // fingerprint.
            String fpForRevokeCMD = Protocal.genFingerPrint();
            MessageRevokeManager.PendingRevoke messageBeRevoke = MessageRevokeManager.PendingRevoke.create(chatType, forId, message);
            if (messageBeRevoke != null) {
                // The pending revoke is stored under the command fingerprint before sending, so
                // the acknowledgement for that command can be matched back to the message.
                MyApplication.getInstance().getImManager().getLogicHelper().put(fpForRevokeCMD, messageBeRevoke);
                if (chatType == 0) {
                    MessageSender.sendRevoke(this, fpForRevokeCMD, forId, content, null);
                } else if (chatType == 1) {
                    ChatSender.sendRevoke(this, fpForRevokeCMD, forId, forName, content, null);
                } else if (chatType == 2) {
                    app.messaging.MessageSender.sendRevoke(this, fpForRevokeCMD, forId, content, null);
                } else {
                    Log.w(TAG, "【消息撤回】发送撤回指令，无效的chatType=" + chatType);
                }
            } else {
                Log.w(TAG, "【消息撤回】撤回指令发出前MessageBeRevoke.create后，messageBeRevoke==null!");
                WidgetUtils.showAlert(this, getResString(R.string.general_error), "无法撤回，请重启应用后再试！");
            }

        } else {
            // 管理员撤回
            revokeAsAdmin(fpForMessage);
        }
    }

    /**
     * Puts the revoked message's original text back into the input with the caret at the end and
     * focuses it; empty or null original text does nothing.
     */
    protected void restoreRevokedText(RevokedMeta content) {
        // 将被撤回消息的原文填充到消息输入框
        String backupMessageForEdit = content.getOriginalContent();
        if (TextUtils.isEmpty(backupMessageForEdit)) {
            return;
        }
        inputEditText.setText(backupMessageForEdit);
        inputEditText.setSelection(backupMessageForEdit.length());
        // 请求获取输入焦点
        focusInputWithCallback(null);
    }

    /**
     * Any previous dialog is closed first, so at most one revoke progress dialog exists. If it
     * times out, the chat screen is finished unless it is already finishing.
     */
    protected void startRevokeRequest(String fpForMessage) {
        if (progressDialog != null) {
            progressDialog.close(true, null);
            progressDialog = null;
        }

        progressDialog = new ProgressDialog2(this) {
            @Override
            protected void onTimeout() {
                super.onTimeout();

                if (!AbstractChattingActivity.this.isFinishing()) {
                    AbstractChattingActivity.this.finish();
                }
            }
        };
        progressDialog.show(fpForMessage);
    }

    /**
     * Closes the dialog for the given message fingerprint; with no dialog open it does nothing.
     */
    protected void clearRevokeRequest(boolean needRevert, String fpForMessage) {
        if (progressDialog != null) {
            progressDialog.close(false, fpForMessage);
            progressDialog = null;
        }
    }

    /**
     * turn multi-select mode.
     */
    protected void setMultiSelectMode(boolean isSelectMode) {
        // Leaving selection mode clears the selected flag on every loaded message before the list
        // is refreshed.
        switchToSelectMode(isSelectMode);
        getChatAdapter().selectMode = isSelectMode;
        if (!isSelectMode) {
            for (Message message : messageList.getDataList()) {
                message.setSelected(false);
            }
        }
        refreshMessageList();
    }

    /**
     * Opens content outward: type 0 shares the text; type 1 shares the image file, downloading it
     * on a new thread if missing; type 5 shares the file the same way. Other types do nothing.
     */
    protected void openMessageContent(Message message) {
        if (message.getMsgType() == 0) {
            MediaOpener.shareText(message.getText());

        } else if (message.getMsgType() == 1) {
            final String text = message.getText();
            if (text != null) {
                File file = new File(FileDirUtils.getImageDir() + text);
                // Rejects names that resolve outside the image directory, for example a text of
                // "../other/x.png".
                if (!isInsideDir(FileDirUtils.getImageDir(), file)) {
                    Log.w(TAG, "无效的图片文件名：" + text);
                    return;
                }
                if (file.exists()) {
                    MediaOpener.shareImage(self(), file.getAbsolutePath());
                } else {
                    new Thread(() -> downloadAndOpenImage(text)).start();
                }
            }
        } else if (message.getMsgType() == 5) {
            FileMeta fileMeta = (FileMeta) message.getTextObject();
            if (fileMeta != null) {
                try {
                    final String fileName = fileMeta.getFileName();
                    final String md5 = fileMeta.getFileMd5();
                    fileMeta.getFileLength();
                    String filePath = fileMeta.getFilePath();
                    // The directory check applies only when the path is built from the file name;
                    // a stored file path is used as is.
                    if (com.blankj.utilcode.util.StringUtils.isTrimEmpty(filePath)) {
                        filePath = FilePaths.getFileStoreDirWithSeparator() + fileName;
                        if (!isInsideDir(FilePaths.getFileStoreDirWithSeparator(), new File(filePath))) {
                            Log.w(TAG, "无效的文件名：" + fileName);
                            return;
                        }
                    }
                    final String path = filePath;
                    if (new File(filePath).exists()) {
                        MediaOpener.shareFile(self(), filePath, fileName);
                    } else {
                        new Thread(() -> downloadAndOpenFile(md5, path, fileName)).start();
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        }
    }

    /**
     * Compares canonical paths and requires the target to start with the base plus a separator, so
     * base "/data/img" accepts "/data/img/a.png" but rejects "/data/imgX/a.png" and
     * "/data/img/../b". An IOException yields false.
     */
    private static boolean isInsideDir(String dir, File file) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            Log.w(TAG, e);
            return false;
        }
    }

    private void showLoadingForImage() {
        showLoading(true);
    }

    private void hideLoadingForImage() {
        showLoading(false);
    }

    /**
     * Runs on a worker thread: the loading indicator is toggled on the UI thread around a blocking
     * download, and a null local path means nothing is opened.
     */
    private void downloadAndOpenImage(String fileName) {
        AppContextHolder.runOnUiThread(() -> {
            showLoadingForImage();
        });
        String remoteUrl = FileDirUtils.getImageDownloadUrl(self(), fileName, false);
        String filePath = FileDirUtils.getImageDir() + fileName;
        String imgLocalPath = OkHttpClientManager.INSTANCE.downloadFile(remoteUrl, filePath);
        AppContextHolder.runOnUiThread(() -> {
            hideLoadingForImage();
        });
        if (imgLocalPath != null) {
            MediaOpener.shareImage(self(), imgLocalPath);
        }
    }

    private void showLoadingForFile() {
        showLoading(true);
    }

    private void hideLoadingForFile() {
        showLoading(false);
    }

    /**
     * Same flow as the image download, but the URL is built from the file's MD5 and the file is
     * saved to the given path.
     */
    private void downloadAndOpenFile(String fileMd5, String filePath, String fileName) {
        AppContextHolder.runOnUiThread(() -> {
            showLoadingForFile();
        });
        String fileUrl = FilePaths.buildDownloadUrl(self(), fileMd5, 0L);
        String fileLocalPath = OkHttpClientManager.INSTANCE.downloadFile(fileUrl, filePath);
        AppContextHolder.runOnUiThread(() -> {
            hideLoadingForFile();
        });
        if (fileLocalPath != null) {
            MediaOpener.shareFile(self(), fileLocalPath, fileName);
        }
    }

    /**
     * Sends the chosen contact card to the current chat. For friend chats the title, id and avatar
     * come from the roster, and a peer no longer there cancels silently. Stranger chats take the
     * avatar from the recent-chat entry of type 8, and group chats use none. A group target
     * becomes card type 1, anything else type 0.
     */
    protected void onContactSelected(Activity activity, BaseChatAdapter adapter, Intent data) {
        if (data != null) {
            String title = this.forName;
            String toId = this.forId;
            String avatarFileName;
            if (chatType == 0) {
                RosterElementEntity rae = getImManager().getCacheProvider().findRosterElement(toId);
                // 如果对方是一个无效的好友对象就不处理了
                if (rae == null) {
                    return;
                }
                title = rae.getNickNameWithRemark();
                toId = rae.getUser_uid();
                avatarFileName = rae.getUserAvatarFileName();
            } else {
                avatarFileName = chatType == 1 ? getImManager().getAlarmsProvider().getAvatarFileName(8, toId) : null;
            }

            TargetEntity target = (TargetEntity) data.getSerializableExtra("selected_user");
            if (target != null) {
                int cardType = target.getTargetChatType() == 2 ? 1 : 0;
                ContactMeta contact = new ContactMeta(cardType, target.getTargetId(), target.getTargetName(), target.getTargetOtherInfo());
                showForwardToContactDialog(activity, adapter, chatType, title, toId, avatarFileName, contact);
            } else {
                WidgetUtils.showAlert(self(), getResString(R.string.general_prompt), getResString(R.string.general_invalid_data));
            }
        }
    }

    protected void onUserListSelected(Activity activity, BaseChatAdapter adapter, Intent data) {
        if (data != null) {
            // Both extras are cast without checks; a missing or empty value in either shows an
            // invalid-data alert.
            List<TargetEntity> targets = (List<TargetEntity>) data.getSerializableExtra("selected_userList");
            List<Message> extra = (List<Message>) data.getSerializableExtra("extra_obj");
            if (targets == null || targets.isEmpty() || extra == null || extra.isEmpty()) {
                WidgetUtils.showAlert(self(), getResString(R.string.general_prompt), getResString(R.string.general_invalid_data));
                return;
            }
            // Iterates a copy so friend targets missing from the roster can be removed from
            // targets inside the loop; remaining friends get their current remark name and avatar,
            // strangers an avatar from type 8 entries.
            for (TargetEntity target : new ArrayList<>(targets)) {
                String toId = target.getTargetId();
                if (target.getTargetChatType() == 0) {
                    RosterElementEntity rae = getImManager().getCacheProvider().findRosterElement(toId);
                    // 如果对方是一个无效的好友对象就不处理了
                    if (rae == null) {
                        targets.remove(target);
                        continue;
                    }
                    target.setTargetName(rae.getNickNameWithRemark());
                    target.setUserAvatarFileName(rae.getUserAvatarFileName());
                } else if (target.getTargetChatType() == 1) {
                    target.setUserAvatarFileName(getImManager().getAlarmsProvider().getAvatarFileName(8, toId));
                }
            }

            // When every target was dropped nothing is forwarded and no message is shown.
            if (targets.isEmpty()) {
                return;
            }
            if (targets.size() == 1) {
                forwardMessagesToTarget(activity, targets.get(0), extra);
            } else {
                forwardMessagesToTargets(activity, targets, extra);
            }
        }
    }

    /**
     * 位置选择完毕后的回调操作。
     */
    protected void onLocationSelected(Activity activity, Intent data) {
        if (data != null) {
            // 好友聊天时，双方已经不是好友关系了就不发送消息
            if (this.chatType == 0 && !getImManager().getCacheProvider().containsUid(forId)) {
                return;
            }

            LocationMeta dto = (LocationMeta) data.getSerializableExtra("selected_location");

            if (dto != null) {
                Log.d(TAG, "【好友聊天】马上发出位置消息指令：-> " + dto.getLocationTitle() + " ," + dto.getLocationContent() + " ,经度：" + dto.getLongitude() + "，纬度："
                        + dto.getLatitude() + ", 图片：" + dto.getPrewviewImgFileName());

                if (chatType == 0) {
                    MessageSender.sendLocation(activity, forId, dto, null);
                } else if (chatType == 1) {
                    ChatSender.sendLocation(activity, forId, forName, dto, null);
                } else if (chatType == 2) {
                    app.messaging.MessageSender.sendLocation(activity, forId, dto, null);
                }
            } else {
                WidgetUtils.showAlert(this, getResString(R.string.general_prompt), getResString(R.string.get_location_is_null));
            }
        }
    }

    /**
     * Uploads and sends the recorded clip; duration is in milliseconds and defaults to 0, and the
     * max-length flag defaults to false.
     */
    protected void onShortVideoRecorded(Intent data) {
        if (data != null) {
            String localPath = data.getStringExtra("path");
            long duration = data.getLongExtra("duration", 0);
            boolean reachedMaxRecordTime = data.getBooleanExtra("reachedMaxRecordTime", false);

            Log.i(TAG, "【短视频录制完成回调】录制完成(时长：" + duration + "ms)，存放路径为：" + localPath);

            FileUploader uploader = new FileUploader(this, String.valueOf(chatType), forId, forName, localPath, duration, reachedMaxRecordTime);
            uploader.start();
        } else {
            Log.w(TAG, "无效的回调数据，发送短视频没有继续！");
        }
    }

    /**
     * Collects the selection only to refuse an empty one with a warning; onChooseButtonClicked
     * collects it again after the forward mode is chosen.
     */
    private void onForwardSelectedClicked(View v) {
        List<Message> multiMessage = new ArrayList<>();
        for (Message htmb : messageList.getDataList()) {
            if (htmb.isSelected()) {
                multiMessage.add(htmb);
            }
        }

        // 判断是否选择
        if (multiMessage.isEmpty()) {
            WidgetUtils.showToast(self(), "未选择消息！", WidgetUtils.ToastType.WARN);
            return;
        }

        // 选择合并转发或逐条转发
        choosePopup.showAtLocation(forwardText, Gravity.BOTTOM, 0, 0);

    }

    private void onCancelSelectClicked(View v) {
        setMultiSelectMode(false);
    }

    /**
     * Button 1 chooses one-by-one forwarding; button 2 chooses merging and builds the record title
     * from the group name, or from both users' names in one-to-one chats.
     */
    private void onChooseButtonClicked(View v) {
        // 关闭弹出窗口
        choosePopup.dismiss();

        if (v.getId() == R.id.btn_choose_pop_btn1) {
            isForwardMerged = false;
        } else if (v.getId() == R.id.btn_choose_pop_btn2) {
            isForwardMerged = true;
            if (chatType == 2) {
                forwardTitle = forName + "的群聊记录";
            } else {
                forwardTitle = getLocalUser().getNickname() + "与" + forName + "的聊天记录";
            }
        }
        // The selection must be gathered before setMultiSelectMode(false), because leaving
        // selection mode clears every selected flag.
        List<Message> multiMessage = new ArrayList<>();
        for (Message htmb : messageList.getDataList()) {
            if (htmb.isSelected()) {
                multiMessage.add(htmb);
            }
        }
        // 退出多选状态，恢复界面
        setMultiSelectMode(false);

        forwardMessages(multiMessage);
    }

    /**
     * 显示消息的浮动菜单（复制、撤回、转发等）。
     *
     * @param message 要显示菜单的消息
     */
    public boolean showMessageContextMenu(Message message) {
        // 多选模式下不显示浮动菜单
        if (getChatAdapter().selectMode) {
            // Returning true consumes the long press, so selection mode shows no menu.
            return true;
        }

        if (message != null) {
            // Each menu item carries its label, its menu code in count and its icon resource in
            // priority.
            final ArrayList<Settings> _floatMenuItems = new ArrayList<Settings>();
            if (message.getMsgType() == 0) {
                // 文字消息可复制
                _floatMenuItems.add(new Settings().setLabel("复制内容").setCount(menuCodeCopy)
                        .setPriority(R.drawable.chatting_popmenu_copy_ico));
            }

            // 撤回
            if (!isReadOnly && !isForbidden && canRevoke(message)) {
                // The revoke entry needs a writable, unmuted chat and canRevoke, which admins
                // always pass.
                _floatMenuItems.add(new Settings().setLabel("撤回消息").setCount(menuCodeRevoke)
                        .setPriority(R.drawable.chatting_popmenu_revoke_ico));
            }

            // Admin revoke depends only on isAdmin and isReadOnly, not on isForbidden or message
            // age.
            if (!isReadOnly && isAdmin) {
                _floatMenuItems.add(new Settings().setLabel("管理撤回").setCount(menuCodeAdminRevoke)
                        .setPriority(R.drawable.chatting_popmenu_revoke_ico));
            }

            // 删除
            if (!isReadOnly && !isForbidden && !message.isControl()) {
                _floatMenuItems.add(new Settings().setLabel("删除消息").setCount(menuCodeDelete)
                        .setPriority(R.drawable.chatting_popmenu_delete_ico));
            }

            // 转发
            if (!isForbidden && message.isForwardEnabled()) {
                _floatMenuItems.add(new Settings().setLabel("转发消息").setCount(menuCodeForward)
                        .setPriority(R.drawable.chatting_popmenu_forward_ico));
            }

            // 引用
            if (!isReadOnly && !isForbidden && message.isQuoteEnabled()) {
                _floatMenuItems.add(new Settings().setLabel(getResString(R.string.abstract_chat_message_popmenu_quote)).setCount(menuCodeQuote)
                        .setPriority(R.drawable.chatting_popmenu_quote_ico));
            }

            // 多选
            if (!isReadOnly && !isForbidden) {
                _floatMenuItems.add(new Settings().setLabel("多选消息").setCount(menuCodeMultiSelect)
                        .setPriority(R.drawable.chatting_popmenu_multi_ico));
            }

            if (message.isWxShareEnabled()) {
                _floatMenuItems.add(new Settings().setLabel("分享到微信").setCount(menuCodeWxShare)
                        .setPriority(R.drawable.chatting_popmenu_forward_ico));
            }

            com.noober.floatmenu.FloatMenu floatMenu = new com.noober.floatmenu.FloatMenu(self(), 138);
            floatMenu.items(_floatMenuItems);
            floatMenu.setOnItemClickListener((view, pos1) -> onMessageMenuItemClicked(_floatMenuItems, message, view, pos1));
            // Shown at the last recorded touch point, which dispatchTouchEvent updated on the
            // press that started this long click.
            floatMenu.show(touchPoint);
        }
        return true;
    }

    private void onMessageMenuItemClicked(ArrayList<Settings> _floatMenuItems, Message message, View view, int arg2) {
        // The clicked position indexes the same item list the menu was built from, so codes map
        // back reliably even when some entries are hidden.
        Settings fmi = _floatMenuItems.get(arg2);
        if (fmi != null) {
            switch (fmi.getCount()) {
                case menuCodeCopy:
                    // 将消息文字复制到剪切板
                    AppInfo.copyToClipboard(self(), message.getText());
                    WidgetUtils.showToast(self(), "复制成功", WidgetUtils.ToastType.OK);
                    break;
                case menuCodeRevoke:
                    doMessageRevoke(chatType, message, forId, forName, false);
                    break;
                case menuCodeDelete:
                    confirmDeleteMessage(chatType, message.getFingerPrintOfProtocal(), forId);
                    break;
                case menuCodeForward:
                    forwardMessages(Collections.singletonList(message));
                    break;
                case menuCodeQuote:
                    addLocalMessage(message);
                    break;
                case menuCodeMultiSelect:
                    setMultiSelectMode(true);
                    break;
                case menuCodeAdminRevoke:
                    doMessageRevoke(chatType, message, forId, forName, true);
                    break;
                case menuCodeWxShare:
                    // The share entry reuses openMessageContent, which picks text, image or file
                    // handling from the message type.
                    openMessageContent(message);
                    break;
            }
        }
    }

    /**
     * Requests messages newer than the last loaded one with loadType 0; an empty list sends a null
     * fingerprint, which makes loadMessages clear and reload.
     */
    private void onPullDownLoad(RefreshContent refresh) {
        String fp = null;
        firstVisiblePosition = getMessageListView().getFirstVisiblePosition();
        if (!messageList.getDataList().isEmpty()) {
            int index = messageList.getDataList().size() - 1;
            fp = messageList.getDataList().get(index).getFingerPrintOfProtocal();
        }
        loadMessages(fp, 0);
    }

    /**
     * Requests messages older than the first loaded one; muted chats go through the luid-based
     * query instead.
     */
    private void onPullUpLoad(RefreshContent refresh) {
        String fp = null;
        if (!messageList.getDataList().isEmpty()) {
            fp = messageList.getDataList().get(0).getFingerPrintOfProtocal();
        }
        if (isForbidden) {
            loadMessagesByLuid(fp);
        } else {
            loadPreviousMessages(fp);
        }
    }

    private boolean onMessageLongClick(BaseChatAdapter adapter, AdapterView<?> parent, View v, int pos, long id) {
        // Long presses outside the adapter's data range are consumed without showing a menu.
        if (pos < 0 || pos >= adapter.getDataList().size()) {
            return true;
        }
        Message message = (Message) adapter.getDataList().get(pos);

        // 显示浮动菜单
        return showMessageContextMenu(message);
    }

    private void onInputFocused(EditText et, Observer observer) {
        // 弹出软键盘
        AppInfo.showSoftInput(this, et);

        if (observer != null) {
            // The observer is called with null arguments only after the keyboard request.
            observer.update(null, null);
        }
    }

    /**
     * Admins may always revoke. Others need a revocable message with a protocol fingerprint that
     * is under two minutes old; unlike doMessageRevoke, group ownership is not considered here.
     */
    protected boolean canRevoke(Message messageItem) {
        if (isAdmin) {
            return true;
        }

        if (messageItem != null && messageItem.isRevokeEnabled() && messageItem.getFingerPrintOfProtocal() != null) {
            return isWithinRevokeTime(messageItem);
        }
        return false;
    }

    /**
     * Asks the server to retract the message by fingerprint, showing loading until a response or
     * error. On a 200 result the message is removed locally unless the signed-in uid equals
     * localUid or forId.
     */
    protected void revokeAsAdmin(String fp) {
        showLoading(true);
        ImApi.retractMessage(fp, new ResultCallback<Object>() {
            @Override
            public void onError(@NonNull Request request, @NonNull Exception e) {
                super.onError(request, e);
                showLoading(false);
            }

            @Override
            public void onResponse(@Nullable Object response, @Nullable Integer errorCode, @Nullable String errorMsg) {
                showLoading(false);
                // A null errorCode counts as failure.
                if (errorCode == null || errorCode != 200) {
                    WidgetUtils.showToast(self(), "管理员撤回失败！" + errorMsg, WidgetUtils.ToastType.OK);
                } else {
                    WidgetUtils.showToast(self(), "管理员撤回已生效！", WidgetUtils.ToastType.OK);

                    boolean isMyMessage = Objects.equals(getLocalUser().getUser_uid(), localUid) || Objects.equals(getLocalUser().getUser_uid(), forId);
                    if (!isMyMessage) {
                        scrollToFingerprint(fp);
                    }
                }
            }
        });
    }

    /**
     * Popup offering the two forward modes plus cancel, inflated from the forward-choice layout.
     */
    private static class ChoosePopupWindow extends BasePopupWindow {

        private Button btnChoosePop1;
        private Button btnChoosePop2;
        private Button btnChoosePopCancel;

        public ChoosePopupWindow(Activity context, View.OnClickListener listener) {
            super(context, listener, R.layout.choose_pop_msg_forward, R.id.ll_choose_pop_window);

            // 软键盘不会挡着popupwindow
            setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        @Override
        protected void initContentViewComponents(View view) {
            btnChoosePop1 = (Button) view.findViewById(R.id.btn_choose_pop_btn1);
            btnChoosePop2 = (Button) view.findViewById(R.id.btn_choose_pop_btn2);
            btnChoosePopCancel = (Button) view.findViewById(R.id.btn_choose_pop_btn_cancel);

            // 添加按钮监听
            btnChoosePopCancel.setOnClickListener(getOnClickListener());
            btnChoosePop1.setOnClickListener(onClickListener);
            btnChoosePop2.setOnClickListener(onClickListener);
        }

    }

    protected void setupListListeners(Activity activity, ListView messageListView, BaseChatAdapter adapter) {
        // 消息列表上下拉加载更多消息的监听器
        refreshLayout.setOnRefreshListener((refresh) -> onPullUpLoad(refresh));
        refreshLayout.setOnLoadMoreListener((refresh) -> onPullDownLoad(refresh));

        // 消息长按菜单
        messageListView.setOnItemLongClickListener((parent, v, pos, id) -> onMessageLongClick(adapter, parent, v, pos, id));
    }

    protected boolean isWorldChat() {
        return GroupEntity.isWorldChat(forId);
    }

    /**
     * 设置聊天界面背景，优先使用用户自定义的背景图片，并绘制水印文字。
     */
    protected void refreshChatBackground() {
        // Shows the saved background URI, or the default image when none is saved, then hands a
        // watermark text to the settings loader. The watermark is nickname, the phone's last four
        // digits, a fixed label and today's yyyy-MM-dd date.
        if (backgroundImageView != null) {
            ChatRoomSettings crs = ChatRoomSettings.instance;
            String savedPath = crs.getChatBackground();
            if (!com.blankj.utilcode.util.StringUtils.isEmpty(savedPath)) {
                backgroundImageView.setImageURI(Uri.parse(savedPath));
            } else {
                backgroundImageView.setImageResource(R.drawable.chat_list_view_bg_img);
            }

            // 当前用户手机号的后4位
            String phoneConfig = getLocalUser().getMobilePhone();
            String mobilePhoneLast4WeiIfYouNeed = "";
            if (phoneConfig != null) {
                // Math.max keeps short numbers whole: "13800001234" gives "1234", "12" gives "12";
                // a null phone gives an empty string.
                mobilePhoneLast4WeiIfYouNeed = phoneConfig.substring(Math.max(0, phoneConfig.length() - 4));
            }

            String currentDate = DateFormatUtil.INSTANCE.formatNow("yyyy-MM-dd");
            // 水印文字：用户昵称 + 手机号后4位 + "  云智囊  " + 当前日期
            String finalValue = getLocalUser().getNickname() + mobilePhoneLast4WeiIfYouNeed + "    云智囊    " + currentDate;
            crs.loadImage(self(), backgroundImageView, finalValue);
        }
    }

    protected void setupFaceBoard(Activity activity, FaceBoardView faceBoardView, EditText editText) {
        faceBoardView.setOnOperationListener(new FaceBoardView.FaceOperationListener() {
            @Override
            public void onFaceSelected(FaceEntity emoji) {
                System.out.println("-----表情事件---好友聊天点击了iEmoji=" + emoji.getDesc());

                // The emoji's description text is wrapped in an ImageSpan so the input shows the
                // picture while its text stays the description.
                SpannableString content = new SpannableString(emoji.getDesc());
                // The drawable is 1.2 times the input's text size, for example 48 px for 40 px
                // text.
                int size = (int) (editText.getTextSize() * 1.2);
                Drawable drawable = FaceSpanHelper.createFaceDrawable(activity, emoji.getDesc(), size, size);
                ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                content.setSpan(span, 0, emoji.getDesc().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // 在光标处插入表情
                int selStart = editText.getSelectionEnd();
                Editable edit = editText.getText();
                if (selStart < edit.length()) {
                    edit.insert(selStart, content);
                } else {
                    edit.append(content);
                }
                editText.setText(edit);
                editText.setSelection(selStart + content.length());
            }

            @Override
            public void onDeleteClick() {
                System.out.println("-----表情事件---点击了模拟系统删除键");
                // Sends a full DEL key press, down then up, so the input deletes as if the system
                // delete key were tapped, removing an emoji span the same way.
                editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
        });
    }

}
