/*
 * Runs one voice call at a time as a four-state machine (idle, calling, ringing, talking) and
 * shows it in a bar laid over the bottom of the activity. An outgoing call sends command 31 and
 * waits for the connector's accept observer. An incoming call enters ringing through
 * setRingingState and is answered through sendCallResponse. Either side ends the call through
 * hangUp, directly or through the connector's end observer. setState is the only place the state
 * changes after construction; it also updates the shared voice-chatting flag and the bar, and it
 * forgets the peer when returning to idle.
 */
package app.voip;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;

import app.call.CallStatus;
import app.chat.receiver.MessageSender;

/**
 * 实时语音通话的实现：通话信令走IM指令（31 请求、32 取消/拒绝、34 同意、35 结束），
 * 状态显示在界面底部的提示条上（"挂断"按钮结束通话）.
 */
public class VoiceChatControllerImpl implements VoiceChatController {
    /**
     * Any state except IDLE makes isBusy true, while only TALKING sets the shared voice-chatting
     * flag.
     */
    private static final int IDLE = 0, CALLING = 1, RINGING = 2, TALKING = 3;

    private final Activity activity;
    private final LinearLayout bar;
    private final TextView statusView;
    private int state = IDLE;
    private String peerUid = null;

    public VoiceChatControllerImpl(Activity activity) {
        this.activity = activity;
        bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.parseColor("#CC000000"));
        statusView = new TextView(activity);
        statusView.setTextColor(Color.WHITE);
        // Converts 10dp to pixels, e.g. 20px at density 2.
        int pad = (int) (10 * activity.getResources().getDisplayMetrics().density);
        statusView.setPadding(pad, pad, pad, pad);
        // A zero width with weight 1 gives the status text all the width left beside the button.
        bar.addView(statusView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button hangUpBtn = new Button(activity);
        hangUpBtn.setText("挂断");
        hangUpBtn.setOnClickListener(v -> hangUp(true));
        bar.addView(hangUpBtn);
        // The bar stays hidden until setState moves out of IDLE.
        bar.setVisibility(View.GONE);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The bar is laid over the bottom of the activity's content frame; without that frame it
        // is never shown, though calls still change state.
        if (content != null)
            content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // 对方同意了本方发起的通话
        MyApplication.getInstance().getImManager().getChatConnector()
                .setRealTimeVoiceCallOutObserver((o, arg) -> onPeerAccepted());
        // 对方挂断了通话
        MyApplication.getInstance().getImManager().getChatConnector()
                .setRealTimeVoiceCallEndObserver((o, arg) -> hangUp(false));
    }

    @Override
    public ViewGroup getChatController() {
        return bar;
    }

    @Override
    public boolean isBusy() {
        return state != IDLE;
    }

    @Override
    public void startCall(boolean sendRequest, String friendUid, int reason) {
        peerUid = friendUid;
        // With sendRequest false the state still becomes CALLING, but no request command is sent.
        if (sendRequest)
            MessageSender.sendMessage(activity, friendUid, localUid(), true, 31);
        setState(CALLING, "正在呼叫，等待对方接听...");
    }

    @Override
    public void hangUp(boolean notifyPeer) {
        // The command depends on how far the call got: 32 before it is answered, 35 once talking.
        // Nothing is sent from IDLE, with no peer, or when notifyPeer is false, which is the path
        // taken when the peer ended the call.
        if (notifyPeer && peerUid != null) {
            if (state == CALLING || state == RINGING)
                MessageSender.sendMessage(activity, peerUid, localUid(), true, 32);
            else if (state == TALKING)
                MessageSender.sendMessage(activity, peerUid, localUid(), true, 35);
        }
        setState(IDLE, null);
    }

    @Override
    public void sendCallResponse(boolean accept, String friendUid, int reason) {
        peerUid = friendUid;
        // Accepting replies 34 and goes straight to TALKING; rejecting replies 32 and returns to
        // IDLE, which also forgets the peer.
        MessageSender.sendMessage(activity, friendUid, localUid(), true, accept ? 34 : 32);
        if (accept)
            setState(TALKING, "语音通话中");
        else
            setState(IDLE, null);
    }

    @Override
    public void setRingingState(boolean ringing) {
        // Stopping the ring resets only a call that is still RINGING, so it cannot end a call
        // already answered.
        if (ringing)
            setState(RINGING, "对方邀请您语音通话");
        else if (state == RINGING)
            setState(IDLE, null);
    }

    private void onPeerAccepted() {
        // An accept that arrives after the call was cancelled or already answered is ignored.
        if (state == CALLING)
            setState(TALKING, "语音通话中");
    }

    private void setState(int newState, String text) {
        state = newState;
        CallStatus.setVoiceChatting(newState == TALKING);
        statusView.setText(text);
        bar.setVisibility(newState == IDLE ? View.GONE : View.VISIBLE);
        // Clearing the peer on IDLE keeps a later hangUp from messaging the peer of a finished
        // call.
        if (newState == IDLE)
            peerUid = null;
    }

    private static String localUid() {
        RosterElementEntity u = MyApplication.getInstance().getImManager().getLocalUserInfo();
        // Returns null when no local user is known.
        return u == null ? null : u.getUser_uid();
    }
}
