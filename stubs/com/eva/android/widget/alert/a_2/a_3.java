// A stand-in for the chat framework's class com.eva.android.widget.alert.a_2.a_3 (the framework
// cannot be had here; the app calls it by these short names): the alert dialog builder, with
// k/l the title, e the message, i/j the positive button, f the negative button and n show.
package com.eva.android.widget.alert.a_2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.eva.android.widget.alert.AlertDialogs;

public class a_3 extends AlertDialogs.AlertDialogBuilder {
    public a_3(Context context) {
        super(context);
    }

    public a_3 k(int titleResId) {
        setTitle(titleResId);
        return this;
    }

    public a_3 l(String title) {
        setTitle(title);
        return this;
    }

    public a_3 e(String message) {
        setMessage(message);
        return this;
    }

    public a_3 i(int textResId, DialogInterface.OnClickListener listener) {
        setPositiveButton(textResId, listener);
        return this;
    }

    public a_3 j(String text, DialogInterface.OnClickListener listener) {
        setPositiveButton(text, listener);
        return this;
    }

    public a_3 f(int textResId, DialogInterface.OnClickListener listener) {
        setNegativeButton(textResId, listener);
        return this;
    }

    public AlertDialog n() {
        return show();
    }
}
