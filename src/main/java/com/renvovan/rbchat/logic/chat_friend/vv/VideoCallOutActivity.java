/*
 * Outgoing video call screen. It shows who is being called with a cancel button, registers an
 * observer for the friend's acceptance and then sends the call request. On acceptance it opens the
 * video chat and closes. The cancel button and acceptance both end in finish, which removes the
 * observer and sends the cancel message unless the call was answered.
 */
package com.renvovan.rbchat.logic.chat_friend.vv;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eva.android.widget.BaseActivity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;

import app.chat2.MessageSender;
import app.image.IntentFactory;
import session.ImSessionManager;

/**
 * 向好友发起视频通话：发出请求（17）并等待应答，对方同意后进入通话界面，取消时发出18.
 */
public class VideoCallOutActivity extends BaseActivity {
    private String friendUid;
    /**
     * Set before finish on acceptance, so finish does not also send the cancel message.
     */
    private boolean answered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        friendUid = IntentFactory.readFriendUidForInit(getIntent());
        RosterElementEntity friend = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement(friendUid);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView hint = new TextView(this);
        // Falls back to the raw uid when the friend is not in the roster cache.
        hint.setText("正在呼叫 " + (friend != null ? friend.getNickNameWithRemark() : friendUid) + "...");
        root.addView(hint);
        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(v -> finish());
        root.addView(cancel);
        setContentView(root);

        // Registered before the request is sent, so an acceptance that arrives quickly still
        // reaches onAccepted.
        MyApplication.getInstance().getImManager().getChatConnector().setVideoCallOutObserver((o, arg) -> onAccepted());
        MessageSender.sendFriendOp17(this, friendUid, localUid());
    }

    private void onAccepted() {
        answered = true;
        // Long.parseLong throws if friendUid is null or not numeric.
        ImSessionManager.startVideoChat(this, 2, Long.parseLong(friendUid), null);
        finish();
    }

    @Override
    public void finish() {
        // Cleared first, so a late acceptance does not call onAccepted on a screen that is
        // closing.
        MyApplication.getInstance().getImManager().getChatConnector().setVideoCallOutObserver(null);
        if (!answered)
            MessageSender.sendFriendOp18(this, friendUid, localUid());
        super.finish();
    }

    private static String localUid() {
        RosterElementEntity u = MyApplication.getInstance().getImManager().getLocalUserInfo();
        // Null when there is no local user; the request and cancel messages then get a null sender
        // uid.
        return u == null ? null : u.getUser_uid();
    }
}
