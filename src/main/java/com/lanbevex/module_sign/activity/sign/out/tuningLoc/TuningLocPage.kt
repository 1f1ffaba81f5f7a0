package com.lanbevex.module_sign.activity.sign.out.tuningLoc

import androidx.compose.runtime.Composable
import com.lanbevex.compose.components.appBarTitle
import com.lanbevex.compose.components.yznProAppBar

val titleBarLambda: @Composable () -> Unit = {
    appBarTitle("位置微调")
}
/**
 * Back click does nothing and the right-hand text is empty.
 */
val appBarLambda: @Composable () -> Unit = {
    yznProAppBar(
        title = titleBarLambda,
        rightText = "",
        onBackClick = {}
    )
}
