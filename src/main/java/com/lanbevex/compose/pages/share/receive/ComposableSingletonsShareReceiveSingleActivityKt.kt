/*
 * Provides the share-receiving activity's screen content: a transparent, childless box filling the
 * whole window, so nothing visible is drawn while the share is handled.
 */
package com.lanbevex.compose.pages.share.receive

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

object ComposableSingletonsShareReceiveSingleActivityKt {
    val content: @Composable () -> Unit = {

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent)
        ) {}

    }
}
