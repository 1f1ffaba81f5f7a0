/*
 * Renders a chat message whose text is JSON as a 250dp-wide approval or notice card in Compose.
 * setBpmMsgContent parses the message text into a BpmMsgBean and hands it to BpmMsg inside the
 * given ComposeView. BpmMsg resolves the status entry once. It uses that entry's color for the
 * flow-name badge and its icon for the corner stamp, while typeLabel supplies the footer text from
 * the bean's type. Optional fields appear only when non-empty, so a sparse bean still yields a
 * title, divider and footer.
 */
package com.renvovan.rbchat.logic.chat_root.components

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvovan.rbchat.R
import com.renvovan.rbchat.logic.chat_root.model.BpmMsgBean
import com.renvovan.rbchat.logic.chat_root.model.Message

// 审批状态映射
private val statuses = listOf(
    StatusMap(1, "等待审核", Color(0xFF1890FF), R.drawable.bpm_approve_wait),
    StatusMap(2, "审核通过", Color(0xFF55D187), R.drawable.bpm_approve_adopt),
    StatusMap(3, "审核退回", Color(0xFFED6F6F), R.drawable.bpm_approve_reject),
    StatusMap(4, "流程撤回", Color(0xFFA1A5A8), R.drawable.bpm_approve_revoke),
    StatusMap(5, "审核终止", Color(0xFFA1A5A8), R.drawable.bpm_approve_cancel),
    StatusMap(6, "已被挂起", Color(0xFF1890FF), R.drawable.bpm_approve_wait)
)

@Composable
fun BpmMsg(msgBean: BpmMsgBean) {

    // Status is resolved even when no icon is drawn, because its color also styles the flow-name
    // badge; a null or unlisted taskNodeStatus falls back to the yellow draft entry with id 7.
    val status = findStatus(msgBean.taskNodeStatus)

    // Box stacks its children, so the status icon overlaps the top-right of the main column
    // instead of pushing it down; it comes first, so the column's content is drawn over it.
    Box(
        modifier = Modifier
            .width(250.dp)
            .background(Color.White, RoundedCornerShape(12.dp))
    ) {

        // 状态图
        if (msgBean.type == 2) {
            // Only type 2, which typeLabel shows as 流程, gets the stamp: an 80dp icon inset 10dp
            // from the top and 15dp from the right.
            Box(modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 10.dp, end = 15.dp)) {
                Image(
                    painter = painterResource(id = status.icon),
                    contentDescription = "bpmStatusIcon",
                    modifier = Modifier.size(80.dp)
                )
            }
        }

        // 主内容
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // 流程名
            if (!msgBean.flowFullName.isNullOrEmpty()) {
                // The badge uses the status color for both outline and text; for example,
                // taskNodeStatus 3 gives a red outline with red text.
                Text(
                    text = msgBean.flowFullName ?: "----",
                    modifier = Modifier
                        .border(1.dp, status.color, RoundedCornerShape(3.dp))
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                    color = status.color,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // 标题
            Text(
                text = msgBean.title ?: "推送消息",
                modifier = Modifier.padding(top = 10.dp),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )

            // 详细信息
            Column(
                modifier = Modifier
                    .padding(horizontal = 0.dp, vertical = 10.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each detail line is left out when its field is null or empty, and is clipped to
                // one line with an ellipsis so long values cannot make the card taller.
                if (!msgBean.fCreatorUserId.isNullOrEmpty()) {
                    Text(
                        text = "操作人：" + (msgBean.fCreatorUserId ?: ""),
                        color = Color.Gray,
                        fontSize = 13.sp,
                        lineHeight = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                if (!msgBean.fCreatorTime.isNullOrEmpty()) {
                    Text(
                        text = "操作时间：" + (msgBean.fCreatorTime ?: ""),
                        color = Color.Gray,
                        fontSize = 13.sp,
                        lineHeight = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                if (!msgBean.applyReason.isNullOrEmpty()) {
                    Text(
                        text = "理由：" + (msgBean.applyReason ?: ""),
                        color = Color.Gray,
                        fontSize = 13.sp,
                        lineHeight = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

            // 分隔线
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(Color(0xFFDBDBDB))
            )

            // 类型标签
            Text(
                text = typeLabel(msgBean.type),
                modifier = Modifier.padding(vertical = 5.dp),
                color = Color.Gray,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Maps the type code to the footer label; codes 5 to 7, any code above 11, and null all give "未知".
 */
fun typeLabel(type: Int?) = when(type) {
    1 -> "公告"
    2 -> "流程"
    3 -> "系统"
    4 -> "日程"
    8 -> "制度"
    9 -> "任命"
    10 -> "奖惩"
    11 -> "喜报"
    else -> "未知"
}

// 按审批状态值查找状态映射，找不到时为"等待提交"
fun findStatus(status: Int?): StatusMap =
    statuses.find { it.id == status }
        ?: StatusMap(7, "等待提交", Color(0xFFFFC53D), R.drawable.bpm_approve_draft)

/// 设置
fun setBpmMsgContent(view: ComposeView?, message: Message, context: Context) {
    // When fromJson returns null, a default bean is used instead, so the card is still composed
    // rather than left blank.
    val msgBean = BpmMsgBean.fromJson(message.text) ?: BpmMsgBean()
    // A null view is skipped without error; calling setContent again replaces the earlier
    // composition, so a reused view shows only the latest message.
    view?.setContent {
        BpmMsg(msgBean)
    }
}
