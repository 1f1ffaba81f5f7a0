/*
 * Draws a small clickable "update clock-in" label in a list row, tinted with the activity's
 * in-range color.
 */
package com.lanbevex.compose.pages.sign.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.UpdateClockItem(activity: SignMainActivity, signInfoList: SnapshotStateList<SignInfo>) {
    // The label sits at the top start of the row, with 15 dp of horizontal padding.
    Box(modifier = Modifier.padding(horizontal = 15.dp), contentAlignment = Alignment.TopStart) {
        // Each tap goes through SignClickAction, so the sign-area check and the fixed list entry
        // rules apply here.
        Text(text = "更新打卡",
            modifier = Modifier.clickable(onClick = SignClickAction(activity, signInfoList)),
            color = activity.inSignRangeColor, fontSize = 12.sp)
    }
}
