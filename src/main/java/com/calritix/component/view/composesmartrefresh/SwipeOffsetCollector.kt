/*
 * Turns each emitted pixel delta into a new indicator offset in Dp and writes it to the shared
 * state. During a refresh the offset stays between minus the header limit and zero. During
 * load-more it stays between zero and the footer limit. Otherwise it is not clamped.
 */
package com.calritix.component.view.composesmartrefresh

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.FlowCollector

internal class SwipeOffsetCollector(
    private val density: Density,
    private val state: SmartSwipeRefreshState,
    /** 头部顶出去的最大距离 */
    private val headerMaxOffset: Dp?,
    /** 底部顶出去的最大距离 */
    private val footerMaxOffset: Dp?
) : FlowCollector<Float> {

    override suspend fun emit(value: Float) {
        // The delta arrives in pixels and is converted so it can be added to indicatorOffset,
        // which is in Dp.
        var swipeOffset = density.run { value.toDp() }
        val currentOffsetDp = state.indicatorOffset
        // Example: -40.dp plus a -30.dp swipe gives -70.dp, which clamps to -60.dp during a
        // refresh when headerMaxOffset is 60.dp. The refresh flag is checked first, so the footer
        // bounds apply only when no refresh is running.
        var offset = currentOffsetDp + swipeOffset
        // 需要刷新，不能超出刷新的高度
        if (state.refreshFlag == SmartSwipeStateFlag.REFRESHING) {
            // 不大于零
            offset = offset.coerceAtMost(0.dp)
            // 限制滑动的最大范围
            offset = offset.coerceAtLeast(-(headerMaxOffset ?: Dp.Infinity))

        } else if (state.loadMoreFlag == SmartSwipeStateFlag.REFRESHING) {
            // 不小于零
            offset = offset.coerceAtLeast(0.dp)
            // A null limit becomes Dp.Infinity, which leaves only the zero floor.
            offset = offset.coerceAtMost(footerMaxOffset ?: Dp.Infinity)
        }
        state.updateOffset(offset)
    }
}
