/*
 * Builds the share-type screen's app bar from yznProAppBar with titleContent as title, no action
 * text and a no-op back handler; titleContent is read only when the lambda runs.
 */
package com.lanbevex.compose.pages.share.type

import androidx.compose.runtime.Composable
import com.lanbevex.compose.components.appBarTitle
import com.lanbevex.compose.components.yznProAppBar

object ComposableSingletonsShareTypeActivityKt {
    val appBarContent: @Composable () -> Unit = {
        yznProAppBar(title = titleContent, actionText = "", onNavIconPressed = { })
    }

    val titleContent: @Composable () -> Unit = {
        appBarTitle(title = "分享到云智囊Pro")
    }
}
