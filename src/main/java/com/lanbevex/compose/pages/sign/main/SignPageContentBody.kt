/*
 * Builds the sign page body. It is a padded, full-size box holding a pull-to-refresh wrapper,
 * whose content is a column with the activity's day line and overview above a lazy list of sign
 * entries. Only refresh is turned on, not load-more, and refreshing calls back into the activity
 * with the shared refresh state. The rows read the snapshot state list, so changes to that list
 * redraw them.
 */
package com.lanbevex.compose.pages.sign.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefreshState
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefresh

/**
 * Keeps no state of its own: the rows, the header and the refresh callback all come from the
 * activity and the state objects passed in.
 */
internal class SignPageContentBody(
    private val refreshState: SmartSwipeRefreshState,
    private val activity: SignMainActivity,
    private val signInfoList: SnapshotStateList<SignInfo>
) {
    /**
     * Called like a composable with the caller's padding, which insets the outer box and therefore
     * everything drawn inside it.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            // The header indicator and onRefresh get the same refreshState, so the refreshSignData
            // call drives the indicator the user sees.
            SmartSwipeRefresh(
                state = refreshState,
                isNeedRefresh = true,
                isNeedLoadMore = false,
                onRefresh = {
                    activity.refreshSignData(refreshState)
                },
                headerIndicator = {
                    SwipeRefreshIndicator(refreshState)
                },
                content = {
                    Column (
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        activity.DayLine()
                        activity.OverView()
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(start = 0.dp, top = 25.dp, end = 0.dp, bottom = 0.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            content = {
                                signInfoListContent(this,signInfoList,activity)
                                if (activity.getSignEnabled()
                                    && signInfoList.size >= 4
                                    && !signInfoList[3].clockingTime.isNullOrEmpty()
                                ) {
                                    // Shown only when signing is enabled, the list has at least 4
                                    // entries and the fourth has a clocking time. Because && stops
                                    // early, a 3-entry list skips this item without ever reading
                                    // signInfoList[3].
                                    item {
                                        UpdateClockItem(activity, signInfoList)
                                    }
                                }
                            }
                        )
                    }
                }
            )
        }
    }

    private fun signInfoListContent(scope: LazyListScope,list:List<SignInfo>,activity: SignMainActivity) {
        // Item keys come from each item's index in the list: 0, 1, 2… in list order, so a key
        // follows position, not the SignInfo.
        scope.itemsIndexed(
            items = list,
            key = { index, _ ->
                index
            },
            itemContent = { _, signInfo ->
                activity.SignItem(signInfo)
            }
        )
    }
}
