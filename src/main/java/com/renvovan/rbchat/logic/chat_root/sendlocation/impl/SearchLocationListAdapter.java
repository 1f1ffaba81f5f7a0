/*
 * Adapter for place search results. It reuses the row views of GetLocationPOIListAdapter and
 * colors the first match of the search keyword in each title. setData swaps in a new list and
 * keyword and rebinds everything. Taps are only passed to the optional listener; no selection is
 * kept.
 */
package com.renvovan.rbchat.logic.chat_root.sendlocation.impl;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;

import java.util.List;

import locationutil.OnItemClickListener;

/**
 * 地点搜索结果列表：名称中与关键字相同的部分高亮.
 */
public class SearchLocationListAdapter extends RecyclerView.Adapter<GetLocationPOIListAdapter.Holder> {
    private final Activity activity;
    private List<PoiItem> items;
    /**
     * An empty keyword means no highlight.
     */
    private String keyword = "";
    private OnItemClickListener onItemClickListener = null;

    public SearchLocationListAdapter(Activity activity, List<PoiItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setData(List<PoiItem> items, String keyword) {
        // The new list is kept by reference, not copied.
        this.items = items;
        this.keyword = keyword == null ? "" : keyword;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @NonNull
    @Override
    public GetLocationPOIListAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GetLocationPOIListAdapter.Holder(activity);
    }

    @Override
    public void onBindViewHolder(@NonNull GetLocationPOIListAdapter.Holder h, int position) {
        PoiItem p = items.get(position);
        String title = p.getTitle() == null ? "" : p.getTitle();
        SpannableString s = new SpannableString(title);
        // Case-sensitive search for the first match only; for example, keyword "公园" in "人民公园东门"
        // gives 2, so positions 2 and 3 are colored.
        int at = TextUtils.isEmpty(keyword) ? -1 : title.indexOf(keyword);
        if (at >= 0)
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#1E90FF")), at, at + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        h.title.setText(s);
        h.snippet.setText(p.getSnippet());
        h.itemView.setOnClickListener(v -> {
            // getAdapterPosition can be -1 while the row is being removed; the listener receives
            // that value unchanged.
            if (onItemClickListener != null)
                onItemClickListener.onItemClick(h.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
