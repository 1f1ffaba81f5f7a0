/*
 * Lists the groups the user has joined below a fixed header row that starts group creation, and
 * opens a group's chat when one is tapped. The data comes from a GroupsViewModel that is observed
 * for the view's lifetime. A null value means the data has changed and triggers another load,
 * while a list replaces the adapter contents. Because the header takes row 0, each clicked
 * position is shifted by the header count before it indexes the adapter.
 */
package com.renvovan.rbchat.logic.sns_group;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.eva.android.widget.BaseFragment;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.logic.sns_group.viewmodel.GroupsViewModel;

import java.util.ArrayList;

import app.image.IntentFactory;

/**
 * 自已已加入的群列表（点击进入群聊），列表头是"发起群聊"入口。
 */
public class GroupsFragment extends BaseFragment {
    private ArrayAdapter<GroupEntity> adapter = null;
    private GroupsViewModel groupsViewModel = null;

    /**
     * 群头像的下载地址.
     */
    public static String getGroupAvatarUrl(String gid) {
        // The group id is used as the file name on the download endpoint.
        return AppConfig.binaryDownloaderUrl + "?action=group_avatar_d&file_name=" + gid;
    }

    /**
     * 打开建群界面（从好友中选择群成员），uid不为null时预选并锁定该好友.
     */
    public static void gotoCreateGroup(Activity activity, String uid) {
        // Passing null opens creation with no friend preselected, as the header row does.
        activity.startActivity(IntentFactory.newGroupMemberIntent(activity, 0, null, false, uid));
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container) {
        Context c = inflater.getContext();
        ListView listView = new ListView(c);
        TextView createEntry = new TextView(c);
        int pad = WidgetUtils.dip2px(c, 15);
        createEntry.setPadding(pad, pad, pad, pad);
        createEntry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        createEntry.setText("发起群聊");
        createEntry.setOnClickListener(v -> gotoCreateGroup(getActivity(), null));
        listView.addHeaderView(createEntry);
        adapter = new ArrayAdapter<GroupEntity>(c, android.R.layout.simple_list_item_1, new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter would display GroupEntity.toString(), so the row text is
                // replaced with the group name.
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setText(getItem(position).getG_name());
                return v;
            }
        };
        listView.setAdapter(adapter);
        // With one header, tapping position 1 opens adapter item 0; the header itself maps to -1,
        // which onGroupClicked ignores.
        listView.setOnItemClickListener((parent, view, position, id) -> onGroupClicked(position - listView.getHeaderViewsCount()));
        return listView;
    }

    @Override
    protected void loadData() {
        groupsViewModel = new ViewModelProvider(this).get(GroupsViewModel.class);
        // 数据有变动时（值为null）重新加载，加载完成时（值为列表）刷新显示
        groupsViewModel.getGroupsListData2().observe(getViewLifecycleOwner(), data -> onGroupsData(data));
        // The first load is requested explicitly; later loads come from null notifications
        // arriving through the observer.
        groupsViewModel.loadGroupsData();
    }

    private void onGroupsData(Object data) {
        // A null value is treated as a change notice and answered with a fresh load, not by
        // clearing the list.
        if (data == null) {
            groupsViewModel.loadGroupsData();
            return;
        }
        adapter.clear();
        // Any non-null value is taken to be the full group list and replaces the current rows.
        adapter.addAll((ArrayList<GroupEntity>) data);
    }

    private void onGroupClicked(int index) {
        // The bounds check drops the header's -1 and any position beyond the current rows.
        if (index >= 0 && index < adapter.getCount()) {
            GroupEntity g = adapter.getItem(index);
            startActivity(IntentFactory.newGroupChattingIntent(getContext(), g.getG_id(), g.getG_name()));
        }
    }
}
