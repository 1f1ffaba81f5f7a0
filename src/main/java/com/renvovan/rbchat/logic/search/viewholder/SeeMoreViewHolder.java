/*
 * Holder for a section's "see more" row; bindText puts the fixed label before the given text, e.g.
 * bindText("好友") shows "查看更多好友".
 */
package com.renvovan.rbchat.logic.search.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rbchat.R;

/**
 * <b>功能说明</b>：搜索结果列表中“查看更多”项的Holder。
 *
 */

public class SeeMoreViewHolder extends RecyclerView.ViewHolder {
    private TextView descView = null;

    public SeeMoreViewHolder(View itemView) {
        super(itemView);
        this.descView = (TextView) itemView.findViewById(R.id.search_result_item_see_more_descView);
    }

    public void bindText(String txt) {
        // Each bind replaces the whole text, so a recycled row keeps no earlier label.
        this.descView.setText("查看更多" + txt);
    }
}
