package com.lanbevex.compose.pages.sign.main

import androidx.compose.runtime.Composable
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefreshState
import com.calritix.component.view.composesmartrefresh.f

/**
 * Draws the indicator for refreshState.
 */
@Composable
fun SwipeRefreshIndicator(refreshState: SmartSwipeRefreshState) {
    f(refreshState.h(), true)
}
