/*
 * Shows the notice list of one group. readIntent takes the group id from the intent, initView sets
 * up the layout, title and list view, and loadData asks the notice API for the first page of that
 * group. loadPage reads groupId, so the group id has to be set by readIntent before loadData runs.
 */
package com.renvovan.rbchat.logic.sns_group.notice;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbevex.compose.network.ImApi;
import com.lanbevex.compose.network.ResultCallback;
import com.eva.android.widget.ActivityRoot;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.sns_group.model.GroupNoticeDto;

import java.util.HashMap;
import java.util.Map;

public class GroupNoticeActivity extends ActivityRoot {
    private RecyclerView recyclerView;
    private String groupId;

    /**
     * Sends the group id under "gid" and the page number under "currentPage" to
     * ImApi.fetchNoticeList.
     */
    private void loadPage(final int currentPage){
        Map<String,Object> params = new HashMap<>();
        params.put("gid",groupId);
        params.put("currentPage",currentPage);
        ImApi.fetchNoticeList(params, new ResultCallback<GroupNoticeDto>() {
            @Override
            public void onResponse(@Nullable GroupNoticeDto response, @Nullable Integer resultCode, @Nullable String message) {

            }
        });
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Paging starts at page 0.
        loadPage(0);
    }

    @Override
    protected void readIntent() {
        // getStringExtra returns null when the "__gid__" extra is absent, and a null groupId is
        // then sent as "gid".
        groupId = getIntent().getStringExtra("__gid__");
    }

    @Override
    protected void initListeners() {
        super.initListeners();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        titleBarResId = R.id.custom_title_bar;
        setContentView(R.layout.activity_group_notice);
        setTitle("群公告");
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }
}
