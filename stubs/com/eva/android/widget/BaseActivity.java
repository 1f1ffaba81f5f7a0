// A stand-in for the chat framework's class com.eva.android.widget.BaseActivity (the framework
// cannot be had here): the AppCompat activity base with the small helpers its screens call.
package com.eva.android.widget;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /** This activity, for use inside listeners and inner classes. */
    public BaseActivity self() {
        return this;
    }

    public BaseActivity thisActivity() {
        return this;
    }

    public BaseActivity getThisActivity() {
        return this;
    }

    public BaseActivity getActivity() {
        return this;
    }

    public Activity getActivityContext() {
        return this;
    }

    public BaseActivity getHostActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    /** The text of a string resource. */
    public String getResString(int resId) {
        return getString(resId);
    }

    public String getStringRes(int resId) {
        return getString(resId);
    }

    public String resString(int resId) {
        return getString(resId);
    }

    public String resText(int resId) {
        return getString(resId);
    }

    public String str(int resId) {
        return getString(resId);
    }
}
