// A stand-in for the chat framework's class com.eva.android.widget.AProgressDialog (the framework
// cannot be had here): a spinning progress dialog with a message.
package com.eva.android.widget;

import android.app.ProgressDialog;
import android.content.Context;

public class AProgressDialog extends ProgressDialog {
    public AProgressDialog(Context context, String message) {
        super(context);
        setIndeterminate(true);
        setMessage(message);
    }

    public void setProgressMessage(String message) {
        setMessage(message);
    }
}
