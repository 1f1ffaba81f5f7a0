// A stand-in for the chat framework's class com.eva.android.widget.TimeoutProgressDialog (the
// framework cannot be had here): a progress dialog that, if still showing when its time is up,
// closes and tells its timeout observer.
package com.eva.android.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Observer;

public class TimeoutProgressDialog extends AProgressDialog {
    private final Activity activity;
    private final int timeoutMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::onTimeout;
    private Observer timeoutObserver = null;

    public TimeoutProgressDialog(Activity activity, String message, int timeoutMillis) {
        super(activity, message);
        this.activity = activity;
        this.timeoutMillis = timeoutMillis;
        setCancelable(false);
    }

    public void setTimeoutObserver(Observer timeoutObserver) {
        this.timeoutObserver = timeoutObserver;
    }

    /** Shows the dialog and starts the timer, or closes it and stops the timer. */
    public void showLoading(boolean show) {
        handler.removeCallbacks(timeout);
        if (show) {
            if (!activity.isFinishing())
                show();
            handler.postDelayed(timeout, timeoutMillis);
        } else if (isShowing()) {
            dismiss();
        }
    }

    private void onTimeout() {
        if (!isShowing())
            return;
        dismiss();
        if (timeoutObserver != null)
            timeoutObserver.update(null, null);
    }
}
