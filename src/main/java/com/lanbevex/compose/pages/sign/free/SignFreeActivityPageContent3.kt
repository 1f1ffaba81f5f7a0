/*
 * Draws the free sign-in page body: a full-size box inset by paddingValues that holds a
 * pull-to-refresh container. The refresh header and the page content are drawn by
 * PageContentSwipeRefresh and PageContentColumn, and both share the refresh state passed in here.
 */
package com.lanbevex.compose.pages.sign.free

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import com.calritix.component.view.composesmartrefresh.SmartSwipeRefreshState
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefresh

internal class SignFreeActivityPageContent3(
    private val refreshState: SmartSwipeRefreshState,
    private val activity: SignFreeActivity,
    private val signInfoListState: SnapshotStateList<SignInfo>
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // fillMaxSize comes before padding, so the box takes all the space and then insets its
        // content by paddingValues.
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)) {
            // Only pull-down refresh is on and load-more is off. Each refresh builds a new
            // PageContentRefreshAction and runs it at once.
            SmartSwipeRefresh(
                onRefresh = { PageContentRefreshAction(activity, refreshState)() },
                state = refreshState,
                isNeedRefresh = true,
                isNeedLoadMore = false,
                headerIndicator = { PageContentSwipeRefresh(refreshState)() },
                content = { PageContentColumn(activity, signInfoListState)() }
            )
        }
    }
}
