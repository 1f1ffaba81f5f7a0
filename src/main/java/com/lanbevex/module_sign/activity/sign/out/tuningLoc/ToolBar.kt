/*
 * Draws a full-width title bar with a centred title and, at its left, one back-arrow icon button
 * per entry of leftIv. ToolBarIconBtnBack only carries a click callback, and ToolBarTitleCenter
 * reads it for each button, so the buttons appear left to right in array order.
 */
package com.lanbevex.module_sign.activity.sign.out.tuningLoc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 标题栏左侧的返回按钮
 */
class ToolBarIconBtnBack(val onClick: () -> Unit)

/**
 * 标题居中的标题栏，左侧依次放[leftIv]中的按钮
 */
@Composable
fun ToolBarTitleCenter(
    leftIv: Array<ToolBarIconBtnBack> = emptyArray(),
    bgColor: Color,
    titleText: String,
    titleColor: Color
) {
    /**
     * The background is applied before statusBarsPadding, so bgColor also fills the area under the
     * status bar. The height is set after the padding, so the 50 dp sits below the status bar.
     */
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgColor)
            .statusBarsPadding()
            .height(50.dp)
    ) {
        Row(modifier = Modifier.align(Alignment.CenterStart)) {
            // With the default empty array no button is drawn, leaving only the title.
            leftIv.forEach { btn ->
                IconButton(onClick = btn.onClick) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "back", tint = titleColor)
                }
            }
        }
        // The title is centred in the whole box rather than in the space beside the buttons, so a
        // long title can overlap them.
        Text(text = titleText, modifier = Modifier.align(Alignment.Center), color = titleColor, fontSize = 18.sp)
    }
}
