/*
 * Shows the edit-IP page's title bar, using the shared app bar with a fixed title text.
 */
package com.lanbevex.compose.pages.set_ip

import androidx.compose.runtime.Composable
import com.lanbevex.compose.components.appBarTitle
import com.lanbevex.compose.components.yznProAppBar

/**
 * 修改IP页的标题栏，返回键交给宿主Activity处理
 */
@Composable
fun SetIPTopAppBar() {
    yznProAppBar(title = { appBarTitle("修改IP") })
}
