package app.voip;

import android.view.ViewGroup;

import app.call.VoiceCallController;

/**
 * 好友聊天界面中的实时语音通话：发起、挂断，以及界面底部的通话提示条.
 */
public interface VoiceChatController extends VoiceCallController {
    /** 界面底部的通话提示条（通话或振铃时显示）. */
    ViewGroup getChatController();

    /** 向好友发起语音通话. */
    void startCall(boolean sendRequest, String friendUid, int reason);

    /** 结束（或取消）当前通话；notifyPeer为true时通知对方. */
    void hangUp(boolean notifyPeer);
}
