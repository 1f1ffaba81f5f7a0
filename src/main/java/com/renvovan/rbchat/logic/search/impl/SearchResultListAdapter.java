/*
 * Flattens per-module search sections into one RecyclerView list and hands view creation, binding
 * and clicks back to the module that produced each row. A module's layout resource id serves as
 * its view type and as its key in the modules map. View type 1 is kept for the "see more" row,
 * which stores its owner module's type as parentViewType. submitResult appends a section and
 * registers its module, and clear empties both the rows and the map.
 */
package com.renvovan.rbchat.logic.search.impl;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.search.content.SearchContent;
import com.renvovan.rbchat.logic.search.model.SearchPayload;
import com.renvovan.rbchat.logic.search.model.SearchSection;
import com.renvovan.rbchat.logic.search.viewholder.SeeMoreViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchResultListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = SearchResultListAdapter.class.getSimpleName();

    //对应一个标准的module
    private final HashMap<Integer, SearchContent> modules = new HashMap<>();
    //对应多个标准的查询结果
    private final List<SearchPayload> items = new ArrayList<>();

    /**
     * Passed to every module callback so that modules can inflate views and start screens.
     */
    private final Fragment fragment;

    public SearchResultListAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Accepts 0 through size-1; for example, with 3 items, positions 0, 1 and 2 pass, and -1 or 3
     * fail.
     */
    private boolean isValidPosition(int position) {
        if (position >= 0 && position <= this.items.size() - 1) {
            return true;
        }
        return false;
    }

    private SearchContent getModule(int viewType) {
        return this.modules.get(viewType);
    }

    /**
     * getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a layout is pending; the
     * position check rejects it.
     */
    private void dispatchClick(RecyclerView.ViewHolder holder, View view) {
        final int viewPos = holder.getAdapterPosition();
        if (!this.isValidPosition(viewPos)) {
            Log.w(TAG, "processOnClick时，无效的position=" + viewPos);
            return;
        }

        SearchPayload dataItem = this.items.get(viewPos);
        if (null == dataItem) {
            Log.w(TAG, "processOnClick时，无效的dataItem=" + dataItem);
            return;
        }

        SearchContent mod;
        // A see-more row opens its owner module's full search. Any other row passes its data to
        // its own module's onItemClicked.
        if (holder instanceof SeeMoreViewHolder) { // 查看更多
            int parentViewType = dataItem.getParentViewType();
            mod = this.getModule(parentViewType);
            if (null == mod) {
                Log.w(TAG, "processOnClick时，无效的parentViewType=" + parentViewType + "，通过它获取到的module=null!");
                return;
            }

            mod.openFullSearch(this.fragment, view);
            return;
        }

        int viewType = dataItem.getViewType();
        mod = this.getModule(viewType);
        if (null == mod) {
            Log.w(TAG, "processOnClick时，无效的viewType=" + viewType + "，通过它获取到的module=null!");
            return;
        }

        mod.onItemClicked(this.fragment, holder, view, dataItem.getData());
    }

    private void bindClick(RecyclerView.ViewHolder holder, View view) {
        view.setOnClickListener((v) -> dispatchClick(holder, v));
    }

    /**
     * 提交某个模块的搜索结果：非全部展示的模块最多显示3条，数据更多时追加一个"查看更多"项。
     *
     * @param searchSection
     */
    public void submitResult(SearchSection searchSection) {
        // An empty section adds no rows and does not register its module.
        if (searchSection.getResults() == null || searchSection.getResults().isEmpty()) {
            Log.d(TAG, "submitSearResult时，查询结果是空的，result.result=" + searchSection.getResults());
            return;
        }

        // The new rows start at the current end of the list.
        final int positionStart = getItemCount();

        // Example: a module that is not show-all with a count of 5 adds 3 rows plus one see-more
        // row, so 4 rows are notified. A show-all module with a count of 5 adds 5 rows and no
        // see-more row.
        int count = searchSection.getModule().isShowAll()
                ? searchSection.getCount() : Math.min(searchSection.getCount(), 3);
        final int viewType = searchSection.getModule().getLayoutRes();
        // getResults().get(i) requires getCount() not to be larger than the size of the results
        // list.
        for (int i = 0; i < searchSection.getCount(); i++) {
            if (!searchSection.getModule().isShowAll()) {
                if (i >= 3) { // 该模块仅展示3行数据，多出的数据直接忽略
                    break;
                }
            }

            // Only the first row of each section is marked as the head, so the module can draw a
            // section header above it.
            boolean isHead = i == 0;
            SearchPayload dataItem = new SearchPayload(viewType, isHead, searchSection.getResults().get(i));
            this.items.add(dataItem);
        }

        if (!searchSection.getModule().isShowAll()) {
            if (searchSection.getCount() > 3) { // 数据大于3条，使得可以展示"查看更多"的控件
                // Has view type 1 and null data; it is bound and clicked through parentViewType.
                SearchPayload v = new SearchPayload(1, false, null);
                v.setParentViewType(viewType);
                this.items.add(v);

                count++;
            }
        }

        // key=module id, value=module
        this.modules.put(viewType, searchSection.getModule());

        // count equals the number of rows appended above, including the see-more row.
        notifyItemRangeInserted(positionStart, count);
    }

    /**
     * notifyDataSetChanged is used because every row is removed at once.
     */
    public void clear() {
        this.items.clear();
        this.modules.clear();

        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An invalid position yields -1, and no module is registered under that type.
        int result = -1;
        if (this.isValidPosition(position)) {
            SearchPayload item = this.items.get(position);
            if (null != item) {
                result = item.getViewType();
            }
        } else {
            Log.w(TAG, "getItemViewType时，无效的position=" + position);
        }

        return result;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SearchPayload dataItem = this.items.get(position);
        if (null == dataItem) {
            Log.w(TAG, "onBindViewHolder时，无效的position=" + position + "，通过它获取到的dataItem=null!");
            return;
        }

        SearchContent mod;
        // A see-more row shows its owner module's title.
        if (dataItem.getViewType() == 1) { // 查看更多模块
            int parentViewType = dataItem.getParentViewType();
            mod = this.getModule(parentViewType);
            if (null == mod) {
                Log.w(TAG, "onBindViewHolder时，无效的parentViewType=" + parentViewType + "，通过它获取到的parentModule=null!");
                return;
            }

            SeeMoreViewHolder h = (SeeMoreViewHolder) holder;
            h.bindText(mod.getTitle());
            return;
        }

        int viewType = dataItem.getViewType();
        mod = this.getModule(viewType);
        if (null == mod) {
            Log.w(TAG, "onBindViewHolder时，无效的viewType=" + viewType + "，通过它获取到的module=null!");
            return;
        }

        mod.bindItem(this.fragment, holder, dataItem.getData(), dataItem.isHead());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The see-more holder is created here because no module owns view type 1.
        if (viewType == 1) {// “查看更多”功能项所用的viewType
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.search_result_item_see_more, parent, false);
            RecyclerView.ViewHolder holder = new SeeMoreViewHolder(view);
            this.bindClick(holder, view);
            return holder;
        }

        // 其余viewType由对应的模块创建ViewHolder
        RecyclerView.ViewHolder holder = this.modules.get(viewType).createViewHolder(this.fragment, parent, viewType);
        this.bindClick(holder, holder.itemView);
        return holder;
    }
}
