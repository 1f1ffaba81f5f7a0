/*
 * Confirmation box shown before a voice call starts. It names the friend by remark name, or by uid
 * when the friend is not cached, and passes the choice to the subclass's onAccept or onCancel.
 */
package com.renvovan.rbchat.logic.chat_friend.vv;

import android.app.Activity;
import android.app.AlertDialog;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;

/**
 * 发起实时语音通话前的确认框.
 */
public abstract class VoiceCallDialog {
    private final Activity activity;
    private final String friendUid;

    public VoiceCallDialog(Activity activity, String friendUid) {
        this.activity = activity;
        this.friendUid = friendUid;
    }

    public void show() {
        RosterElementEntity friend = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement(friendUid);
        String name = friend != null ? friend.getNickNameWithRemark() : friendUid;
        // The cancel listener covers back and taps outside, so onCancel runs for every way of
        // closing except the call button.
        new AlertDialog.Builder(activity)
                .setTitle("语音通话")
                .setMessage("确定要与 " + name + " 进行实时语音通话吗？")
                .setPositiveButton("呼叫", (d, w) -> onAccept())
                .setNegativeButton("取消", (d, w) -> onCancel())
                .setOnCancelListener(d -> onCancel())
                .show();
    }

    /**
     * Called when the call button is pressed.
     */
    protected abstract void onAccept();

    protected abstract void onCancel();
}
