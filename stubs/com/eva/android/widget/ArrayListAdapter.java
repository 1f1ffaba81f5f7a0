// A stand-in for the chat framework's class com.eva.android.widget.ArrayListAdapter (the
// framework cannot be had here): a ListView adapter over an ArrayList, rows built by getView from
// the item layout given.
package com.eva.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ArrayListAdapter extends BaseAdapter {
    protected Activity activity;
    protected Context context;
    protected LayoutInflater inflater;
    protected LayoutInflater layoutInflater;
    protected int itemResId;
    /** The rows' data (items is the same list). */
    protected ArrayList listData = null;
    protected ArrayList items = null;

    public ArrayListAdapter(Activity activity, int itemResId) {
        this.activity = activity;
        this.context = activity;
        this.inflater = this.layoutInflater = LayoutInflater.from(activity);
        this.itemResId = itemResId;
    }

    /** The list to start with (empty unless a subclass gives one). */
    protected ArrayList createListData() {
        return new ArrayList();
    }

    protected ArrayList getDataList() {
        if (listData == null)
            listData = items = createListData();
        return listData;
    }

    public ArrayList getListData() {
        return getDataList();
    }

    public void setListData(ArrayList list) {
        listData = items = list;
        notifyDataSetChanged();
    }

    public void setDataSource(ArrayList list) {
        setListData(list);
    }

    public void setItems(ArrayList list) {
        setListData(list);
    }

    public void removeItem(int position) {
        getDataList().remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        ArrayList l = getDataList();
        return l == null ? 0 : l.size();
    }

    @Override
    public Object getItem(int position) {
        return getDataList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
