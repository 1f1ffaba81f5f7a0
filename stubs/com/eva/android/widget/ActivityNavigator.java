// A stand-in for the chat framework's class com.eva.android.widget.ActivityNavigator (the
// framework cannot be had here): the popup menu of BasePopupWindow, used to pick where to go next.
package com.eva.android.widget;

import android.app.Activity;
import android.view.View;

public class ActivityNavigator extends BasePopupWindow {
    public ActivityNavigator(Activity activity, View.OnClickListener listener, int layoutResId, int panelViewId) {
        super(activity, listener, layoutResId, panelViewId);
    }
}
