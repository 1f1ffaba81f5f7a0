/*
 * Holds one process-wide flag for whether a voice call is active. It is volatile, so a write on
 * one thread is seen by reads on other threads.
 */
package app.call;

/**
 * 当前是否处于实时语音通话中（视频来电时据此提示"忙"）.
 */
public final class CallStatus {
    private static volatile boolean voiceChatting = false;

    private CallStatus() {
    }

    public static boolean isVoiceChatting() {
        return voiceChatting;
    }

    public static void setVoiceChatting(boolean chatting) {
        voiceChatting = chatting;
    }
}
