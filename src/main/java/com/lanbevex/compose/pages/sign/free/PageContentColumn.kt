/*
 * Composable page body that stacks the activity's day line, a scrollable list of sign records and,
 * only while the activity reports clocking as available, a sign button. The list reads
 * signInfoListState, a snapshot list, so adding or removing records recomposes it.
 */
package com.lanbevex.compose.pages.sign.free

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PageContentColumn(
    private val activity: SignFreeActivity,
    private val signInfoListState: SnapshotStateList<SignInfo>
) {

    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {

            activity.DayLine()

            // weight(1f) gives the list all the height left after the day line and the optional
            // button, which keeps the button at the bottom of the column.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = 25.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                itemsIndexed(signInfoListState) { _, item ->
                    item?.let {
                        activity.SignItem(it)
                    }
                }
            }

            if(activity.isClockingAvailable) {
                activity.SignButton(null)
            }
        }
    }
}
