/*
 * Holds composable lambdas for the QR code login screen: an app bar title, an app bar built from
 * that title, and a login button label.
 */
package com.renvovan.rbchat.logic.qrcode

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.lanbevex.compose.components.appBarTitle
import com.lanbevex.compose.components.yznProAppBar

object QRCodeLoginActivityLambdas {
    val titleLambda: @Composable () -> Unit = { appBarTitle("二维码登录")}
    /**
     * Renders a whole app bar that reuses titleLambda, with empty action text and a navigation
     * press that does nothing.
     */
    val navIconLambda: @Composable () -> Unit = { yznProAppBar(title = titleLambda, actionText = "", onNavIconPressed = {}) }
    /**
     * The RowScope receiver lets this be passed as a Material3 Button's content.
     */
    val loginButtonLambda: @Composable RowScope.() -> Unit = { Text(fontSize = 16.sp, text = "登录") }
}
