/*
 * Shows a fixed success screen after a field sign-in: a check icon, a title, a time and a button
 * that finishes the activity. The time is taken when the page is first composed and shown as
 * yyyy-MM-dd HH:mm. Nothing is passed in, since newIntent carries no extras and initView does no
 * setup.
 */
package com.lanbevex.module_sign.activity.sign.out

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanbevex.compose.components.appBarTitle
import com.lanbevex.compose.components.yznProAppBar
import com.lanbevex.compose.ui.common.BaseComposeActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 外勤签到提交成功后的结果页：显示签到成功与提交时间，“完成”关闭本页。
 */
class SignResultActivity : BaseComposeActivity() {

    companion object {
        /**
         * Carries no extras, so the page shows no submitted data.
         */
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, SignResultActivity::class.java)
    }

    override fun initView() {
    }

    @Composable
    override fun PageContent() {
        // Remembered so recomposition keeps the first value. It is the device time when the page
        // opened, not a time taken from the sign-in request.
        val time = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date()) }
        Scaffold(topBar = { yznProAppBar(title = { appBarTitle("外勤签到") }) }) { padding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(top = 60.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Filled.CheckCircle, "success", modifier = Modifier.size(72.dp), tint = Color(0xFF4CAF50))
                Text(text = "签到成功", modifier = Modifier.padding(top = 16.dp), fontSize = 20.sp)
                Text(text = time, modifier = Modifier.padding(top = 8.dp), color = Color.Gray, fontSize = 14.sp)
                // finish closes this page and returns to the screen below it.
                Button(
                    onClick = { finish() },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 40.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC1342D))
                ) {
                    Text("完成")
                }
            }
        }
    }
}
