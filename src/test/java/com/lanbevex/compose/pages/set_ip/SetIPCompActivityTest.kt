/*
 * Checks that the IP settings page shows the configured IM server address in an editable field,
 * and that replacing its text writes nothing to the key_url_json preference.
 */
package com.lanbevex.compose.pages.set_ip

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.blankj.utilcode.util.SPUtils
import com.renvovan.rbchat.AppConfig
import com.renvovan.rbchat.AppStart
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
    val compose = createEmptyComposeRule()

    @Test
    fun showsTheServerSettingsAsEditableFieldsAndSavesNothing() {
        AppStart.useServerStandIn()
        // The stored JSON is read before launch, so the last assertion compares against what was
        // already there rather than against a fixed value.
        val saved = SPUtils.getInstance().getString("key_url_json")
        ActivityScenario.launch(SetIPCompActivity::class.java)
        compose.onNodeWithText("修改IP").assertExists()
        compose.onNodeWithText("IM服务端口：").assertExists()
        // The field is found by its current text, so the page must prefill it with
        // AppConfig.imServerIp.
        compose.onNodeWithText(AppConfig.imServerIp).performTextReplacement("localhost")
        compose.onNodeWithText("localhost").assertExists()
        assertEquals(saved, SPUtils.getInstance().getString("key_url_json"))
    }
}
