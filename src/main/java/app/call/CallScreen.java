/*
 * Lets IM message handling drive the open call screen: close it, show a hint with an optional end
 * sound, or switch between the video and voice views.
 */
package app.call;

/**
 * 正在进行中的音视频通话界面：收到对方的挂断、切换等指令时由IM消息处理调用.
 */
public interface CallScreen {
    void finish();

    /** 显示提示文字，playEndSound为true时同时播放结束提示音. */
    void showHint(String hint, boolean playEndSound);

    /** 切换到视频通话界面. */
    void showVideoChatting(boolean ignoreCheck);

    /** 切换到仅语音通话界面. */
    void showVoiceChatting(boolean ignoreCheck);
}
