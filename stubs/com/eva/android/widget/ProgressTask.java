// A stand-in for the chat framework's class com.eva.android.widget.ProgressTask (the framework
// cannot be had here): work done off the main thread under an optional progress dialog. The
// result of doInBackground reaches onPostExecuteImpl on the main thread; a DataFromServer result
// is unpacked first (its returned value when it succeeded, else null).
package com.eva.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eva.framework.dto.DataFromServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProgressTask {
    private static final String TAG = "ProgressTask";
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();

    protected Context parentContext;
    /** The activity the task was started from, or null. */
    protected Activity activity;
    private final String message;
    private final boolean showProgress;
    private AProgressDialog dialog = null;
    private volatile boolean cancelled = false;

    public ProgressTask(Context context, String message) {
        this.parentContext = context;
        this.activity = context instanceof Activity ? (Activity) context : null;
        this.message = message;
        this.showProgress = true;
    }

    public ProgressTask(Context context, boolean showProgress) {
        this.parentContext = context;
        this.activity = context instanceof Activity ? (Activity) context : null;
        this.message = context.getString(com.renvovan.rbchat.R.string.eva_loading);
        this.showProgress = showProgress;
    }

    /** The activity the task was started from, or null if it was not started from one. */
    protected Activity getActivity() {
        return activity;
    }

    /** Starts the task: doInBackground gets these parameters off the main thread. */
    public void execute(Object... params) {
        onPreExecuteImpl();
        Handler main = new Handler(Looper.getMainLooper());
        WORKER.execute(() -> {
            Object result;
            try {
                result = doInBackground(params);
            } catch (Exception e) {
                Log.w(TAG, "task failed", e);
                result = null;
            }
            final Object r = result;
            main.post(() -> {
                dismissDialog();
                if (!cancelled)
                    handleResult(r);
            });
        });
    }

    /** Shows the progress dialog (cancelling it cancels the task). */
    protected void onPreExecuteImpl() {
        Activity a = getActivity();
        if (!showProgress || a == null || a.isFinishing())
            return;
        dialog = new AProgressDialog(a, message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(d -> cancel());
        dialog.show();
    }

    /** Cancels the task: its result is then dropped and onCancelledImpl is told. */
    public void cancel() {
        if (cancelled)
            return;
        cancelled = true;
        dismissDialog();
        onCancelledImpl(null);
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
    }

    protected Object doInBackground(Object... params) {
        return null;
    }

    /** Unpacks a DataFromServer result and hands the value on. */
    protected void handleResult(Object result) {
        if (result instanceof DataFromServer) {
            DataFromServer dfs = (DataFromServer) result;
            onPostExecuteImpl(dfs.isSuccess() ? dfs.getReturnValue() : null);
        } else {
            onPostExecuteImpl(result);
        }
    }

    /** Gets the result on the main thread (and hands it to the other result hooks). */
    protected void onPostExecuteImpl(Object result) {
        onPostExecute(result);
        onResult(result);
        onTaskFinished(result);
        onMd5Computed(result);
    }

    protected void onPostExecute(Object result) {}
    protected void onResult(Object result) {}
    protected void onTaskFinished(Object result) {}
    protected void onMd5Computed(Object result) {}

    protected void onCancelledImpl(Object result) {}
}
