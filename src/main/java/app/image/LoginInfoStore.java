package app.image;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvovan.rbchat.logic.main.loginimpl.LoginInfoToSave;

/**
 * The saved login (name, password, auto login) and the user's local switches: message tones (for
 * the whole app and per chat), group nicknames, and when friend requests were last read.
 *
 * A chat is keyed by the friend's uid or the group's gid; the world channel uses "-1". The
 * message-tone flag of a chat is one value whichever name reads it (tone open, notification or
 * alert enabled, session counted): true until the user mutes the chat.
 */
public abstract class LoginInfoStore {

    private static final String PREFS_NAME = "__login_info_store__";
    private static final String KEY_LOGIN_INFO = "login_info";
    private static final String KEY_MSG_TONE = "msg_tone_open";
    private static final String KEY_MSG_TONE_PREFIX = "msg_tone_open_";
    private static final String KEY_SHOW_NICKNAME_PREFIX = "show_group_nickname_";
    private static final String KEY_FRIEND_REQ_READ_TIME = "friend_req_last_read_time";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ================= 登录信息 =================
    public static void saveLoginInfo(Context context, LoginInfoToSave info) {
        prefs(context).edit().putString(KEY_LOGIN_INFO, LoginInfoToSave.toJSON(info)).apply();
    }

    /** The saved login, or null when none was saved. */
    public static LoginInfoToSave load(Context context) {
        String json = prefs(context).getString(KEY_LOGIN_INFO, null);
        return json == null ? null : LoginInfoToSave.fromJSON(json);
    }

    // ================= 通用开关 =================
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    // ================= 消息提示音 =================
    /** 整个APP的新消息提示音. */
    public static boolean isMsgToneOpen(Context context) {
        return getBoolean(context, KEY_MSG_TONE, true);
    }

    public static void setMsgToneOpen(Context context, boolean open) {
        putBoolean(context, KEY_MSG_TONE, open);
    }

    /** 某个聊天（好友、群或世界频道"-1"）的新消息提示. */
    public static boolean isMsgToneOpen(Context context, String id) {
        return getBoolean(context, KEY_MSG_TONE_PREFIX + id, true);
    }

    public static void setMsgToneOpen(Context context, boolean open, String id) {
        putBoolean(context, KEY_MSG_TONE_PREFIX + id, open);
    }

    public static boolean isNotificationEnabled(Context context, String id) {
        return isMsgToneOpen(context, id);
    }

    public static void setNotificationEnabled(Context context, boolean open, String id) {
        setMsgToneOpen(context, open, id);
    }

    public static boolean isMessageAlertEnabled(Context context, String uid) {
        return isMsgToneOpen(context, uid);
    }

    public static boolean isGroupAlarmEnabled(Context context, String gid) {
        return isMsgToneOpen(context, gid);
    }

    public static boolean isGroupMsgToneOpen(Context context, String gid) {
        return isMsgToneOpen(context, gid);
    }

    public static void setGroupMsgToneOpen(Context context, boolean open, String gid) {
        setMsgToneOpen(context, open, gid);
    }

    /** A muted chat's unread messages do not count in the total. */
    public static boolean isSessionValid(Context context, String id) {
        return isMsgToneOpen(context, id);
    }

    // ================= 群昵称 =================
    /** 在群聊中显示成员昵称. */
    public static boolean isShowGroupNickname(Context context, String gid) {
        return getBoolean(context, KEY_SHOW_NICKNAME_PREFIX + gid, true);
    }

    public static void setShowGroupNickname(Context context, boolean show, String gid) {
        putBoolean(context, KEY_SHOW_NICKNAME_PREFIX + gid, show);
    }

    public static boolean isShowSenderName(Context context, String gid) {
        return isShowGroupNickname(context, gid);
    }

    // ================= 好友请求 =================
    /** 最近一次查看好友请求列表时最新请求的时间. */
    public static long getLastReadTime(Context context) {
        return prefs(context).getLong(KEY_FRIEND_REQ_READ_TIME, 0);
    }

    public static void setLastReadTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_FRIEND_REQ_READ_TIME, time).apply();
    }
}
