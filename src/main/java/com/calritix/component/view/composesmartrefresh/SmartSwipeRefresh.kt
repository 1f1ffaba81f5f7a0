/*
 * Wraps scrollable content with pull-to-refresh and push-to-load-more. A nested-scroll connection
 * turns the user's leftover scroll into indicator drags. Each drag delta goes through a shared
 * flow to SwipeOffsetCollector, which moves state.indicatorOffset; a negative offset pulls the
 * header out and a positive one the footer. Each flag moves to TIPS_DOWN and TIPS_RELEASE while
 * dragging, and to REFRESHING on a release past the indicator's height. After the caller sets
 * SUCCESS or ERROR, an effect waits 300 ms, slides the indicator back and resets the flag to IDLE.
 * A SubcomposeLayout measures header and footer first so their heights can serve as the release
 * thresholds.
 */
package com.calritix.component.view.composesmartrefresh

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Pull-to-refresh and push-to-load-more around a scrollable [content]. Pulling the header out past
 * its height and releasing calls [onRefresh]; pushing the footer out past its height calls
 * [onLoadMore]. Each ends when the caller sets the state's flag to SUCCESS or ERROR.
 */
@Composable
fun SmartSwipeRefresh(
    modifier: Modifier = Modifier,
    state: SmartSwipeRefreshState,
    onRefresh: (suspend () -> Unit)? = null,
    onLoadMore: (suspend () -> Unit)? = null,
    isNeedRefresh: Boolean = true,
    isNeedLoadMore: Boolean = false,
    headerMaxOffset: Dp? = null,
    footerMaxOffset: Dp? = null,
    headerIndicator: @Composable () -> Unit = { SmartSwipeRefreshIndicator(state.refreshFlag, true) },
    footerIndicator: @Composable () -> Unit = { MyRefreshFooter(state.loadMoreFlag, true) },
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Holding the callbacks as updated state lets the remembered connection call the latest
    // lambdas without being rebuilt.
    val refreshAction = rememberUpdatedState(onRefresh)
    val loadMoreAction = rememberUpdatedState(onLoadMore)
    // The extra buffer lets tryEmit hand over deltas without suspending while the collector
    // catches up; with a full buffer a delta is dropped.
    val swipeFlow = remember { MutableSharedFlow<Float>(extraBufferCapacity = 64) }
    // A plain array written during layout and read by drag and onPreFling, so height changes cause
    // no recomposition.
    val heights = remember { floatArrayOf(0f, 0f) } // header, footer height in px
    LaunchedEffect(state, headerMaxOffset, footerMaxOffset) {
        // The collector restarts whenever the state or either maximum offset changes.
        swipeFlow.collect(SwipeOffsetCollector(density, state, headerMaxOffset, footerMaxOffset))
    }
    // A finished refresh or load shows its result briefly, then the indicator slides back.
    LaunchedEffect(state.refreshFlag) {
        if (state.refreshFlag == SmartSwipeStateFlag.SUCCESS || state.refreshFlag == SmartSwipeStateFlag.ERROR) {
            delay(300)
            state.animateOffsetTo(0.dp)
            state.refreshFlag = SmartSwipeStateFlag.IDLE
        }
    }
    LaunchedEffect(state.loadMoreFlag) {
        if (state.loadMoreFlag == SmartSwipeStateFlag.SUCCESS || state.loadMoreFlag == SmartSwipeStateFlag.ERROR) {
            delay(300)
            state.animateOffsetTo(0.dp)
            state.loadMoreFlag = SmartSwipeStateFlag.IDLE
        }
    }
    // REFRESHING, SUCCESS and ERROR: the indicator is held out and drags do not start another one.
    val busy = { state.refreshFlag > SmartSwipeStateFlag.TIPS_RELEASE || state.loadMoreFlag > SmartSwipeStateFlag.TIPS_RELEASE }

    fun drag(deltaPx: Float) {
        val offsetPx = with(density) { state.indicatorOffset.toPx() }
        // Pulling beyond the indicator follows the finger at half speed.
        swipeFlow.tryEmit(if (busy()) deltaPx else deltaPx / 2)
        if (busy()) return
        // Predicts the offset after this half-speed step, e.g. with a 120px header, -100px plus
        // half of -40px gives -120px, which reaches the header height and selects TIPS_RELEASE.
        val next = offsetPx + deltaPx / 2
        // Only the flag of the side being pulled out changes here.
        if (next < 0) state.refreshFlag = if (-next >= heights[0]) SmartSwipeStateFlag.TIPS_RELEASE else SmartSwipeStateFlag.TIPS_DOWN
        if (next > 0) state.loadMoreFlag = if (next >= heights[1]) SmartSwipeStateFlag.TIPS_RELEASE else SmartSwipeStateFlag.TIPS_DOWN
    }

    val connection = remember(state, isNeedRefresh, isNeedLoadMore) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only direct user drags move the indicator; flings are handled in onPreFling.
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                val offsetPx = with(density) { state.indicatorOffset.toPx() }
                // While an indicator is out, scrolling back first pushes it in.
                if (offsetPx < 0 && available.y < 0 || offsetPx > 0 && available.y > 0) {
                    // The scroll used is capped at the distance left to close, e.g. offset -50
                    // with available -80 uses -50. Doubling it cancels the half speed in drag, so
                    // the indicator moves back exactly 50; while busy, drag emits the full delta,
                    // so no doubling is needed.
                    val used = if (offsetPx < 0) maxOf(available.y, offsetPx) else minOf(available.y, offsetPx)
                    drag(-used * if (busy()) 1f else 2f)
                    // Returning the part used keeps the child from scrolling by it too.
                    return Offset(0f, used)
                }
                return Offset.Zero
            }

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                // Leftover scroll after the child has consumed its share means the content is at
                // an end: positive pulls the header when refresh is enabled, negative pulls the
                // footer when load-more is enabled.
                if (available.y > 0 && isNeedRefresh || available.y < 0 && isNeedLoadMore) {
                    drag(-available.y)
                    return Offset(0f, available.y)
                }
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                val offsetPx = with(density) { state.indicatorOffset.toPx() }
                // With nothing pulled out, or a refresh or load in progress, the child keeps the
                // whole fling.
                if (offsetPx == 0f || busy()) return Velocity.Zero
                if (offsetPx < 0 && state.refreshFlag == SmartSwipeStateFlag.TIPS_RELEASE) {
                    state.refreshFlag = SmartSwipeStateFlag.REFRESHING
                    // Without a handler there is nothing to wait for, so the refresh ends at once.
                    scope.launch { refreshAction.value?.invoke() ?: run { state.refreshFlag = SmartSwipeStateFlag.SUCCESS } }
                    // The indicator is held fully shown, at minus the header's height, while
                    // refreshing.
                    state.animateOffsetTo(with(density) { -heights[0].toDp() })
                } else if (offsetPx > 0 && state.loadMoreFlag == SmartSwipeStateFlag.TIPS_RELEASE) {
                    state.loadMoreFlag = SmartSwipeStateFlag.REFRESHING
                    scope.launch { loadMoreAction.value?.invoke() ?: run { state.loadMoreFlag = SmartSwipeStateFlag.SUCCESS } }
                    state.animateOffsetTo(with(density) { heights[1].toDp() })
                } else {
                    // A release before the threshold resets both flags and slides the indicator
                    // away.
                    state.refreshFlag = SmartSwipeStateFlag.IDLE
                    state.loadMoreFlag = SmartSwipeStateFlag.IDLE
                    state.animateOffsetTo(0.dp)
                }
                // Consuming the whole velocity keeps the content from flinging while the indicator
                // settles.
                return available
            }
        }
    }

    SubcomposeLayout(modifier.clipToBounds().nestedScroll(connection)) { constraints ->
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        // Loose constraints let each indicator take its own height instead of a stretched minimum.
        val header = subcompose("header", headerIndicator).first().measure(loose)
        val footer = subcompose("footer", footerIndicator).first().measure(loose)
        // Heights are refreshed on every measure pass, so the thresholds follow any change in
        // indicator size.
        heights[0] = header.height.toFloat()
        heights[1] = footer.height.toFloat()
        val body = subcompose("content") {
            // The content shifts opposite to the offset, e.g. -120px moves it 120px down under the
            // header.
            Box(Modifier.offset { IntOffset(0, -state.indicatorOffset.roundToPx()) }) {
                SubcomposeContentBlock({ _, _ -> content() }, isNeedRefresh, this@SubcomposeLayout,
                    header, isNeedLoadMore, footer)()
            }
        }.first().measure(constraints)
        layout(body.width, body.height) {
            val offsetPx = state.indicatorOffset.roundToPx()
            PlaceContentBlock(body)(this)
            // The header sits just above the content and moves down with it as the offset goes
            // negative.
            if (isNeedRefresh) header.placeRelative(0, -header.height - offsetPx)
            // The footer sits just below the content and moves up with it as the offset goes
            // positive.
            if (isNeedLoadMore) footer.placeRelative(0, body.height - offsetPx)
        }
    }
}

/**
 * 下拉刷新的头部：箭头、提示文字，刷新时转圈。
 *
 * @param loadSuccess a finished refresh reads "刷新成功" when true, "刷新完成" when false
 */
@Composable
fun SmartSwipeRefreshIndicator(state: SmartSwipeStateFlag, loadSuccess: Boolean) {
    val text = when (state) {
        SmartSwipeStateFlag.IDLE, SmartSwipeStateFlag.TIPS_DOWN -> "下拉刷新"
        SmartSwipeStateFlag.TIPS_RELEASE -> "释放立即刷新"
        SmartSwipeStateFlag.REFRESHING -> "正在刷新..."
        SmartSwipeStateFlag.SUCCESS -> if (loadSuccess) "刷新成功" else "刷新完成"
        SmartSwipeStateFlag.ERROR -> "刷新失败"
    }
    // Target 1 in TIPS_RELEASE turns the arrow 180 degrees to show that releasing will refresh;
    // any other flag turns it back.
    val transition = updateTransition(if (state == SmartSwipeStateFlag.TIPS_RELEASE) 1 else 0, "header")
    val degrees = transition.animateFloat(
        transitionSpec = { MyRefreshHeaderArrowDegrees(this, currentComposer, 0) }, label = "arrow"
    ) { if (it == 1) 180f else 0f }
    IndicatorRow(state, text, degrees.value, true)
}

/**
 * 上拉加载的底部：箭头、提示文字，加载时转圈。
 *
 * @param loadSuccess a finished load reads "加载成功" when true, "加载完成" when false
 */
@Composable
fun MyRefreshFooter(state: SmartSwipeStateFlag, loadSuccess: Boolean) {
    val text = when (state) {
        SmartSwipeStateFlag.IDLE, SmartSwipeStateFlag.TIPS_DOWN -> "上拉加载更多"
        SmartSwipeStateFlag.TIPS_RELEASE -> "释放立即加载"
        SmartSwipeStateFlag.REFRESHING -> "正在加载..."
        SmartSwipeStateFlag.SUCCESS -> if (loadSuccess) "加载成功" else "加载完成"
        SmartSwipeStateFlag.ERROR -> "加载失败"
    }
    // The footer's arrow turns the same way, reaching 180 degrees only in TIPS_RELEASE.
    val transition = updateTransition(if (state == SmartSwipeStateFlag.TIPS_RELEASE) 1 else 0, "footer")
    val degrees = transition.animateFloat(
        transitionSpec = { MyRefreshFooterArrowDegrees(this, currentComposer, 0) }, label = "arrow"
    ) { if (it == 1) 180f else 0f }
    IndicatorRow(state, text, degrees.value, false)
}

@Composable
private fun IndicatorRow(state: SmartSwipeStateFlag, text: String, degrees: Float, header: Boolean) {
    // With the default indicators this 60dp row is the height measured into the thresholds, e.g.
    // 120px at density 2.
    Row(
        modifier = Modifier.fillMaxWidth().height(60.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A spinner shows while working, no icon once finished, and the arrow in every other
        // state.
        if (state == SmartSwipeStateFlag.REFRESHING) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.Gray)
        } else if (state != SmartSwipeStateFlag.SUCCESS && state != SmartSwipeStateFlag.ERROR) {
            Icon(
                if (header) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowUp, null,
                modifier = Modifier.size(18.dp).rotate(degrees), tint = Color.Gray
            )
        }
        Text(text = text, modifier = Modifier.padding(start = 8.dp), color = Color.Gray, fontSize = 14.sp)
    }
}
