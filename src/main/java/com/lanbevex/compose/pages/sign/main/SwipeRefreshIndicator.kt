/*
 * Draws the swipe-refresh header from the state's current flag, passing true as the second
 * argument.
 */
package com.lanbevex.compose.pages.sign.main

import androidx.compose.runtime.Composable
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefreshState
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefreshIndicator

@Composable
fun SwipeRefreshIndicator(refreshState: SmartSwipeRefreshState) {
    SmartSwipeRefreshIndicator(refreshState.refreshFlag, true)
}
