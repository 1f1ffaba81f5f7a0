/*
 * Base contract for one search section: subclasses supply the query, title, row layout, view
 * holders and click actions. The final wrappers here hide the keyboard before clicks and
 * full-search launches, and record the keyword before querying. keyword and showAllResult are the
 * state that subclasses read when binding rows and building intents.
 */
package com.renvovan.rbchat.logic.search.content;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.eva.android.widget.WidgetUtils;

import java.util.List;

public abstract class SearchContent {
    protected String keyword = null;
    protected boolean showAllResult = false;

    public final void onItemClicked(Fragment fr, RecyclerView.ViewHolder holder, View v, Object item) {
        WidgetUtils.hideKeyboard(fr.getActivity(), v);
        this.handleItemClick(fr, holder, v, item);
    }

    public final void openFullSearch(Fragment fr, View v) {
        WidgetUtils.hideKeyboard(fr.getActivity(), v);
        this.launchFullSearch(fr, v);
    }

    /**
     * Stores key first, so bindItem and launchFullSearch later use the keyword of the latest
     * search; the showAllResult argument is passed through, not stored.
     */
    public final List<?> search(String key, boolean showAllResult) {
        this.keyword = key;
        return this.queryItems(key, showAllResult);
    }

    /**
     * Sections without paging return null.
     */
    public List<?> loadMore(String key, boolean showAllResult) {
        return null;
    }

    public boolean isShowAll() {
        return showAllResult;
    }

    public SearchContent setShowAllResult(boolean showAllResult) {
        this.showAllResult = showAllResult;
        return this;
    }

    public abstract void handleItemClick(Fragment fr, RecyclerView.ViewHolder holder, View v, Object item);

    public abstract void launchFullSearch(Fragment fr, View v);

    public abstract List<?> queryItems(String key, boolean showAllResult);

    public abstract String getTitle();

    public abstract int getLayoutRes();

    public abstract void bindItem(Fragment fr, RecyclerView.ViewHolder holder, Object model, boolean showAllResult);

    public abstract RecyclerView.ViewHolder createViewHolder(Fragment fr, ViewGroup parent, int viewType);


}
