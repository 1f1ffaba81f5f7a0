/*
 * Shows a work-order chat message inside a ComposeView. JSON is parsed into a WorkOrderBean, and
 * an empty bean is used as a fallback. The bean is drawn as a clickable column with a type label,
 * title, content and form lines. Tapping the column opens the order's url in WebViewActivity. The
 * access token is appended only when UrlConfig.isOwnServer accepts that url.
 */
package com.renvovan.rbchat.logic.chat_root.components

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.image.UrlConfig
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.logic.chat_root.model.WorkOrderBean
import com.renvovan.rbchat.logic.common.pages.WebViewActivity

@Composable
fun FormArea(formData:List<String>?){
     // A null form list draws nothing. Each string becomes its own gray bold line, in list order.
     formData?.forEach { str ->
        Text(text = str, color = Color.Gray, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
@Composable
fun WorkOrder(workOrder: WorkOrderBean,context: Context){
    Column(
        Modifier.clickable {
            // The token is read at tap time, so the current value is used rather than one captured
            // when the column was composed.
            val token= MyApplication.getInstance().imManager.accessToken
            // The token goes only to the app's own servers, not to a link chosen by the sender.
            val url="${workOrder.url}" + if (UrlConfig.isOwnServer(workOrder.url)) "&token=$token" else ""
            val intent: Intent = WebViewActivity.createIntent(context,url,"",false)
            context.startActivity(intent)

        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only a type of exactly "1" picks the first label. Any other value, including null, shows
        // the second.
        Text(
            text = if(workOrder.type == "1") "会议推送" else "客户服务",
            modifier = Modifier.padding(bottom = 10.dp),
            fontSize = 16.sp
        )
        Text(
            text = workOrder.title?:"",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = workOrder.content?:"",
            modifier = Modifier.padding(vertical = 15.dp),
            color = Color.Gray,
            fontSize = 13.sp
        )
        FormArea(workOrder.form)
    }
}
fun setWorkOrderViewContent(view: ComposeView,json:String?,context: Context){
    // When fromJson returns null, the default bean is shown instead, so null fields render as
    // empty texts.
    val workOrder=WorkOrderBean.fromJson(json)?: WorkOrderBean()
    // setContent replaces whatever this view showed before, so a reused view displays only the
    // latest order.
    view.setContent {
        WorkOrder(workOrder = workOrder,context)
    }
}
