/*
 * Composable wrapper that calls the content with two Dp heights. The first is the header
 * indicator's measured height when refresh is enabled, the second the footer indicator's when
 * load-more is enabled, and each is otherwise 0.dp. Both placeables must be measured before invoke
 * runs.
 */
package com.calritix.component.view.composesmartrefresh

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class SubcomposeContentBlock(
    private val content: @Composable (Dp, Dp) -> Unit,
    private val isNeedRefresh: Boolean,
    private val scope: SubcomposeMeasureScope,
    private val headerIndicatorPlaceable: Placeable,
    private val isNeedLoadMore: Boolean,
    private val footerIndicatorPlaceable: Placeable
) {

    @Composable
    operator fun invoke() {
        content(
            if (isNeedRefresh) {
                // Pixel height is converted with the subcompose scope's density, for example 150
                // px at density 3 gives 50.dp.
                scope.run { headerIndicatorPlaceable.height.toDp() }
            } else {
                0.dp
            },
            if (isNeedLoadMore) {
                scope.run { footerIndicatorPlaceable.height.toDp() }
            } else {
                0.dp
            }
        )
    }

}
