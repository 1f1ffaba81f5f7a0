// A stand-in for the chat framework's class com.eva.android.widget.ProgressDialogTask (the
// framework cannot be had here): a ProgressTask that always shows its progress dialog, with the
// background work in doInBackgroundImpl.
package com.eva.android.widget;

import android.content.Context;

public class ProgressDialogTask extends ProgressTask {
    protected Context context;

    public ProgressDialogTask(Context context, String message) {
        super(context, message);
        this.context = context;
    }

    public void start(Object... params) {
        execute(params);
    }

    public void startTask(Object... params) {
        execute(params);
    }

    public void executeTask(Object... params) {
        execute(params);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return doInBackgroundImpl(params);
    }

    protected Object doInBackgroundImpl(Object... params) {
        return runInBackground(params);
    }

    protected Object runInBackground(Object... params) {
        return null;
    }
}
