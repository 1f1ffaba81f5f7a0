/*
 * Renders a chat-record message bubble with Compose. setMsgRecordContent parses the message text
 * into a MsgRecordBean, falling back to a default bean when parsing returns null. It then installs
 * renderMsgRecord as the ComposeView's content. The renderer stacks a bold title, gray one-line
 * preview rows, a thin divider and a small fixed label in a 220dp column.
 */
package com.renvovan.rbchat.logic.chat_root.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvovan.rbchat.logic.chat_root.model.Message
import com.renvovan.rbchat.logic.chat_root.model.MsgRecordBean

/**
 * 「聊天记录」消息气泡内容
 *
 * 样式：标题 + 若干行预览，分割线，底部「聊天记录」标签
 */

@Composable
fun renderMsgRecord(msgRecord: MsgRecordBean, message: Message, context: Context){
    // A null preview list is treated as empty, so the preview area shows only its 10dp vertical
    // padding.
    val preview = msgRecord.preview ?: listOf()

    // The fixed 220dp width limits every row, so long preview lines are cut off with an ellipsis
    // instead of widening the bubble.
    Column(
        modifier = Modifier.width(220.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 标题
        Text(
            text = msgRecord.title ?: "聊天记录",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )

        // 预览区
        Column(
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 10.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each entry gets one Text, in list order, with no cap on count, so a long list makes
            // the bubble taller.
            for (line in preview) {
                Text(
                    text = line,
                    fontSize = 13.sp,
                    color = Color.Gray,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 14.sp
                )
            }
        }

        // 分割线
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color(0xFFDBDBDB))
        )



        // This footer label is constant and does not follow the title's fallback.
        Text(
            text = "聊天记录",
            fontSize = 11.sp,
            color = Color.Gray,
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 5.dp)
        )
    }
}

/**
 * Because of the fallback, rendering always gets a non-null bean. Calling setContent replaces any
 * earlier composition, so a reused view shows only this message.
 */
fun setMsgRecordContent(view: ComposeView, message: Message, context: Context) {
    //## 1) 解析自定义消息体

    val msgRecord =  MsgRecordBean.fromJson(message.text) ?: MsgRecordBean()

    //## 2) 正式设置消息文本内容
    view.setContent { renderMsgRecord(msgRecord, message, context) }
}
