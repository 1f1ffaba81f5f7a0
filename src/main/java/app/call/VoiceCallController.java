package app.call;

/**
 * 实时语音通话的状态与应答：来电提示（VoiceCallRequestObserver）通过它应答对方.
 */
public interface VoiceCallController {
    /** 是否正在呼叫、振铃或通话中. */
    boolean isBusy();

    /** 应答对方的语音通话请求：accept为false时拒绝. */
    void sendCallResponse(boolean accept, String friendUid, int reason);

    /** 来电振铃开始（true）或结束（false）. */
    void setRingingState(boolean ringing);
}
