package com.lanbevex.compose.pages.set_ip

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.blankj.utilcode.util.SPUtils
import com.renvovan.rbchat.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MyApplication would contact the servers in the settings
class SetIPCompActivityTest {

    @get:Rule
    val compose = createAndroidComposeRule<SetIPCompActivity>()

    @Test
    fun showsTheServerSettingsAsEditableFieldsAndSavesNothing() {
        compose.onNodeWithText("修改IP").assertExists()
        compose.onNodeWithText("IM服务端口：").assertExists()
        compose.onNodeWithText(AppConfig.imServerIp).assertExists()
        compose.onNodeWithText(AppConfig.webBaseUrl).performTextReplacement("http://127.0.0.1:7301")
        compose.onNodeWithText("http://127.0.0.1:7301").assertExists()
        assertEquals("", SPUtils.getInstance().getString("key_url_json"))
    }
}
