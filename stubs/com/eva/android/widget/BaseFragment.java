// A stand-in for the chat framework's class com.eva.android.widget.BaseFragment (the framework
// cannot be had here): the fragment base. Its view comes from the hook a fragment overrides
// (after beforeInitViews); once the view exists the listeners are set and the data loaded.
package com.eva.android.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        beforeInitViews();
        View v = initViews(inflater, container);
        if (v == null)
            v = createView(inflater, container);
        if (v == null)
            v = onCreateView(inflater, container);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initListeners();
        bindListeners();
        initData();
        loadData();
    }

    protected void beforeInitViews() {}

    /** The fragment's view (a fragment overrides one of these three). */
    protected View initViews(LayoutInflater inflater, ViewGroup container) { return null; }
    protected View createView(LayoutInflater inflater, ViewGroup container) { return null; }
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) { return null; }

    protected void initListeners() {}
    protected void bindListeners() {}
    protected void initData() {}
    protected void loadData() {}

    /** Touches the host activity passes on; true if the fragment used the touch. */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    public boolean handleTouch(MotionEvent ev) {
        return dispatchTouchEvent(ev);
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public Context getHostContext() {
        return getContext();
    }

    public String resString(int resId) {
        return getString(resId);
    }
}
