package com.renvovan.rbchat.logic.chat_friend.vv;

import android.app.Activity;
import android.app.AlertDialog;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;

import app.call.CallStatus;
import app.chat.receiver.MessageSender;

/**
 * 好友发来实时语音通话请求时的来电提示：接听（回复34）、拒绝（回复32）或暂时隐藏.
 */
public class VoiceCallComeDialog {
    private static volatile boolean beingCalled = false;

    private final Activity activity;
    private final String friendUid;
    private AlertDialog dialog = null;

    public VoiceCallComeDialog(Activity activity, String friendUid) {
        this.activity = activity;
        this.friendUid = friendUid;
    }

    /** 当前是否有来电提示正在等待应答. */
    public static boolean isBeingCalled() {
        return beingCalled;
    }

    public void show() {
        beingCalled = true;
        RosterElementEntity friend = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement(friendUid);
        String name = friend != null ? friend.getNickNameWithRemark() : friendUid;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("语音通话")
                .setMessage(name + " 邀请您进行实时语音通话")
                .setPositiveButton("接听", (d, w) -> onAccepted())
                .setNegativeButton("拒绝", (d, w) -> onRejected())
                .setNeutralButton("稍后", (d, w) -> onHidden())
                .setCancelable(false)
                .show();
    }

    /** 对方取消了请求. */
    public void cancel() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        onCanceled();
    }

    protected void onAccepted() {
        beingCalled = false;
        MessageSender.sendMessage(activity, friendUid, localUid(), true, 34);
        CallStatus.setVoiceChatting(true);
    }

    protected void onRejected() {
        beingCalled = false;
    }

    protected void onCanceled() {
        beingCalled = false;
    }

    protected void onHidden() {
    }

    private static String localUid() {
        RosterElementEntity u = MyApplication.getInstance().getImManager().getLocalUserInfo();
        return u == null ? null : u.getUser_uid();
    }
}
