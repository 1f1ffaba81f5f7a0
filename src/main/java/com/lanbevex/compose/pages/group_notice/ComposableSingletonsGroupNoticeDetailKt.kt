/*
 * Singleton composable lambdas for the notice detail screen's top bar, held in an object so the
 * same instances are reused.
 */
package com.lanbevex.compose.pages.group_notice

import androidx.compose.runtime.Composable
import com.lanbevex.compose.components.appBarTitle
import com.lanbevex.compose.components.yznProAppBar

object ComposableSingletonsGroupNoticeDetailKt {
    val `titleBarLambda`: @Composable () -> Unit = {
        appBarTitle("公告详情")
    }

    /**
     * titleBarLambda is read when this lambda runs, so declaration order inside the object does
     * not matter.
     */
    val `appBarLambda`: @Composable () -> Unit = {
        yznProAppBar(title = titleBarLambda, actionText = "", onNavIconPressed = {})
    }
}
