/*
 * Singleton composable lambdas giving the add-notice screen its top bar, built once inside an
 * object and reused.
 */
package com.lanbevex.compose.pages.group_notice

import androidx.compose.runtime.Composable
import com.lanbevex.compose.components.appBarTitle
import com.lanbevex.compose.components.yznProAppBar

object ComposableSingletonsGroupNoticeEditKt {
    val `titleBarLambda`: @Composable () -> Unit = {
        appBarTitle("新增公告")
    }

    /**
     * Passes the title as a composable slot, which the app bar composes in its title position.
     */
    val `appBarLambda`: @Composable () -> Unit = {
        yznProAppBar(title = titleBarLambda, actionText = "", onNavIconPressed = {})
    }
}
