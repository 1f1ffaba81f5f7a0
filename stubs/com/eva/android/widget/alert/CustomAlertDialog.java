// A stand-in for the chat framework's class com.eva.android.widget.alert.CustomAlertDialog (the
// framework cannot be had here): its builder makes the same real alert dialogs as AlertDialogs.
package com.eva.android.widget.alert;

import android.content.Context;

public class CustomAlertDialog {
    public static class AlertDialogBuilder extends AlertDialogs.AlertDialogBuilder {
        public AlertDialogBuilder(Context context) {
            super(context);
        }
    }
}
