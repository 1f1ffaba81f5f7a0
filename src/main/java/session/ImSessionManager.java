/*
 * Keeps the audio/video account id in AccountManager.myAccount in step with the logged-in user,
 * and opens VideoActivityNew as the callee for an incoming call. The shared instance is created
 * lazily under the class lock.
 */
package session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renvovan.rbchat.logic.chat_friend.vv.VideoActivityNew;

import net.x52im.rainbowav.sdk.AccountManager;

/**
 * 实时音视频会话管理：登录后把当前用户绑定为音视频账号，注销时解除；接听来电时打开通话界面。
 */
public class ImSessionManager {
    private static ImSessionManager instance;

    public static synchronized ImSessionManager getInstance(Context context) {
        if (instance == null)
            instance = new ImSessionManager();
        return instance;
    }

    /** 把uid绑定为音视频通话中的本方账号。 */
    public void bindUser(String uid) {
        // uid must be a decimal number within long range; otherwise Long.parseLong throws
        // NumberFormatException and the account is left unchanged.
        AccountManager.myAccount = Long.parseLong(uid);
    }

    public void stop() {
        AccountManager.myAccount = 0;
    }

    /**
     * 作为接听方打开与toAccount的通话界面。
     *
     * @param chatType 1：语音，2：视频
     */
    public static void startVideoChat(Activity activity, int chatType, long toAccount, String nickname) {
        Intent intent = new Intent(activity, VideoActivityNew.class);
        intent.putExtra("receive", true);
        intent.putExtra("toAccount", toAccount);
        intent.putExtra("type", chatType);
        activity.startActivity(intent);
    }
}
