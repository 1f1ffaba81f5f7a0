/*
 * Composable lambdas that build the face management page's app bar, where actionLambda wraps
 * titleLambda.
 */
package com.lanbevex.module_sign.activity.sign.main.face.manage

import androidx.compose.runtime.Composable
import com.lanbevex.compose.components.appBarTitle
import com.lanbevex.compose.components.yznProAppBar

/**
 * @Description: FaceManagePage 的两个 lambda，主要是 appBar
 */

val titleLambda: @Composable () -> Unit = {
    appBarTitle(title = "人脸管理")
}

/**
 * titleLambda is passed as a function rather than called here, so yznProAppBar decides where the
 * title composes.
 */
val actionLambda: @Composable () -> Unit = {
    yznProAppBar(
        title = titleLambda,
        actionText = "",
        onNavIconPressed = {
        }
    )

}
