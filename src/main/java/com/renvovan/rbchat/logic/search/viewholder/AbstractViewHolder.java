/*
 * Common base for the search result row holders. The constructor looks up the category label,
 * avatar, name and extra-info views from the row layout once, and each subclass fills them in its
 * own bind method. The fragment is kept for its context and for fragment-scoped Glide loads.
 */
package com.renvovan.rbchat.logic.search.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

/**
 * <b>功能说明</b>：搜索结果列表项的ViewHolder基类。
 *
 */

public abstract class AbstractViewHolder<R> extends RecyclerView.ViewHolder {
    protected Fragment fragment;
    protected TextView categoryView;
    protected ImageView avatarView;
    protected TextView nameView;
    protected TextView moreInfoView;

    public AbstractViewHolder(Fragment fragment, View itemView) {
        super(itemView);
        this.fragment = fragment;
        // 类型参数名为R，因此资源类须写全名
        this.categoryView = itemView.findViewById(com.renvovan.rbchat.R.id.search_result_item_categoryView);
        this.avatarView = itemView.findViewById(com.renvovan.rbchat.R.id.search_result_item_avatarView);
        this.nameView = itemView.findViewById(com.renvovan.rbchat.R.id.search_result_item_nameView);
        this.moreInfoView = itemView.findViewById(com.renvovan.rbchat.R.id.search_result_item_moreInfoView);
    }
}
