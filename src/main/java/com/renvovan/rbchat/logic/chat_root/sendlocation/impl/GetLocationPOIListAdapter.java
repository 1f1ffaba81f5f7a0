/*
 * Single-choice adapter over a place list owned by the caller. It keeps the selected position and
 * marks that row with a check. A row tap updates the selection, runs the change callback and then
 * the optional item listener. getSelectedLocation turns the selected item into a LocationMeta.
 * Whoever changes the list must notify the adapter afterwards.
 */
package com.renvovan.rbchat.logic.chat_root.sendlocation.impl;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;

import java.util.List;

import locationutil.OnItemClickListener;

/**
 * 周边地点列表（单选）：点击一项即选中它.
 */
public class GetLocationPOIListAdapter extends RecyclerView.Adapter<GetLocationPOIListAdapter.Holder> {
    private final Activity activity;
    /**
     * Kept by reference: GetLocationPOIListUIWrapper passes in its dataList and changes it from
     * outside, so a stored index can become stale.
     */
    private final List<PoiItem> items;
    private final Runnable onSelectionChanged;
    /**
     * -1 means nothing is selected.
     */
    private int selectedIndex = -1;
    private OnItemClickListener onItemClickListener = null;

    GetLocationPOIListAdapter(Activity activity, List<PoiItem> items, Runnable onSelectionChanged) {
        this.activity = activity;
        this.items = items;
        this.onSelectionChanged = onSelectionChanged;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        // Any index at or past the end becomes -1, so setSelectedIndex(5) on 3 items clears the
        // selection; a negative index is kept as given.
        selectedIndex = index < items.size() ? index : -1;
        // Rebinds every row so the old check mark goes away and the new one appears.
        notifyDataSetChanged();
        // Runs on every call, even when the index did not change.
        onSelectionChanged.run();
    }

    /** 选中地点的位置信息，没有选中时为null. */
    public LocationMeta getSelectedLocation() {
        // Checked again because the list may have shrunk since the index was set.
        if (selectedIndex < 0 || selectedIndex >= items.size())
            return null;
        PoiItem p = items.get(selectedIndex);
        LocationMeta lm = new LocationMeta();
        lm.setLatitude(p.getLatLonPoint().getLatitude());
        lm.setLongitude(p.getLatLonPoint().getLongitude());
        lm.setLocationTitle(p.getTitle());
        // Uses the formatted address of a GetLocationPOIEntity when it has one; otherwise uses the
        // snippet.
        lm.setLocationContent(p instanceof GetLocationPOIEntity && ((GetLocationPOIEntity) p).getFormattedAddress() != null
                ? ((GetLocationPOIEntity) p).getFormattedAddress() : p.getSnippet());
        return lm;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(activity);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        PoiItem p = items.get(position);
        // The selected row gets a check-mark prefix.
        h.title.setText((position == selectedIndex ? "✔ " : "") + p.getTitle());
        h.snippet.setText(p.getSnippet());
        h.itemView.setOnClickListener(v -> {
            // Reads the position at click time, not the one from binding, which may have moved.
            // During a layout change it can be -1, which setSelectedIndex treats as no selection.
            int pos = h.getAdapterPosition();
            setSelectedIndex(pos);
            if (onItemClickListener != null)
                onItemClickListener.onItemClick(pos);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView snippet;

        Holder(Activity activity) {
            super(new LinearLayout(activity));
            LinearLayout row = (LinearLayout) itemView;
            row.setOrientation(LinearLayout.VERTICAL);
            // 12 dp horizontal and 6 dp vertical padding, for example 24 and 12 px at density 2.0.
            int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            // Row parameters are set here so each row spans the full width of the list.
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            title = new TextView(activity);
            title.setTextColor(Color.BLACK);
            snippet = new TextView(activity);
            snippet.setTextColor(Color.GRAY);
            row.addView(title);
            row.addView(snippet);
        }
    }
}
