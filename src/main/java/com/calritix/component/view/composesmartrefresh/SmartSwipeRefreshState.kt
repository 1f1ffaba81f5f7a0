package com.calritix.component.view.composesmartrefresh

import androidx.compose.animation.core.animate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * State of a [SmartSwipeRefresh]. indicatorOffset below zero means the header is pulled out by that
 * much, above zero the footer is pushed out. The callers of onRefresh/onLoadMore end a refresh or a
 * load by setting [refreshFlag]/[loadMoreFlag] to SUCCESS or ERROR.
 */
class SmartSwipeRefreshState {
    var refreshFlag by mutableStateOf(SmartSwipeStateFlag.IDLE)
    var loadMoreFlag by mutableStateOf(SmartSwipeStateFlag.IDLE)
    var indicatorOffset by mutableStateOf(0.dp)
        private set

    fun updateOffset(offset: Dp) {
        indicatorOffset = offset
    }

    internal suspend fun animateOffsetTo(target: Dp) {
        animate(indicatorOffset.value, target.value) { value, _ -> indicatorOffset = value.dp }
    }
}

@Composable
fun rememberSmartSwipeRefreshState(): SmartSwipeRefreshState = remember { SmartSwipeRefreshState() }
