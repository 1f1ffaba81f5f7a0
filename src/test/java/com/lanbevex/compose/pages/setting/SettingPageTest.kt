/*
 * Opens the settings page from the settings button on MyActivity and changes two options through
 * their pickers: message font size and WebView kernel. Each choice is checked both on screen and
 * in the ChatRoomSettings singleton, and both options are then set back.
 */
package com.lanbevex.compose.pages.setting

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lanbevex.compose.ComposeActivity
import com.renvovan.rbchat.AppStart
import com.renvovan.rbchat.R
import com.renvovan.rbchat.logic.more.MyActivity
import com.renvovan.rbchat.utils_new.ChatRoomSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SettingPageTest {

    val compose = createEmptyComposeRule()

    // the compose rule creates the app before the test body: the settings must point at the stand-in first
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() { override fun evaluate() { AppStart.useServerStandIn(); base.evaluate() } }
    }).around(compose)

    @Test
    fun setsTheChatFontSizeAndTheWebViewKernelFromTheMePage() {
        AppStart.useServerStandIn()
        // MyActivity is built directly, without logging in, and only its settings button is used.
        val me = Robolectric.buildActivity(MyActivity::class.java).setup().get()
        me.findViewById<android.view.View>(R.id.main_more_settings_settingBtn)!!.performClick()
        val settings = shadowOf(me).nextStartedActivity
        assertEquals(ComposeActivity::class.java.name, settings.component!!.className)

        // use closes the scenario when the block ends, so the activity does not outlive the test.
        ActivityScenario.launch<ComposeActivity>(settings).use {
            // Clicking a row opens its choices, and the chosen label then takes the row's place.
            // That is why 18sp and X5 are clicked again later to reopen their lists.
            compose.onNodeWithText("消息字体大小").performClick()
            compose.onNodeWithText("18sp").performClick()
            compose.onNodeWithText("18sp").assertExists()
            // The chosen size is stored as a float in sp, so 18sp becomes 18f.
            assertEquals(18f, ChatRoomSettings.instance.chatFontSize)
            compose.onNodeWithText("切换webView内核").performClick()
            compose.onNodeWithText("X5").performClick()
            compose.onNodeWithText("X5").assertExists()
            assertTrue(ChatRoomSettings.instance.isUseX5)
            compose.onNodeWithText("X5").performClick()
            compose.onNodeWithText("系统").performClick()
            compose.onNodeWithText("18sp").performClick()
            // Picking the default ("默认") restores a size of 14f, and picking the system kernel
            // ("系统") turned isUseX5 back off.
            compose.onNodeWithText("默认").performClick()
            assertFalse(ChatRoomSettings.instance.isUseX5)
            assertEquals(14f, ChatRoomSettings.instance.chatFontSize)
        }
    }
}
