/*
 * Renders a screen that shows the HTTP, IM server IP, IM port and web addresses from AppConfig,
 * each as a label above a text field. SetIPContent puts one IpItem per ipItems entry under the top
 * bar, and each IpItem edits only its own remembered copy of that entry.
 */
@file:JvmName("SetIPCompActivityKt")

package com.lanbevex.compose.pages.set_ip

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvovan.rbchat.AppConfig

/**
 * Read once when this file's class is initialised, so later AppConfig changes do not show here;
 * the port is turned into text for the field.
 */
private val ipItems = listOf(
    IpBean(label = "http地址", value = AppConfig.httpBaseUrl),
    IpBean(label = "IM服务IP", value = AppConfig.imServerIp),
    IpBean(label = "IM服务端口", value = AppConfig.imServerPort.toString()),
    IpBean(label = "web端地址", value = AppConfig.webBaseUrl)
)

@Composable
internal fun IpItem(ipBean: IpBean) {
    // remember has no key, so the state keeps the first IpBean passed in even if another arrives
    // on recomposition.
    var bean by remember { mutableStateOf(ipBean) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
    ) {
        Text(text = "${ipBean.label}：")
        // Each edit replaces the remembered IpBean with a copy holding the new text, so the field
        // shows it; ipItems keeps the values read from AppConfig.
        TextField(
            value = bean.value, onValueChange = {
                bean = bean.copy(value = it)
            }, modifier = Modifier
                .fillMaxWidth()
                .padding(0.dp)
                .height(50.dp),
            textStyle = TextStyle(
                fontSize = 15.sp,
                lineHeight = 15.sp,
            )
        )
    }
}

@Composable
fun SetIPContent() {
    Scaffold(
        topBar = { SetIPTopAppBar() },
        content = { innerPadding ->
            val contentModifier = Modifier.padding(innerPadding)
            Column(
                contentModifier.wrapContentSize(Alignment.Center),
            ) {
                // The index and the returned list are unused; the call just emits one IpItem per
                // entry, in list order.
                ipItems.mapIndexed { _, it ->
                    IpItem(ipBean = it)
                }
            }
        }
    )
}
