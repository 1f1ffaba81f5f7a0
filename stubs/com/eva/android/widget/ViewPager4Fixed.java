// A stand-in for the chat framework's class com.eva.android.widget.ViewPager4Fixed (the framework
// cannot be had here): a ViewPager whose swiping between pages can be turned off.
package com.eva.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPager4Fixed extends ViewPager {
    private boolean canScroll = true;

    public ViewPager4Fixed(Context context) {
        super(context);
    }

    public ViewPager4Fixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll && super.onTouchEvent(ev);
    }
}
