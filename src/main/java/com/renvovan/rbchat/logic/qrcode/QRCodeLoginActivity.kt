/*
 * Shows a confirmation screen for a PC-side login and sends the user's choice to the server.
 * createIntent puts a uuid into the intent, and preInit copies it into the uuid field. PageContent
 * draws a confirm button and a cancel text, which call qrConfirm with 1 and 0. qrConfirm sends the
 * uuid and that value through ImApi.confirmQrcodeScan. On code 200 it shows a toast and closes the
 * page; otherwise it shows the server's message and leaves the page open.
 */
package com.renvovan.rbchat.logic.qrcode

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanbevex.compose.network.ImApi
import com.lanbevex.compose.network.ResultCallback
import com.lanbevex.compose.ui.common.BaseComposeActivity
import com.eva.android.widget.WidgetUtils
import com.renvovan.rbchat.R

/**
 * 二维码登录确认页（扫码后由本页确认或取消 PC 端登录）。
 */
class QRCodeLoginActivity : BaseComposeActivity() {

    companion object {
        /**
         * Extra key used by both createIntent and preInit; if the two used different strings, the
         * uuid would arrive empty.
         */
        private const val KEY_UUID = "uuid"

        /**
         * Builds the intent that preInit expects, with the uuid stored under KEY_UUID.
         */
        fun createIntent(context: Context, uuid: String): Intent {
            return Intent(context, QRCodeLoginActivity::class.java).apply {
                putExtra(KEY_UUID, uuid)
            }
        }
    }

    /**
     * Empty until preInit runs. It stays empty if the intent had no uuid, and qrConfirm sends
     * whatever value is here.
     */
    private var uuid: String = ""

    override fun preInit() {
        // A missing extra gives an empty string instead of null, so the field never holds null.
        uuid = intent.getStringExtra(KEY_UUID) ?: ""
    }

    override fun initView() {}

    /** scan: 1 确认登录，0 取消登录 */
    private fun qrConfirm(scan: Int) {
        // Only code and message are checked; the result payload is ignored.
        ImApi.confirmQrcodeScan(uuid, scan, object : ResultCallback<Any?>() {
            override fun onResponse(result: Any?, code: Int?, message: String?) {
                // Any code other than 200, null included, counts as failure. The server message is
                // shown and finish() is skipped, so either action can be tried again.
                if (code != 200) {
                    WidgetUtils.showToastLong(self(), message, WidgetUtils.ToastType.ERROR)
                } else {
                    // The toast text depends on the value sent: 1 means confirmed, and any other
                    // value means cancelled. Both branches then close the page.
                    if (scan == 1) {
                        WidgetUtils.showToast(self(), "登录成功！", WidgetUtils.ToastType.INFO)
                    } else {
                        WidgetUtils.showToast(self(), "取消登录！", WidgetUtils.ToastType.WARN)
                    }
                    finish()
                }
            }
        })
    }

    @Composable
    override fun PageContent() {
        // The Scaffold's paddingValues are applied to the Box so the content starts below the top
        // bar from navIconLambda.
        Scaffold(
            topBar = QRCodeLoginActivityLambdas.navIconLambda,
        ) { paddingValues ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.TopStart,
            ) {
                // SpaceBetween across the full height puts the image block at the top and the
                // action block at the bottom.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The top padding is inside the 180dp size, so it shrinks the drawn image
                        // rather than adding space above it.
                        Image(
                            painter = painterResource(R.drawable.bg_pc_login),
                            contentDescription = "",
                            modifier = Modifier
                                .size(180.dp)
                                .padding(top = 40.dp),
                        )
                        Text(
                            text = "PC端登录确认",
                            modifier = Modifier.padding(top = 5.dp),
                            color = colorResource(R.color.text_h3),
                            fontSize = 14.sp,
                        )
                    }
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Bottom,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Sends scan = 1. Its label comes from loginButtonLambda, and its fixed
                        // 140 by 44 dp size does not depend on that content.
                        Button(
                            onClick = { qrConfirm(1) },
                            modifier = Modifier.size(width = 140.dp, height = 44.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = colorResource(R.color.text_h6),
                                contentColor = Color.White,
                            ),
                            content = QRCodeLoginActivityLambdas.loginButtonLambda,
                        )
                        // Cancelling is a clickable text, not a button, and it sends scan = 0. The
                        // bottom padding keeps it 80dp above the screen edge.
                        Text(
                            text = "取消登录",
                            modifier = Modifier
                                .padding(top = 40.dp, bottom = 80.dp)
                                .clickable { qrConfirm(0) },
                            color = colorResource(R.color.text_h3),
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }
    }

}
