/*
 * Singleton composable lambdas for the group notice screen's top bar, created once as object
 * properties and reused on every composition.
 */
package com.lanbevex.compose.pages.group_notice

import androidx.compose.runtime.Composable
import com.lanbevex.compose.components.appBarTitle
import com.lanbevex.compose.components.yznProAppBar

object ComposableSingletonsGroupNoticeActivityKtKt {
    val `titleBarLambda`: @Composable () -> Unit = {
        appBarTitle("群公告")
    }

    /**
     * Hands over the title lambda itself rather than its output, so the app bar composes it.
     */
    val `appBarLambda`: @Composable () -> Unit = {
        yznProAppBar(title = titleBarLambda, actionText = "", onNavIconPressed = {})
    }
}
