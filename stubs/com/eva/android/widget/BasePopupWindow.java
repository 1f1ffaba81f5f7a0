// A stand-in for the chat framework's class com.eva.android.widget.BasePopupWindow (the framework
// cannot be had here): a popup menu over the whole window, built from a layout whose panel (the
// view with the given id) holds the buttons; a tap outside the panel closes it. Subclasses find
// their buttons in the content-view hook and give them the click listener.
package com.eva.android.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class BasePopupWindow extends PopupWindow {
    /** The listener given, under the names subclasses use. */
    protected View.OnClickListener onClickListener;
    protected View.OnClickListener itemClickListener;
    protected View.OnClickListener itemsOnClick;
    protected View.OnClickListener clickListener;

    public BasePopupWindow(Activity activity, View.OnClickListener listener, int layoutResId, int panelViewId) {
        super(activity);
        this.onClickListener = this.itemClickListener = this.itemsOnClick = this.clickListener = listener;
        View content = LayoutInflater.from(activity).inflate(layoutResId, null);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.argb(128, 0, 0, 0)));
        content.setOnTouchListener((v, event) -> {
            View panel = content.findViewById(panelViewId);
            if (event.getAction() == MotionEvent.ACTION_UP && panel != null
                    && (event.getY() < panel.getTop() || event.getY() > panel.getBottom())) {
                dismiss();
                v.performClick();
            }
            return true;
        });
        initContentView(content);
        initContentViewComponents(content);
        initContentViews(content);
        initView(content);
        initButtons(content);
    }

    /** Hooks that find the buttons in the popup's view. */
    protected void initContentView(View contentView) {}
    protected void initContentViewComponents(View contentView) {}
    protected void initContentViews(View contentView) {}
    protected void initView(View contentView) {}
    protected void initButtons(View contentView) {}

    /** A listener that closes the popup, then passes the click on to the listener given. */
    public View.OnClickListener getOnClickListener() {
        return v -> {
            dismiss();
            if (onClickListener != null)
                onClickListener.onClick(v);
        };
    }

    public View.OnClickListener getItemClickListener() { return getOnClickListener(); }
    public View.OnClickListener getItemsOnClick() { return getOnClickListener(); }
    public View.OnClickListener getOnbtnClickListener() { return getOnClickListener(); }
    public View.OnClickListener getListener() { return getOnClickListener(); }
    public View.OnClickListener cancelListener() { return getOnClickListener(); }
}
