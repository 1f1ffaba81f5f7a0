// Part of the stand-in for the chat framework (com.eva.android.*, which cannot be had here): the
// title bar of ActivityRoot screens, its text, back button, right button and text button, built
// into the view that a screen's layout names as its title bar.
package com.eva.android.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovan.rbchat.R;

public class TitleBar {
    private final View root;
    private final Button leftButton;
    private final Button rightButton;
    private final TextView titleView;
    private final TextView textButton;
    private final ViewGroup titleLayout;
    private final ViewGroup rightContainer;

    /** Fills the given view with a title bar, or uses the one already in it. */
    TitleBar(Activity activity, View holder) {
        if (holder == null) {
            holder = LayoutInflater.from(activity).inflate(R.layout.eva_title_bar, null, false);
        } else if (holder.findViewById(R.id.eva_title_text) == null && holder instanceof ViewGroup) {
            LayoutInflater.from(activity).inflate(R.layout.eva_title_bar, (ViewGroup) holder, true);
        }
        root = holder;
        leftButton = holder.findViewById(R.id.eva_title_left_btn);
        rightButton = holder.findViewById(R.id.eva_title_right_btn);
        titleView = holder.findViewById(R.id.eva_title_text);
        textButton = holder.findViewById(R.id.eva_title_text_btn);
        titleLayout = holder.findViewById(R.id.eva_title_layout);
        rightContainer = holder.findViewById(R.id.eva_title_right_container);
        // The screens tell these buttons apart in their click listeners by the framework's ids.
        leftButton.setId(R.id.widget_title_left_generalBtn);
        rightButton.setId(R.id.widget_title_right_generalBtn);
        leftButton.setOnClickListener(v -> activity.onBackPressed());
        setTitle(activity.getTitle());
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public Button getLeftGeneralButton() {
        return leftButton;
    }

    public Button getRightGeneralButton() {
        return rightButton;
    }

    public TextView getTextBtn() {
        return textButton;
    }

    public View getTitleLayout() {
        return titleLayout;
    }

    public void setLeftBackButtonVisible(boolean visible) {
        leftButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setVisibility(int visibility) {
        root.setVisibility(visibility);
    }

    /** Adds an icon button at the right end and returns it. */
    public Button addRightImageButton(int drawableResId) {
        Button b = new Button(root.getContext());
        b.setBackgroundResource(drawableResId);
        int size = WidgetUtils.dip2px(root.getContext(), 32);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.rightMargin = WidgetUtils.dip2px(root.getContext(), 10);
        rightContainer.addView(b, lp);
        return b;
    }

    public Button addRightButton(int drawableResId) {
        return addRightImageButton(drawableResId);
    }
}
