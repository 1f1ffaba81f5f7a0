/*
 * Builds the nearby-places area: a RecyclerView, a progress spinner and a hint text stacked in one
 * FrameLayout, with exactly one of them visible at a time. The constructor attaches the area to
 * the activity's current content, so setContentView must already have run; the area starts in the
 * loading state. Callers fill getDataList, call notifyDataSetChanged and switch to data, or call
 * showHint. Selection changes from the adapter come back through onSelectionChanged.
 */
package com.renvovan.rbchat.logic.chat_root.sendlocation.impl;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 选位置界面下方的周边地点列表：列表、加载中与无数据（提示文字）三种状态，选中项变化时回调onSelectionChanged.
 * 列表区加在界面内容（纵向布局）的末尾.
 */
public abstract class GetLocationPOIListUIWrapper {
    public enum ContentType {data, progress, noData}

    /**
     * The adapter reads this same list, so changes here only show after notifyDataSetChanged.
     */
    private final List<PoiItem> dataList = new ArrayList<>();
    protected final GetLocationPOIListAdapter adapter;
    private final RecyclerView listView;
    private final ProgressBar progressView;
    private final TextView hintView;

    public GetLocationPOIListUIWrapper(Activity activity) {
        adapter = new GetLocationPOIListAdapter(activity, dataList, this::onSelectionChanged);
        FrameLayout box = new FrameLayout(activity);
        listView = new RecyclerView(activity);
        listView.setLayoutManager(new LinearLayoutManager(activity));
        listView.setAdapter(adapter);
        box.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressView = new ProgressBar(activity);
        box.addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        hintView = new TextView(activity);
        box.addView(hintView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The first child of the content frame is the layout that setContentView installed.
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content == null ? null : content.getChildAt(0);
        // In a vertical LinearLayout the area gets zero height and weight 1, so it fills the space
        // left below the other children. Otherwise it goes directly into the content frame on top
        // of what is already there; with no content frame it is not attached.
        if (root instanceof LinearLayout)
            ((LinearLayout) root).addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        else if (content != null)
            content.addView(box);
        // Starts in the spinner state until the caller has data or a hint.
        setContentType(ContentType.progress);
    }

    public List<PoiItem> getDataList() {
        return dataList;
    }

    public GetLocationPOIListAdapter getAdapter() {
        return adapter;
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    public void setContentType(ContentType type) {
        // Each type makes exactly one of the three views visible.
        listView.setVisibility(type == ContentType.data ? View.VISIBLE : View.GONE);
        progressView.setVisibility(type == ContentType.progress ? View.VISIBLE : View.GONE);
        hintView.setVisibility(type == ContentType.noData ? View.VISIBLE : View.GONE);
    }

    /** 显示提示文字（无数据或出错时）. */
    public void showHint(String hint) {
        hintView.setText(hint);
        setContentType(ContentType.noData);
    }

    /** 选中项变了（getAdapter().getSelectedIndex()为-1表示没有选中）. */
    protected abstract void onSelectionChanged();
}
