package com.lanbevex.compose.pages.sign.free

import androidx.compose.runtime.Composable
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefreshIndicator
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefreshState

class PageContentSwipeRefresh(
    private val refreshState: SmartSwipeRefreshState
) {

    /**
     * Both arguments are fixed here: the state's refreshFlag and true.
     */
    @Composable
    operator fun invoke() = SmartSwipeRefreshIndicator(
        refreshState.refreshFlag, true
    )
}
