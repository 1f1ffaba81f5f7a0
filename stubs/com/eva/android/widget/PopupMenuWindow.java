// A stand-in for the chat framework's class com.eva.android.widget.PopupMenuWindow (the framework
// cannot be had here): the popup menu of BasePopupWindow.
package com.eva.android.widget;

import android.app.Activity;
import android.view.View;

public class PopupMenuWindow extends BasePopupWindow {
    public PopupMenuWindow(Activity activity, View.OnClickListener listener, int layoutResId, int panelViewId) {
        super(activity, listener, layoutResId, panelViewId);
    }
}
