// A stand-in for the chat framework's class com.eva.android.widget.LoadingDialog (the framework
// cannot be had here): a "loading" progress dialog.
package com.eva.android.widget;

import android.content.Context;

public class LoadingDialog extends AProgressDialog {
    public LoadingDialog(Context context, String message) {
        super(context, message);
    }
}
