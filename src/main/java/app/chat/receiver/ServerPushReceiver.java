/*
 * Routes each push from the IM server to the local handler for its kind: one-to-one, stranger and
 * group chat messages, friend events, group system notices, and video and voice call signals. Each
 * method is a static entry point that takes the raw message string and parses it into a body or a
 * user UID. It then looks up state held by the IM manager of the application singleton, such as
 * the roster cache, group list, alarms, badge or current call screen. From there it updates that
 * state, shows a notification or plays a sound, or hands the event to a UI Observer supplied by
 * the caller. Call handlers prefer a live observer or call screen and fall back to a notification
 * or a log line when none is present.
 */
package app.chat.receiver;

import android.content.Context;
import android.util.Log;

import app.chat.MessageRevokeManager;
import app.chat.share.ChatShareHelper;
import tasks.OfflineMessageTask;
import app.chat2.IncomingMessageHandler;
import app.chat2.MessageTextHelper;
import app.call.CallScreen;
import app.image.LocalBroadcastHelper;
import app.image.NotificationMessages;
import app.image.SoundEffects;
import app.messaging.GroupMessageHelper;
import app.messaging.MessageSender;
import util.StringUtils;

import com.lanbevex.yzn_pro.R;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.CMDBody4GroupNameChangedNotification;
import com.renvovan.rainbowchat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.GroupCache;

import chat.message.send.ChatSender;
import chat.message.send.GuestChatPresenter;

import java.util.Observer;

/**
 * Declared abstract and holding only static methods, so callers use it without creating an
 * instance.
 */
public abstract class ServerPushReceiver
{
    /**
     * Log tag used by the Log calls in this class.
     */
    private static final String TAG = "c";

    /**
     * Delivers a group chat message by resolving the target group from the parsed body, then
     * passing that group's id and name, the body, 0 and two true flags to
     * GroupMessageHelper.receiveGroupMessage.
     */
    public static void onGroupChatMessageReceived(final Context context, final String serverFingerPrint, final String msg)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        Log.d(TAG, MessageSender.parseGroupMessage(msg).toString());

        MsgBody4Group mb4g = MessageSender.parseGroupMessage(msg);

        String bodyGid = mb4g.getT();
        GroupEntity ge = null;
        // The world chat id is resolved through GroupCache.createWorldChannelGroup instead of the
        // group list lookup; any other id must already be in the local group list.
        if (GroupEntity.isWorldChat(bodyGid))
            ge = GroupCache.createWorldChannelGroup();
        else
            ge = imClientManager.getGroupsProvider().findGroup(bodyGid);
        // A null group means the target id is neither world chat nor in the local list; in that
        // case only a warning is logged and nothing else is done with the message.
        if (ge != null)
        {
            GroupMessageHelper.receiveGroupMessage(context, serverFingerPrint, ge.getG_id(), ge.getG_name(), mb4g, 0, true, true);
        } else
        {
            Log.w(TAG, "来自userid="+mb4g.getF()+"的群聊消息虽收到，但目标群"+bodyGid+"并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    /**
     * Hands the message text and title, together with the context, to
     * ChatShareHelper.forwardGroupShare; fingerPrint is not passed on.
     */
    public static void showInAppNotice(final Context context, final String fingerPrint, final String title, final String msg)
    {
        ChatShareHelper.forwardGroupShare(context, msg, title);
    }

    /**
     * Removes the revoke command keyed by the fingerprint and the current user's id through
     * MessageRevokeManager.
     */
    public static void sendLoginReceipt(final Context context, final String fingerPrint)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();
        String uid_ = imClientManager.getUserUid();
        String loginName_ = imClientManager.getLoginName();
        String sessionId_ = imClientManager.getSessionId();
        // UID、ログイン名、セッションIDの順で最初にnullでないものを使う
        String currentUserid_ = uid_ != null ? uid_ : loginName_ != null ? loginName_ : sessionId_;
        // If uid and login name are both null, the session id is used even when it is null too.
        // For example, a null uid with login name "a" passes "a".
        MessageRevokeManager.removeRevokeCommand(fingerPrint, currentUserid_);
    }

    /**
     * Marks the sender's roster entry online when it is cached, then runs OfflineMessageTask for
     * that UID whether or not the entry was found.
     */
    public static void onFriendOnline(final Context context, final String msg)
    {
        // 相手のログインユーザUIDを解析
        String loginUserUID = app.chat2.MessageSender.logOnlineNotice(msg);
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();
        RosterElementEntity re = imClientManager.getCacheProvider().findRosterElement(loginUserUID);
        if (re != null)
            re.online();

        new OfflineMessageTask(context).execute(loginUserUID);
    }

    /**
     * Mirror of onFriendOnline without the offline-message task; a UID missing from the roster
     * cache is ignored without a log line.
     */
    public static void onFriendOffline(final String msg)
    {
        // 相手のオフラインユーザUID解析
        String loginUserUID = app.chat2.MessageSender.logOfflineNotice(msg);
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();
        RosterElementEntity re = imClientManager.getCacheProvider().findRosterElement(loginUserUID);
        if (re != null)
            re.offline();
    }

    // 1対1チャットメッセージ（MT03）
    public static void onOneToOneChatReceived(final Context context, final String msgFrom, final String fingerPrint, final String msg)
    {
        Log.d(TAG, String.format("processMT03: fingerPrint: %s, msg: %s, userid: %s", fingerPrint, msg, msgFrom));

        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        RosterElementEntity rosterElement = imClientManager.getCacheProvider().findRosterElement(msgFrom);
        // Only senders found in the roster cache go through
        // IncomingMessageHandler.handleSyncedMessage. Any other sender falls to
        // onStrangerMessageReceived with the same fingerprint and raw message, so changes there
        // affect these messages too.
        if(rosterElement != null)
        {
            IncomingMessageHandler.handleSyncedMessage(context, fingerPrint, rosterElement, msg, 0, true, true);
        }
        else
        {
            Log.w(TAG, "来自userid="+msgFrom+"的一对一聊天消息虽收到，但此此人不在好友列表中，以同事消息方式接收！");

            // 好友でない場合は同事メッセージとして受信する
            onStrangerMessageReceived(context, fingerPrint, msg);
        }
    }

    /**
     * Handles an incoming add-friend request in a fixed order: notification first, then an alarm
     * stamped with the server send time, then a badge increment.
     */
    public static void onFriendRequestReceived(final Context context, final String message)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        // 加友リクエストの送信者を解析
        RosterElementEntity dr = app.chat2.MessageSender.parseAddFriendRequest(message);
        Log.d(TAG, "收到了来自" + dr.getNickname() + "(" + dr.getUser_uid() + ")的加好友请求！！！");

        NotificationMessages.showAddFriendRequestNotification(context, dr);

        // The server send time arrives as text in the ex10 field; StringUtils.parseLongValue turns
        // it into the long timestamp stored with the alarm.
        long serverSendTimeL_ = StringUtils.parseLongValue(dr.getEx10());
        imClientManager.getAlarmsProvider().addAddFriendCheckAlarm(dr.getUser_uid(), dr.getNickname()
                , serverSendTimeL_, 1, true, true);

        imClientManager.getBadgeProvider().incrementCount(true);
    }

    /**
     * Caches the new roster entity first, then plays the sound, shows the success notification and
     * notifies the alarms provider, each using the parsed uid and nickname.
     */
    public static void onFriendAdded(final Context context, final String message)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        RosterElementEntity dr = app.chat2.MessageSender.parseNewFriend(message);
        String userUid = dr.getUser_uid();
        String nickname = dr.getNickname();

        Log.d(TAG, "新好友" + dr.getNickname() + "(" + dr.getUser_uid()+")已成功添加在好友列表中，可以聊天了！");

        imClientManager.getCacheProvider().addRosterElement(dr);

        // 声音効果
        SoundEffects.playFriendAddedSound(context);

        // 通知栏提示，告诉你你的加好友请求已被对方同意了
        NotificationMessages.showAddFriendSuccessNotification(context, nickname, userUid);

        imClientManager.getAlarmsProvider().notifyFriendAdded(context, userUid, nickname);
    }

    /**
     * Unlike onFriendAdded, the roster cache is left untouched. A rejection only produces a prompt
     * sound, a notification and a refusal alarm.
     */
    public static void onFriendRequestRejected(final Context context, final String message)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        RosterElementEntity dr = app.chat2.MessageSender.parseFriendRejected(message);
        String userUid = dr.getUser_uid();
        String nickname = dr.getNickname();

        Log.d(TAG, nickname+"("+userUid+")拒绝了你的加好友请求哦！");

        // 声音効果プロンプト
        SoundEffects.playPromptSound(context);

        NotificationMessages.showAddFriendRejectedNotification(context, dr);

        imClientManager.getAlarmsProvider().addAddFriendRefuseAlarm(userUid, nickname);
    }

    /**
     * Ends an active call from the peer's side. A call screen registered with the IM manager shows
     * the exit hint from resources and then finishes; without a screen, only the partner UID is
     * logged.
     */
    public static void onVideoChatEnded(final Context context, final String message)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        String partnerUid = app.chat2.MessageSender.parseVideoEndUid(message);

        CallScreen screen = imClientManager.getCallback();
        if (screen != null) {
            screen.showHint(context.getString(R.string.partnet_exit_talk), true);
            screen.finish();
        }
        else {
            Log.d(TAG, "收到了来自" + partnerUid + "的视频聊天：结束本次音视频聊天指令.");
        }
    }

    /**
     * Takes the same path as onStrangerMessageReceived but with both flags false; msgFrom is not
     * passed on to the presenter.
     */
    public static void onSelfMessageEcho(final Context context, final String msgFrom, final String fingerPrint, final String message)
    {
        Log.d(TAG, "接收到同事聊天中自己发送的回显消息：" + ChatSender.parseGuestMsgBody(message).toString());

        // メッセージボディを解析
        MsgBody4Guest body = ChatSender.parseGuestMsgBody(message);
        // An echo of my own message: no sound and no notification; the body also carries the quote.
        GuestChatPresenter.handleGuestMessage(context, fingerPrint, body, 0, false, false, body);
    }

    /**
     * Switches the registered call screen to voice-only display; with no screen, the switch is
     * only logged with the partner UID.
     */
    public static void onVideoToAudioSwitched(final Context context, final String message)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        String partnerUid = app.chat2.MessageSender.parseVideoToAudioUid(message);
        CallScreen screen = imClientManager.getCallback();
        if (screen != null)
        {
            screen.showVoiceChatting(true);
        } else
        {
            Log.d(TAG, "收到了来自" + partnerUid + "的视频聊天：切换到纯音频聊天模式.");
        }
    }

    /**
     * Counterpart of onVideoToAudioSwitched, switching the registered call screen back to video
     * display.
     */
    public static void onAudioToVideoSwitched(final Context context, final String message)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        String partnerUid = app.chat2.MessageSender.parseAudioToVideoUid(message);

        CallScreen screen = imClientManager.getCallback();
        if (screen != null)
        {
            screen.showVideoChatting(true);
        } else
        {
            Log.d(TAG, "收到了来自" + partnerUid + "的视频聊天：切换回音视频聊天模式.");
        }
    }

    /**
     * Announces an incoming video call. The observer receives the caller UID only when the app is
     * in the foreground and an observer was passed. For example, a background app with an observer
     * present still takes the notification path.
     */
    public static void onVideoCallRequest(final Context context, final String message, final Observer videoCallObserver)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        String fromUserUID = app.chat2.MessageSender.parseVideoRequestUid(message);
        // A null UID from the parser leaves the request unattributed, so nothing is shown and only
        // a warning is logged.
        if (fromUserUID != null)
        {
            boolean foreground = MyApplication.getInstance().isAppInForeground();

            if (foreground == true && videoCallObserver != null)
            {

                Log.w(TAG, "！！！收到了好友的[实时视频]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
                videoCallObserver.update(null, fromUserUID);
            } else
            {
                Log.w(TAG, "！！！收到了好友的[实时视频]聊天请求，但聊天观察者对象为null，只能用Notification的方式通知用户了（isAppInForeground="
                        + foreground + "）！");

                // 通知栏で视频聊天请求を通知
                RosterElementEntity fromUserInfo = imClientManager.getCacheProvider().findRosterElement(fromUserUID);
                // When the caller is not in the roster cache, the display name falls back to
                // "null(" + UID + ")". For example, UID 42 is shown as null(42).
                NotificationMessages.showVideoChatRequestNotification(context, fromUserUID
                        , (fromUserInfo != null) ? fromUserInfo.getNickNameWithRemark() : "null("+fromUserUID+")");
            }
        }
        else
        {
            Log.w(TAG, "收到了好友的[实时视频]聊天请求，但传过来的UID="+fromUserUID+",这中间肯定出错了！");
        }
    }

    /**
     * Passes the caller UID to the incoming-call observer. With no observer, the cancellation is
     * only logged and no notification is shown.
     */
    public static void onVideoCallCancelled(final Context context, final String message, final Observer videoCallComeObserver)
    {
        // 对方发过来 说自己取消了视频聊天的请求
        String fromUserUID = app.chat2.MessageSender.parseVideoCancelUid(message);

        if (videoCallComeObserver != null) {
            videoCallComeObserver.update(null, fromUserUID);
        }
        else {
            Log.d(TAG, "收到了来自" + fromUserUID + "的取消视频聊天请求，但videoCallOutObserver==null，无法通知上层界面!");
        }
    }

    public static void onVideoCallRejected(final Context context, final String message, final Observer videoCallObserver)
    {
        System.out.println("NTMD:收到拒绝了！！！！！！！！！！！！！！");
        String fromUserUID = app.chat2.MessageSender.parseVideoResponseUid(message);

        // The observer receives the Integer 0 rather than a UID; fromUserUID is only used in the
        // log line.
        if (videoCallObserver != null)
            videoCallObserver.update(null, 0);
        else {
            Log.d(TAG, "收到了来自" + fromUserUID + "的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
        }
    }

    /**
     * Announces an incoming voice call, reading the caller UID with MessageTextHelper.plainTitle
     * rather than a dedicated call parser as the video path does.
     */
    public static void onVoiceCallRequest(final Context context, final String message, final Observer realTimeVoiceCallComeObserver, final Observer realTimeVoiceCallObserverFrg)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        String fromUserUID = MessageTextHelper.plainTitle(message);
        if (fromUserUID != null)
        {
            boolean foreground = MyApplication.getInstance().isAppInForeground();

            // In the foreground, the come observer takes precedence over the fragment observer;
            // the first one present gets the UID and the method returns. For example, foreground
            // with a null come observer and a set fragment observer notifies the fragment
            // observer.
            if (foreground == true)
            {
                if (realTimeVoiceCallComeObserver != null)
                {
                    Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
                    realTimeVoiceCallComeObserver.update(null, fromUserUID);
                    return;
                }
                if (realTimeVoiceCallObserverFrg != null)
                {
                    Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
                    realTimeVoiceCallObserverFrg.update(null, fromUserUID);
                    return;
                }
            }

            // Reached when the app is in the background or both observers are null, so the user is
            // told through a notification instead.
            Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，但聊天观察者对象为null，只能用Notification的方式通知用户了（isAppInForeground="
                    + foreground + "）！");

            // 観察者がいない場合は通知栏で通知
            RosterElementEntity fromUserInfo = imClientManager.getCacheProvider().findRosterElement(fromUserUID);
            NotificationMessages.showRealTimeChatRequestNotification(context, fromUserUID
                    , (fromUserInfo != null) ? fromUserInfo.getNickNameWithRemark() : "null("+fromUserUID+")");
        }
        else
        {
            Log.w(TAG, "收到了好友的[实时语音]聊天请求，但传过来的UID="+fromUserUID+",这中间肯定出错了！");
        }
    }

    /**
     * Reads the caller UID with MessageTextHelper.plainQuote and passes it to the observer; with
     * no observer, the cancellation is only logged.
     */
    public static void onVoiceCallCancelled(final Context context, final String message, final Observer realTimeVoiceCallComeObserver)
    {
        // 对方发过来 说自己取消了的好友实时语音聊天的请求
        String fromUserUID = MessageTextHelper.plainQuote(message);

        if (realTimeVoiceCallComeObserver != null) {
            realTimeVoiceCallComeObserver.update(null, fromUserUID);
        }
        else {
            Log.d(TAG, "收到了来自" + fromUserUID + "的取消实时语音聊天请求，但realTimeVoiceCallComeObserver==null，无法通知上层界面!");
        }
    }

    public static void onVoiceCallAccepted(final Context context, final String message, final Observer realTimeVoiceCallObserver)
    {
        // As in onVideoCallRejected, the observer below receives the Integer 0, and this UID from
        // plainContent only appears in the log line.
        String fromUserUID = MessageTextHelper.plainContent(message);

        // 同意了发过来的实时语音聊天请求
        if (realTimeVoiceCallObserver != null)
            realTimeVoiceCallObserver.update(null, 0);
        else
        {
            Log.d(TAG, "收到了来自" + fromUserUID + "的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
        }
    }

    /**
     * Both steps can run independently: the end observer, if present, gets the UID, and the
     * registered call screen, if present, shows the hint and finishes. The log line appears only
     * when no call screen exists, even if the observer ran.
     */
    public static void onVoiceCallEnded(final Context context, final String message, final Observer realTimeVoiceCallEndObserver)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        // 对方发过来的 说自己挂断了语音聊天
        String fromUserUID = MessageTextHelper.plainText(message);
        // 结束本方的实时语音通话
        if (realTimeVoiceCallEndObserver != null)
            realTimeVoiceCallEndObserver.update(null, fromUserUID);

        CallScreen screen = imClientManager.getCallback();
        if (screen != null)
        {
            screen.showHint(context.getString(R.string.partnet_exit_talk), true);
            screen.finish();
        } else
        {
            Log.d(TAG, "收到了来自" + fromUserUID + "的实时语音聊天：结束本次实时语音聊天指令.");
        }
    }

    /**
     * The parsed body is passed twice, as the message and as the last argument, matching
     * onSelfMessageEcho.
     */
    public static void onStrangerMessageReceived(final Context context, final String fingerPrint, final String message)
    {
        Log.d(TAG, ChatSender.parseGuestMsgBody(message).toString());

        // メッセージボディを解析
        MsgBody4Guest body = ChatSender.parseGuestMsgBody(message);
        // Stranger messages are handled with both flags set to true.
        // Non-roster one-to-one messages also end up here.
        GuestChatPresenter.handleGuestMessage(context, fingerPrint, body, 0, true, true, body);
    }

    /**
     * Uses the same group lookup as onGroupChatMessageReceived, but delivers through
     * GroupMessageHelper.processGroupMessage with the real fingerprint and the body passed again
     * as the last argument.
     */
    public static void onGroupMessageRelayed(final Context context, final String fingerPrint, final String message)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        Log.d(TAG, MessageSender.parseGroupMessage(message).toString());

        MsgBody4Group mb4g = MessageSender.parseGroupMessage(message);

        String bodyGid = mb4g.getT();
        GroupEntity ge = null;
        if (GroupEntity.isWorldChat(bodyGid))
            ge = GroupCache.createWorldChannelGroup();
        else
            ge = imClientManager.getGroupsProvider().findGroup(bodyGid);
        if (ge != null) {
            GroupMessageHelper.processGroupMessage(context, fingerPrint, ge.getG_id(), ge.getG_name(), mb4g, 0
                    , true, true, mb4g);
        } else {
            Log.w(TAG, "来自userid="+mb4g.getF()+"的群聊消息虽收到，但目标群"+bodyGid+"并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    /**
     * Handles an accepted group invitation: the parsed notice is added to the local group list, a
     * join notification is shown, and a system message naming the inviter is sent into that group.
     */
    public static void onGroupInvitationAccepted(final Context context, final String message)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        CMDBody4MyselfBeInvitedGroupResponse gChangeInfo = MessageSender.parseBeInvitedNotice(message);

        Log.d(TAG, gChangeInfo != null ? gChangeInfo.toString() : "null");

        // A notice that fails to parse yields null; it is logged and no group is added.
        if (gChangeInfo != null)
        {
            // Added before the notification and system message, both of which take the group id
            // and name from the same notice.
            imClientManager.getGroupsProvider().addGroup(gChangeInfo);

            NotificationMessages.showGroupJoinedNotification(context
                    , gChangeInfo.getG_name()
                    , gChangeInfo.getG_id());

            // The inviter's nickname is wrapped in double quotes at the start of the text.
            String groupEventsNotificationMessage = "\""+gChangeInfo.getInitveBeNickName()+"\"邀请您加入了群聊";
            GroupMessageHelper.sendGroupSystemMessage(context, gChangeInfo.getG_id()
                    , gChangeInfo.getG_name(), groupEventsNotificationMessage
                    , 0, true, true);
        }
        else
        {
            Log.w(TAG, "来自gid=null的加群成功通知，但ge==null，本条通知将被忽略！！");
        }
    }

    /**
     * Handles an MT47 group system notice. The group is resolved as usual and the body processed,
     * but the group stays in the local list, unlike MT48 and MT49.
     */
    public static void onGroupSystemMt47(final Context context, final String fingerPrint, final String message)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        MsgBody4Group mb4g = MessageSender.parseGroupMessage(message);

        Log.d(TAG, mb4g != null ? mb4g.toString() : null);

        String bodyGid = mb4g.getT();
        GroupEntity ge = null;
        if (GroupEntity.isWorldChat(bodyGid))
            ge = GroupCache.createWorldChannelGroup();
        else
            ge = imClientManager.getGroupsProvider().findGroup(bodyGid);
        if (ge != null) {
            // A null fingerprint is passed here, while onGroupMessageRelayed passes the real one;
            // the fingerPrint parameter only appears in the warning below.
            GroupMessageHelper.processGroupMessage(context, null, ge.getG_id(), ge.getG_name(), mb4g, 0
                    , true, true, mb4g);
        } else {
            Log.w(TAG, "来自userid="+fingerPrint+"的群聊系统MT47指令/通知虽收到，但目标群"+bodyGid+"并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    /**
     * Handles an MT48 group system notice. The notice is processed into the group chat, and the
     * group is then dropped from the local list.
     */
    public static void onGroupSystemMt48(final Context context, final String fingerPrint, final String message)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        MsgBody4Group mb4g = MessageSender.parseGroupMessage(message);

        Log.d(TAG, mb4g != null ? mb4g.toString() : null);

        String bodyGid = mb4g.getT();
        GroupEntity ge = null;
        if (GroupEntity.isWorldChat(bodyGid))
            ge = GroupCache.createWorldChannelGroup();
        else
            ge = imClientManager.getGroupsProvider().findGroup(bodyGid);
        if (ge != null) {
            // The group is removed only after processing, and only when it was found.
            GroupMessageHelper.processGroupMessage(context, null, ge.getG_id(), ge.getG_name(), mb4g, 0
                    , true, true, mb4g);
            // 从本地群列表里清除
            imClientManager.getGroupsProvider().removeGroup(ge.getG_id());
        } else {
            Log.w(TAG, "来自userid="+fingerPrint+"的群聊系统MT48指令/通知虽收到，但目标群"+bodyGid+"并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    /**
     * Same as onGroupSystemMt48, except the removal goes through MyApplication.from(context)
     * rather than the manager fetched at the top.
     */
    public static void onGroupSystemMt49(final Context context, final String fingerPrint, final String message)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        MsgBody4Group mb4g = MessageSender.parseGroupMessage(message);

        Log.d(TAG, mb4g != null ? mb4g.toString() : null);

        String bodyGid = mb4g.getT();
        GroupEntity ge = null;
        if (GroupEntity.isWorldChat(bodyGid))
            ge = GroupCache.createWorldChannelGroup();
        else
            ge = imClientManager.getGroupsProvider().findGroup(bodyGid);
        if (ge != null) {
            GroupMessageHelper.processGroupMessage(context, null, ge.getG_id(), ge.getG_name(), mb4g, 0
                    , true, true, mb4g);
            // 从本地群列表里清除
            MyApplication.from(context).getImManager().getGroupsProvider().removeGroup(ge.getG_id());
        } else {
            Log.w(TAG, "来自userid="+fingerPrint+"的群聊系统MT49指令/通知虽收到，但目标群"+bodyGid+"并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    /**
     * Handles an MT50 group system notice. After processing, the groups provider refreshes the
     * image timestamp of the resolved group, which for world chat is the group built by
     * GroupCache.
     */
    public static void onGroupSystemMt50(final Context context, final String fingerPrint, final String message)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        MsgBody4Group mb4g = MessageSender.parseGroupMessage(message);

        Log.d(TAG, mb4g != null ? mb4g.toString() : null);

        String bodyGid = mb4g.getT();
        GroupEntity ge = null;
        if (GroupEntity.isWorldChat(bodyGid))
            ge = GroupCache.createWorldChannelGroup();
        else
            ge = imClientManager.getGroupsProvider().findGroup(bodyGid);
        if (ge != null) {
            GroupMessageHelper.processGroupMessage(context, null, ge.getG_id(), ge.getG_name(), mb4g, 0
                    , true, true, mb4g);
            MyApplication.getInstance().getImManager().getGroupsProvider().refreshImageTimestamp(ge);
        } else {
            Log.w(TAG, "来自userid="+fingerPrint+"的群聊系统MT50指令/通知虽收到，但目标群"+bodyGid+"并不在我的群列表里，本条群消息将被忽略！！");
        }
    }

    /**
     * Applies a group rename: the cached group takes the new name, a system message carrying the
     * server's notification text is sent, and a local broadcast announces the group's current id
     * and name.
     */
    public static void onGroupNameChanged(final Context context, final String message)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        CMDBody4GroupNameChangedNotification gChangeNameNotify = MessageSender.parseGroupNameChanged(message);

        Log.d(TAG, gChangeNameNotify != null ? gChangeNameNotify.toString() : null);

        // 群ＩＤ解析
        String gid = gChangeNameNotify.getGid();

        // Unlike the message handlers, world chat is not special-cased here, so its id must be
        // present in the local group list.
        GroupEntity ge = imClientManager.getGroupsProvider().findGroup(gid);
        if (ge != null) {
            // A new name rejected by isEmptyString leaves the old name in place, but the system
            // message and broadcast still go out using whatever name the group holds.
            if (StringUtils.isEmptyString(gChangeNameNotify.getNnewGroupName(), true) == false)
            {
                // 群名を変える
                ge.setG_name(gChangeNameNotify.getNnewGroupName());
            }
            // The notice text is taken from the server notification as is, not built locally as in
            // onGroupInvitationAccepted.
            String groupEventsNotificationMessage = gChangeNameNotify.getNotificationContent();
            GroupMessageHelper.sendGroupSystemMessage(context, ge.getG_id(), ge.getG_name()
                    , groupEventsNotificationMessage, 0, true, true);
            // 群名变更广播通知
            LocalBroadcastHelper.sendGroupNameBroadcast(MyApplication.getInstance(), ge.getG_id(), ge.getG_name());
        }
        else
        {
            Log.w(TAG, "来自gid="+gid+"的群名被改通知，但ge==null，本条通知将被忽略！！");
        }
    }

    /**
     * Unlike onOneToOneChatReceived, there is no roster check. The cache lookup result, null when
     * the sender is not cached, goes straight to IncomingMessageHandler.handleReceivedMessage.
     */
    public static void onFriendMessageReceived(final Context context, final String msgFrom, final String fingerPrint, final String message, final Observer uiMessageObserver, final Observer uiPresenceObserver)
    {
        IMClientManager imClientManager = MyApplication.getInstance().getImManager();

        RosterElementEntity rosterElement = imClientManager.getCacheProvider().findRosterElement(msgFrom);
        // Handled before the observer is told, so the observer receives the sender id only after
        // handleReceivedMessage returns.
        IncomingMessageHandler.handleReceivedMessage
                (context, fingerPrint, rosterElement, message, 0, true, true);
        // The open chat screen refreshes its list.
        if (uiMessageObserver != null)
            uiMessageObserver.update(null, msgFrom);
    }
}
