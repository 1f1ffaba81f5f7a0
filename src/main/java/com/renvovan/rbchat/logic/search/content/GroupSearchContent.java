/*
 * Group section of search: queryItems filters the cached group list by group name, ignoring case,
 * and wraps each hit in a GroupSearchItem. The keyword stored by the base class's search is reused
 * when binding rows and when opening the groups-only screen with every result shown and the input
 * unfocused. A click opens the group chat from the wrapped GroupEntity.
 */
package com.renvovan.rbchat.logic.search.content;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.eva.android.ArrayListObservable;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.alarm.AlarmsFragment;
import com.renvovan.rbchat.logic.search.SearchGroupsActivity;
import com.renvovan.rbchat.logic.search.model.GroupSearchItem;
import com.renvovan.rbchat.logic.search.viewholder.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

public class GroupSearchContent extends SearchContent {

    @Override
    public void handleItemClick(Fragment fr, RecyclerView.ViewHolder holder, View v, Object item) {
        openGroupChat(fr, (GroupViewHolder) holder, v, (GroupSearchItem) item);
    }

    @Override
    public void launchFullSearch(Fragment fr, View v) {
        // Same extras as the friend section, but targeting SearchGroupsActivity, whose only
        // section is this one.
        Intent intent = new Intent(fr.getActivity(), SearchGroupsActivity.class);
        intent.putExtra("keyword", this.keyword);
        intent.putExtra("showAllResult", true);
        intent.putExtra("autoFocusSearchInputView", false);
        fr.startActivity(intent);
    }

    @Override
    public List<GroupSearchItem> queryItems(String key, boolean showAllResult) {
        List<GroupSearchItem> searchRes = new ArrayList<>();
        // A null key, null group list or null data list all give an empty list.
        if (key != null) {
            ArrayListObservable groupList = MyApplication.getInstance().getImManager().getGroupsProvider().getGroupList(null, false);
            if (groupList != null && groupList.getDataList() != null) {
                for (GroupEntity user : (ArrayList<GroupEntity>) groupList.getDataList()) {
                    // Only the group name is matched, lower-cased on both sides; null entries and
                    // null names are skipped.
                    boolean found = user != null && user.getG_name() != null && user.getG_name().toLowerCase().contains(key.toLowerCase());
                    if (found) {
                        searchRes.add(new GroupSearchItem(user, 0));
                    }
                }
            }
        }
        return searchRes;
    }

    @Override
    public String getTitle() {
        return "群组";
    }

    @Override
    public int getLayoutRes() {
        return R.layout.search_result_item_group;
    }

    @Override
    public void bindItem(Fragment fr, RecyclerView.ViewHolder holder, Object model, boolean showAllResult) {
        bindGroupItem(fr, (GroupViewHolder) holder, (GroupSearchItem) model, showAllResult);
    }

    public void openGroupChat(Fragment fr, GroupViewHolder holder, View view, GroupSearchItem group) {
        // Passes the group id and the whole entity; the last argument is null, as in the friend
        // section.
        GroupEntity g = group.getGroup();
        AlarmsFragment.openGroupChat(fr.getActivity(), g.getG_id(), g, null);
    }

    public void bindGroupItem(Fragment fr, GroupViewHolder holder, GroupSearchItem group, boolean showAllResult) {
        holder.bindGroup(this.keyword, group, showAllResult);
    }

    @Override
    public GroupViewHolder createViewHolder(Fragment fr, ViewGroup parent, int viewType) {
        // Inflated without attaching to parent, because RecyclerView adds the view itself.
        View v = LayoutInflater.from(fr.getActivity()).inflate(R.layout.search_result_item_group, parent, false);
        return new GroupViewHolder(fr, v);
    }

}
