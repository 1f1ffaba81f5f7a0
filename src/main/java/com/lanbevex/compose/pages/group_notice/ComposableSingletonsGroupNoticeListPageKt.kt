/*
 * Singleton composable lambdas for the group notice list page's top bar, built once as object
 * properties and reused.
 */
package com.lanbevex.compose.pages.group_notice

import androidx.compose.runtime.Composable
import com.lanbevex.compose.components.appBarTitle
import com.lanbevex.compose.components.yznProAppBar

object ComposableSingletonsGroupNoticeListPageKt {
    val `titleBarLambda`: @Composable () -> Unit = {
        appBarTitle("群公告")
    }

    /**
     * Shows the same title text as the group notice activity's bar, through a separate lambda
     * instance.
     */
    val `appBarLambda`: @Composable () -> Unit = {
        yznProAppBar(title = titleBarLambda, actionText = "", onNavIconPressed = {  })
    }
}
