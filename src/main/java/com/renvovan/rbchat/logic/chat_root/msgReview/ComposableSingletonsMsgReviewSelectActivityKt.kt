package com.renvovan.rbchat.logic.chat_root.msgReview

import androidx.compose.runtime.Composable
import com.lanbevex.compose.components.appBarTitle

// Title content of the message review screen's app bar
val titleBar: @Composable () -> Unit = {
    appBarTitle("消息审查")
}
