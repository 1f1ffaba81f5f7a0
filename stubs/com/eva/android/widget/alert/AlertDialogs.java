// A stand-in for the chat framework's class com.eva.android.widget.alert.AlertDialogs (the
// framework cannot be had here): builders of real alert dialogs with the title, message, view,
// icon and buttons given.
package com.eva.android.widget.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Wraps one android.app.AlertDialog.Builder, made from the given Context, in a chainable builder
 * whose setters each forward to it and return this. The many names for one setting (setTitleRes,
 * setTitleText, withTitle, setOkButton, setCancelButton and the rest) all end in the same
 * forwarding setter, so they act alike, and a later call for the same slot replaces an earlier
 * one. show, showDialog and display each create the dialog from what was set and show it, and
 * Builder only renames the class.
 */
public class AlertDialogs {

    /** Builds and shows an alert dialog; every setter returns the builder. */
    public static class AlertDialogBuilder {
        protected final Context context;
        private final AlertDialog.Builder builder;

        public AlertDialogBuilder(Context context) {
            this.context = context;
            this.builder = new AlertDialog.Builder(context);
        }

        public AlertDialogBuilder setTitle(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public AlertDialogBuilder setTitle(int titleResId) {
            builder.setTitle(titleResId);
            return this;
        }

        public AlertDialogBuilder setTitleRes(int titleResId) {
            return setTitle(titleResId);
        }

        public AlertDialogBuilder setTitleText(CharSequence title) {
            return setTitle(title);
        }

        public AlertDialogBuilder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public AlertDialogBuilder setMessage(int messageResId) {
            builder.setMessage(messageResId);
            return this;
        }

        public AlertDialogBuilder setMessageText(CharSequence message) {
            return setMessage(message);
        }

        public AlertDialogBuilder setView(View view) {
            builder.setView(view);
            return this;
        }

        public AlertDialogBuilder setIcon(int iconResId) {
            builder.setIcon(iconResId);
            return this;
        }

        public AlertDialogBuilder setIcon(Drawable icon) {
            builder.setIcon(icon);
            return this;
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public AlertDialogBuilder setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textResId, listener);
            return this;
        }

        public AlertDialogBuilder setPositiveButtonRes(int textResId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(textResId, listener);
        }

        public AlertDialogBuilder setPositiveButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(text, listener);
        }

        public AlertDialogBuilder setOkButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(text, listener);
        }

        public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textResId, listener);
            return this;
        }

        public AlertDialogBuilder setCancelButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(text, listener);
        }

        public AlertDialogBuilder withTitle(CharSequence title) {
            return setTitle(title);
        }

        public AlertDialogBuilder withMessage(CharSequence message) {
            return setMessage(message);
        }

        public AlertDialogBuilder withPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(text, listener);
        }

        public AlertDialogBuilder withNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(text, listener);
        }

        /** Creates the dialog and shows it. */
        public AlertDialog show() {
            return builder.show();
        }

        public AlertDialog showDialog() {
            return show();
        }

        public AlertDialog display() {
            return show();
        }
    }

    /** The same builder under its shorter name. */
    public static class Builder extends AlertDialogBuilder {
        public Builder(Context context) {
            super(context);
        }
    }
}
