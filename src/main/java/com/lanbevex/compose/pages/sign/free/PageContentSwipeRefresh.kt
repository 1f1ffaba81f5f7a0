package com.lanbevex.compose.pages.sign.free

import androidx.compose.runtime.Composable
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefreshKt
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefreshState

class PageContentSwipeRefresh(
    private val refreshState: SmartSwipeRefreshState
) {

    /**
     * Both arguments are fixed here: the state's h() result and true.
     */
    @Composable
    operator fun invoke() = SmartSwipeRefreshKt.f(
        refreshState.h(), true
    )
}
