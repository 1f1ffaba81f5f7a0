/*
 * Posts status-bar notifications for chat, friend and group events. Each show method builds its
 * texts from string resources or literals with MessageFormat and gets a target Intent from
 * IntentFactory. It then calls NotificationHelper.showNotification under one of the fixed ids
 * declared here. cancelAllNotifications clears each of those ids, plus id 6.
 */
package app.image;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanbevex.yzn_pro.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;

import java.text.MessageFormat;

import util.StringUtils;

public abstract class NotificationMessages {

    // - notify id列表
    /** 通知类别id（使用场景：收到新好友请求时） */
    public final static int NOTIFICATION_ID_sns_addfriendrequest = 1;
    /** 通知类别id（使用场景：添加好友请求被服务端拒绝时） */
    public final static int NOTIFICATION_ID_major_new_version = 2;
    /** 通知类别id（使用场景：收到添加好友成功时） */
    public final static int NOTIFICATION_ID_sns_addfriendok = 3;
    /** 通知类别id（使用场景：收到拒绝添加好友通知时） */
    public final static int NOTIFICATION_ID_sns_addfriendreject = 4;
    /** 通知类别id（使用场景：收到视频聊天请求时） */
    public final static int NOTIFICATION_ID_video_chat_request = 5;
    /** 通知类别id（使用场景：收到信息聊天消息时） */
    public final static int NOTIFICATION_ID_text_chatting_message = 7;

    /** 通知类别id（使用场景：收到实时聊天请求时） */
    public final static int NOTIFICATION_ID_real_time_chat_request = 9;
    /** 通知类别id（使用场景：收到临时聊天消息时） */
    public final static int NOTIFICATION_ID_temp_text_chatting_message = 10;
    /** 通知类别id（使用场景：收到群聊消息时） */
    public final static int NOTIFICATION_ID_bbs_text_chatting_message = 11;
    /** 通知类别id（使用场景：被拉进群时） */
    public final static int NOTIFICATION_ID_beinvited_group = 12;

    /**
     * 取消所有之前的通知栏通知。
     *
     * @param ctx 上下文对象
     */
    public static void cancelAllNotifications(Context ctx) {
        // A null NotificationManager skips all cancels.
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != notificationManager) {
            notificationManager.cancel(NOTIFICATION_ID_sns_addfriendrequest);
            notificationManager.cancel(NOTIFICATION_ID_major_new_version);
            notificationManager.cancel(NOTIFICATION_ID_sns_addfriendok);
            notificationManager.cancel(NOTIFICATION_ID_sns_addfriendreject);
            notificationManager.cancel(NOTIFICATION_ID_video_chat_request);
            // Id 6 is cancelled as well, although no constant in this class names it.
            notificationManager.cancel(6);
            notificationManager.cancel(NOTIFICATION_ID_text_chatting_message);
            notificationManager.cancel(NOTIFICATION_ID_real_time_chat_request);
            notificationManager.cancel(NOTIFICATION_ID_temp_text_chatting_message);
            notificationManager.cancel(NOTIFICATION_ID_bbs_text_chatting_message);
            notificationManager.cancel(NOTIFICATION_ID_beinvited_group);
        }
    }

    /**
     * shouldHide chooses between resource texts, which format the sender and summary, and a
     * visible form that shows the group name as title. Example: shouldHide false, senderName "Ann"
     * and summary "hi" give the content text "Ann 说:hi".
     */
    public static void showGroupChatNotification(Context ctx, boolean shouldHide, int msgType, String fingerPrint, String senderName, String gid, String groupName) {
        String textSummary = MessageExt.parseMessageContentPreview(ctx, fingerPrint, msgType);
        // When util.StringUtils.isEmpty(senderName, true) holds, the visible form gets no sender
        // prefix. The hidden form still passes senderName to the format.
        boolean isPrivateChat = StringUtils.isEmpty(senderName, true);
        String senderPrefix = (isPrivateChat ? "" : (senderName + " 说:"));

        String tickerTitle = shouldHide ?
                ctx.getResources().getString(R.string.notification_bbs_text_chatting_message_ticker_text) :
                "收到1条群聊消息!";
        String contentTitle = shouldHide ?
                ctx.getResources().getString(R.string.notification_bbs_text_chatting_message_info_title)
                : groupName;
        String contentText = shouldHide ?
                MessageFormat.format(ctx.getResources().getString(R.string.notification_bbs_text_chatting_message_info_text), senderName, textSummary)
                : (senderPrefix + textSummary);

        Intent intent = IntentFactory.newGroupChattingIntent(ctx, gid, groupName);

        // The final flags are autoCancel true, ring true and vibrate false. The notification opens
        // the group chat for gid.
        NotificationHelper.showNotification(NotificationMessages.NOTIFICATION_ID_bbs_text_chatting_message, ctx, intent, R.drawable.main_alarms_bbschat_message_icon, tickerTitle, contentTitle, contentText, true, true, false);
    }

    public static void showTempChatNotification(Context ctx, int msgType, String fingerPrint, String fromUid, String fromNickName) {
        String textSummary = MessageExt.parseMessageContentPreview(ctx, fingerPrint, msgType);

        String tickerTitle = ctx.getResources().getString(R.string.notification_temp_text_chatting_message_ticker_text);
        String contentTitle = ctx.getResources().getString(R.string.notification_temp_text_chatting_message_info_title);
        // fromNickName and the preview of the message are filled into the resource text. Tapping
        // opens a temporary chat with fromUid.
        String contentText = MessageFormat.format(ctx.getResources().getString(R.string.notification_temp_text_chatting_message_info_text), fromNickName, textSummary);

        Intent intent = IntentFactory.newTempChattingIntent(ctx, fromUid, fromNickName);

        NotificationHelper.showNotification(NotificationMessages.NOTIFICATION_ID_temp_text_chatting_message, ctx, intent, R.drawable.main_alarms_tenpchat_message_icon, tickerTitle, contentTitle, contentText, true, true, false);
    }

    /**
     * 显示添加好友请求被对方拒绝的通知（状态栏通知）。
     *
     * @param ctx           上下文对象
     * @param friendRosterItem RosterElementEntity
     */
    public static void showAddFriendRejectedNotification(Context ctx, RosterElementEntity friendRosterItem) {
        Intent intent = IntentFactory.newFriendInfoIntent(ctx, friendRosterItem);

        // The nickname of the entity is formatted into both the ticker and the text. Tapping opens
        // that friend's info page.
        NotificationHelper.showNotification(NotificationMessages.NOTIFICATION_ID_sns_addfriendreject, ctx, intent, R.drawable.main_alarms_sns_addfriendreject2r_message_icon, MessageFormat.format(ctx.getResources().getString(R.string.notification_sns_add_friend_reject_ticker_text), friendRosterItem.getNickname()), ctx.getResources().getString(R.string.notification_sns_add_friend_reject_info_title), MessageFormat.format(ctx.getResources().getString(R.string.notification_sns_add_friend_reject_info_text), friendRosterItem.getNickname()), true, true, false);
    }

    /**
     * 显示添加好友请求被服务端拒绝的通知（状态栏通知）。
     *
     * @param ctx 上下文对象
     */
    public static void showServerErrorNotification(Context ctx, String errorMsg) {
        // An empty Intent is used, so tapping has no specific target. errorMsg is shown as the
        // content text without formatting.
        Intent intent = new Intent();

        NotificationHelper.showNotification(NotificationMessages.NOTIFICATION_ID_major_new_version, ctx, intent, R.drawable.main_alarms_system_message_icon, ctx.getResources().getString(R.string.notification_sns_add_friend_response_from_server_error_ticker_text), ctx.getResources().getString(R.string.notification_sns_add_friend_response_from_server_error_info_title), errorMsg, true, true, false);
    }

    /**
     * 显示已被拉进群聊通知（状态栏通知）。
     *
     * @param ctx       上下文对象
     * @param groupName 群名
     * @param gid       the gid
     */
    public static void showGroupJoinedNotification(Context ctx, String groupName, String gid) {
        Intent intent = IntentFactory.newGroupChattingIntent(ctx, gid, groupName);

        // The ticker and the text are literal strings quoting groupName. Tapping opens that
        // group's chat.
        NotificationHelper.showNotification(NotificationMessages.NOTIFICATION_ID_beinvited_group, ctx, intent, R.drawable.main_alarms_sns_addfriendok_message_icon, "您已加入群聊\"" + groupName + "\"", "已加入群聊", "您已加入群聊\"" + groupName + "\"，点击进入...", true, true, false);
    }

    /**
     * 显示添加好友请求被接受通知（状态栏通知）。
     *
     * @param ctx           上下文对象
     * @param friendNickName nickName
     * @param friendUid      uid
     */
    public static void showAddFriendSuccessNotification(Context ctx, String friendNickName, String friendUid) {
        Intent intent = IntentFactory.newFriendChattingIntent(ctx, friendUid);

        // Tapping opens a chat with the new friend, with ring on and vibrate off.
        NotificationHelper.showNotification(NotificationMessages.NOTIFICATION_ID_sns_addfriendok, ctx, intent, R.drawable.main_alarms_sns_addfriendok_message_icon, MessageFormat.format(ctx.getResources().getString(R.string.notification_sns_add_friend_success_ticker_text), friendNickName), ctx.getResources().getString(R.string.notification_sns_add_friend_success_info_title), MessageFormat.format(ctx.getResources().getString(R.string.notification_sns_add_friend_success_info_text), friendNickName), true, true, false);
    }

    /**
     * 显示添加好友请求通知（状态栏通知）。
     *
     * @param ctx           上下文对象
     * @param friendNickName 请求方的信息
     */
    public static void showAddFriendRequestNotification(Context ctx, RosterElementEntity friendNickName) {
        Intent intent = IntentFactory.newFriendReqProcessIntent(ctx, friendNickName);

        // The parameter named friendNickName is the requester's roster entity. Its getNickname()
        // value fills both formatted texts, and tapping opens the request-handling page.
        NotificationHelper.showNotification(NotificationMessages.NOTIFICATION_ID_sns_addfriendrequest, ctx, intent, R.drawable.main_alarms_sns_addfriendrequest_message_icon, MessageFormat.format(ctx.getResources().getString(R.string.notification_sns_add_friend_reauest_ticker_text), friendNickName.getNickname()), ctx.getResources().getString(R.string.notification_sns_add_friend_reauest_info_title), MessageFormat.format(ctx.getResources().getString(R.string.notification_sns_add_friend_reauest_info_text), friendNickName.getNickname()), true, true, false);
    }

    /**
     * 显示实时聊天请求通知（状态栏通知）。
     *
     * @param ctx           上下文对象
     * @param friendUid      uid
     * @param friendNickName 来自呼叫方的nickName
     */
    public static void showRealTimeChatRequestNotification(Context ctx, String friendUid, String friendNickName) {
        // The call intent carries true and the current time, taken when the notification is built.
        // This is one of the two methods that turn vibration on.
        Intent intent = IntentFactory.newFriendChattingCallIntent(ctx, friendUid, true, System.currentTimeMillis());

        NotificationHelper.showNotification(NotificationMessages.NOTIFICATION_ID_real_time_chat_request, ctx, intent, R.drawable.main_alarms_chat_opr_realtime_voice_icon, MessageFormat.format(ctx.getResources().getString(R.string.notification_real_time_chat_request_ticker_text), friendNickName), ctx.getResources().getString(R.string.notification_real_time_chat_request_info_title), MessageFormat.format(ctx.getResources().getString(R.string.notification_real_time_chat_request_info_text), friendNickName), true, true, true);
    }

    /**
     * 显示文本聊天消息通知（状态栏通知）。
     *
     * @param ctx     上下文对象
     * @param friendUid uid
     * @param msg       消息内容
     */
    public static void showTextChatNotification(Context ctx, String friendUid, String friendNickName, String msg) {
        Intent intent = IntentFactory.newFriendChattingIntent(ctx, friendUid);

        // msg is formatted into the ticker with the nickname and shown as the content text. This
        // is the only method here that posts with ring off.
        NotificationHelper.showNotification(NotificationMessages.NOTIFICATION_ID_text_chatting_message, ctx, intent, R.drawable.main_alarms_chat_message_icon, MessageFormat.format(ctx.getResources().getString(R.string.notification_text_chatting_message_ticker_text), friendNickName, msg), MessageFormat.format(ctx.getResources().getString(R.string.notification_text_chatting_message_info_title), friendNickName), msg, true, false, false);
    }

    /**
     * 显示视频聊天请求通知（状态栏通知）。
     *
     * @param ctx           上下文对象
     * @param friendUid      uid
     * @param friendNickName 来自呼叫方的nickName
     */
    public static void showVideoChatRequestNotification(Context ctx, String friendUid, String friendNickName) {
        // Unlike the real-time request, this one opens the plain friend chat intent, not a call
        // intent. Vibration is on.
        Intent intent = IntentFactory.newFriendChattingIntent(ctx, friendUid);

        NotificationHelper.showNotification(NotificationMessages.NOTIFICATION_ID_video_chat_request, ctx, intent, R.drawable.main_alarms_chat_opr_realtime_video_icon, MessageFormat.format(ctx.getResources().getString(R.string.notification_video_and_voice_chat_request_ticker_text), friendNickName), ctx.getResources().getString(R.string.notification_video_and_voice_chat_request_info_title), MessageFormat.format(ctx.getResources().getString(R.string.notification_video_and_voice_chat_request_info_text), friendNickName), true, true, true);
    }
}
