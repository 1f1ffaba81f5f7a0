/*
 * Incoming voice call prompt built on an AlertDialog. It has accept, reject and later buttons, and
 * back cannot cancel it. A static flag marks that some prompt is waiting. show sets the flag and
 * registers an observer that closes the prompt when the caller cancels. The base accept, reject
 * and cancel hooks all go through answered, which clears both. Subclasses override these hooks to
 * send the replies; an override that skips super leaves the flag and the observer in place.
 */
package com.renvovan.rbchat.logic.chat_friend.vv;

import android.app.Activity;
import android.app.AlertDialog;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;

/**
 * 好友发来实时语音通话请求时的来电提示：接听、拒绝或暂时隐藏（应答由子类发出）；对方取消时自动关闭.
 */
public class VoiceCallComeDialog {
    /**
     * Static and volatile, so it is shared by all instances and can be read from any thread.
     * onHidden leaves it set, so a hidden prompt still counts as waiting.
     */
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
        // 对方取消请求（32）时关闭本提示
        MyApplication.getInstance().getImManager().getChatConnector().setVideoCallObserver((o, arg) -> cancel());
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
        // Guarded because a cancel may arrive after a button has closed the dialog, or before show
        // has built it.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        onCanceled();
    }

    protected void onAccepted() {
        answered();
    }

    protected void onRejected() {
        answered();
    }

    protected void onCanceled() {
        answered();
    }

    private void answered() {
        beingCalled = false;
        MyApplication.getInstance().getImManager().getChatConnector().setVideoCallObserver(null);
    }

    /**
     * Empty by default: the flag and the observer stay in place, so the caller's cancel still
     * reaches cancel().
     */
    protected void onHidden() {
    }
}
