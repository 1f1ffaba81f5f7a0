/*
 * Friends tab: a ListView with two header entries, filled from the cached roster list and kept
 * current by observing it. Pull-to-refresh asks the roster cache to reload from the server. When
 * the cached list notifies, onRosterChanged refills the adapter on the UI thread and ends the
 * refresh. The observer is added in loadData and removed in onDestroyView.
 */
package com.renvovan.rbchat.logic.contact;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eva.android.ArrayListObservable;
import com.eva.android.widget.BaseFragment;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.RosterCache;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.Observer;

import app.image.IntentFactory;

/**
 * 主界面【联系人】Tab：好友列表（下拉从服务端重新加载），列表头是"新的朋友"和"群聊"入口。
 */
public class FriendListFragment extends BaseFragment {
    private SmartRefreshLayout refreshLayout = null;
    private ArrayAdapter<RosterElementEntity> adapter = null;
    /**
     * Kept in a field so onDestroyView can remove this same instance.
     */
    private final Observer rosterObserver = (observable, o) -> onRosterChanged();

    private static RosterCache roster() {
        return MyApplication.getInstance().getImManager().getCacheProvider();
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container) {
        Context c = inflater.getContext();
        ListView listView = new ListView(c);
        listView.addHeaderView(createEntry(c, "新的朋友", v -> startActivity(IntentFactory.newFriendsReqListIntent(c))));
        listView.addHeaderView(createEntry(c, "群聊", v -> startActivity(IntentFactory.newGroupsIntent(c, false))));
        // Each row shows the friend's name with remark instead of the entity's toString.
        adapter = new ArrayAdapter<RosterElementEntity>(c, android.R.layout.simple_list_item_1, new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setText(getItem(position).getNickNameWithRemark());
                return v;
            }
        };
        listView.setAdapter(adapter);
        // ListView positions include the two headers, so they are subtracted. Position 2 becomes
        // index 0, the first friend, and header taps give negative indexes that onFriendClicked
        // ignores.
        listView.setOnItemClickListener((parent, view, position, id) -> onFriendClicked(position - listView.getHeaderViewsCount()));

        refreshLayout = new SmartRefreshLayout(c);
        refreshLayout.addView(listView);
        // 重新加载好友列表；列表有变动时即结束刷新，否则最多显示2秒
        refreshLayout.setOnRefreshListener(content -> {
            roster().loadRosterAsync(c);
            content.finishRefresh(2000);
        });
        return refreshLayout;
    }

    private static TextView createEntry(Context c, String text, View.OnClickListener l) {
        TextView v = new TextView(c);
        int pad = WidgetUtils.dip2px(c, 15);
        v.setPadding(pad, pad, pad, pad);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        v.setText(text);
        v.setOnClickListener(l);
        return v;
    }

    @Override
    protected void loadData() {
        ArrayListObservable rosterList = roster().getRosterList(getContext(), false);
        // Subscribes before the first fill so later changes also reach onRosterChanged.
        rosterList.addObserver(rosterObserver);
        // Fills the adapter from the cache right away instead of waiting for a notification.
        onRosterChanged();
    }

    private void onRosterChanged() {
        // A notification can arrive after the fragment has left its activity; it is dropped in
        // that case.
        if (getActivity() == null)
            return;
        // Observers may be called off the main thread, so the adapter is changed on the UI thread.
        getActivity().runOnUiThread(() -> {
            // adapter is still null if initViews has not run yet.
            if (adapter == null)
                return;
            adapter.clear();
            // Re-reads the whole list instead of applying changes, so repeated notifications do no
            // harm.
            adapter.addAll(roster().getRosterList(getContext(), false).getDataList());
            // Also ends any pull-to-refresh that is in progress.
            refreshLayout.finishRefresh(0);
        });
    }

    private void onFriendClicked(int index) {
        // Rejects negative header indexes and any stale index past the end of the adapter.
        if (index >= 0 && index < adapter.getCount())
            startActivity(IntentFactory.newFriendInfoIntent(getContext(), adapter.getItem(index)));
    }

    /** 重新显示缓存中的好友列表. */
    public void refresh() {
        onRosterChanged();
    }

    /** 结束正在进行的下拉刷新（左右滑动页面时）. */
    public void pauseRefresh() {
        if (refreshLayout != null)
            refreshLayout.finishRefresh(0);
    }

    /** 是否允许下拉刷新. */
    public void setRefreshEnabled(boolean enabled) {
        if (refreshLayout != null)
            refreshLayout.setEnableRefresh(enabled);
    }

    @Override
    public void onDestroyView() {
        // Removes the observer added in loadData so the cache stops calling into this fragment.
        roster().getRosterList(getContext(), false).deleteObserver(rosterObserver);
        super.onDestroyView();
    }
}
