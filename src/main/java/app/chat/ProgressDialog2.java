/*
 * Wraps one timed progress dialog per revoke. show records which message is being waited for,
 * close dismisses the dialog when that message's result arrives or when forced, and a timeout
 * drops the reference.
 */
package app.chat;

import android.app.Activity;

import com.eva.android.widget.TimeoutProgressDialog;

/**
 * 消息撤回等待结果时的进度提示：show后若在超时时间内没有close，则关闭并回调onTimeout.
 */
public class ProgressDialog2 {
    private static final int TIMEOUT = 15 * 1000;

    private final Activity activity;
    private TimeoutProgressDialog dialog = null;
    /** 正在等待结果的消息指纹 */
    private String fingerPrint = null;

    public ProgressDialog2(Activity activity) {
        this.activity = activity;
    }

    public void show(String fpForMessage) {
        this.fingerPrint = fpForMessage;
        dialog = new TimeoutProgressDialog(activity, "撤回中，请稍候...", TIMEOUT);
        dialog.setTimeoutObserver((o, arg) -> onTimeout());
        dialog.showLoading(true);
    }

    /**
     * 关闭进度提示。force为false时只在fpForMessage是正在等待的那条消息时关闭.
     */
    public void close(boolean force, String fpForMessage) {
        // A null recorded fingerprint matches any message. dialog is cleared after closing, so a
        // second close does nothing.
        if (dialog != null && (force || fingerPrint == null || fingerPrint.equals(fpForMessage))) {
            dialog.showLoading(false);
            dialog = null;
        }
    }

    protected void onTimeout() {
        dialog = null;
    }
}
