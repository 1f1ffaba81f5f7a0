/*
 * Handles the response to one page request of group notices by writing the returned items into the
 * shared GroupNoticeListHolder list. Page 0 clears the list and then fills it with the new items;
 * any other page appends to what is already there. A null response or a null item list counts as
 * empty, so page 0 leaves the list empty and other pages change nothing.
 */
package com.lanbevex.compose.pages.group_notice;

import androidx.compose.runtime.snapshots.SnapshotStateList;

import com.lanbevex.compose.network.ResultCallback;
import com.renvovan.rbchat.logic.sns_group.model.GroupNoticeDto;

import java.util.ArrayList;
import java.util.List;

public final class GroupNoticeListKt$getDataList$1 extends ResultCallback<GroupNoticeDto> {
    final int $page;

    GroupNoticeListKt$getDataList$1(int i) {
        this.$page = i;
    }

    @Override
    public void onResponse(GroupNoticeDto t, Integer code, String message) {
        List list;
        if (this.$page == 0) {
            GroupNoticeListHolder.getNotices().clear();
            SnapshotStateList notices = GroupNoticeListHolder.getNotices();
            if (t == null || (list = t.getList()) == null) {
                list = new ArrayList();
            }
            notices.addAll(list);
            return;
        }
        SnapshotStateList notices2 = GroupNoticeListHolder.getNotices();
        List list2 = null;
        if (t != null) {
            list2 = t.getList();
        }
        if (list2 == null) {
            list2 = new ArrayList();
        }
        notices2.addAll(list2);
    }
}
