/*
 * Shares one Compose snapshot state list of notices, created when the class loads, so every writer
 * and each observing UI see the same list.
 */
package com.lanbevex.compose.pages.group_notice;

import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.snapshots.SnapshotStateList;

public abstract class GroupNoticeListHolder {
    private static SnapshotStateList notices = SnapshotStateKt.mutableStateListOf();

    public static final SnapshotStateList getNotices() {
        return notices;
    }
}
