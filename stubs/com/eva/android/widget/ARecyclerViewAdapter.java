// A stand-in for the chat framework's class com.eva.android.widget.ARecyclerViewAdapter (the
// framework cannot be had here): a RecyclerView adapter over a list, with the item layout given,
// a click listener for rows, and hooks told whenever the data changed.
package com.eva.android.widget;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class ARecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** Told the position of a row that was clicked. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemClickListener extends ItemClickListener {}

    protected Context context;
    protected LayoutInflater inflater;
    protected LayoutInflater layoutInflater;
    protected int itemLayoutId;
    protected int itemLayoutResId;
    protected int itemResId;
    protected ItemClickListener itemClickListener;
    /** The rows' data (items is the same list). */
    protected List listData = null;
    protected List items = null;

    public ARecyclerViewAdapter(Context context, int itemLayoutId, ItemClickListener itemClickListener) {
        this.context = context;
        this.inflater = this.layoutInflater = LayoutInflater.from(context);
        this.itemLayoutId = this.itemLayoutResId = this.itemResId = itemLayoutId;
        this.itemClickListener = itemClickListener;
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                onListDataChanged();
                onItemsChanged();
            }
        });
    }

    public Context getContext() {
        return context;
    }

    /** The list to start with (empty unless a subclass gives one). */
    protected List createListData() {
        return new ArrayList();
    }

    /** The list shown (a subclass may give its own). */
    protected List getItems() {
        if (listData == null)
            listData = createListData();
        return listData;
    }

    public List getListData() {
        List l = getItems();
        listData = items = l;
        return l;
    }

    public void setListData(List list) {
        listData = items = list;
        notifyDataSetChanged();
    }

    public void setItems(List list) {
        setListData(list);
    }

    public void addItem(Object item) {
        getListData().add(item);
        notifyDataSetChanged();
    }

    public Object getLastItem() {
        List l = getListData();
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    @Override
    public int getItemCount() {
        List l = getListData();
        return l == null ? 0 : l.size();
    }

    /** Makes the row clickable (subclasses call this first, then fill the row). */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setOnClickListener(v -> {
            int p = holder.getBindingAdapterPosition();
            if (itemClickListener != null && p != RecyclerView.NO_POSITION)
                itemClickListener.onItemClick(p);
        });
    }

    protected void onListDataChanged() {}

    protected void onItemsChanged() {}
}
