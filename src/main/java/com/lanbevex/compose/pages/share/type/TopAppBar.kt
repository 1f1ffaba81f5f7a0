/*
 * Shows the share page's title bar, passing the caller's title string through unchanged to the
 * shared app bar component.
 */
package com.lanbevex.compose.pages.share.type

import androidx.compose.runtime.Composable
import com.lanbevex.compose.components.appBarTitle
import com.lanbevex.compose.components.yznProAppBar

/**
 * 分享页的标题栏：标题居中，返回键交给宿主Activity处理
 */
@Composable
fun TopAppBar(title: String) {
    yznProAppBar(title = { appBarTitle(title) })
}
