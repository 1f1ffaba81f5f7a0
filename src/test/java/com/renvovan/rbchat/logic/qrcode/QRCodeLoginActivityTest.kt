/*
 * Drives a QR-code web login end to end under Robolectric. It logs Alice in and asks the server
 * over HTTP for a login code. It feeds that code's url back to MainActivity as if the scanner had
 * returned it, then waits until MainActivity starts QRCodeLoginActivity. The confirmation screen
 * is launched through ActivityScenario and clicked through the Compose rule. Finally the server's
 * status for the same uuid must read confirmed and carry a token.
 */
package com.renvovan.rbchat.logic.qrcode

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.image.IntentFactory
import com.alibaba.fastjson.JSON
import com.king.zxing.CameraScan
import com.renvovan.rbchat.AppConfig
import com.renvovan.rbchat.AppStart
import com.renvovan.rbchat.logic.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowToast
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class QRCodeLoginActivityTest {

    /**
     * An empty compose rule owns no activity of its own; it attaches to whichever Compose activity
     * is launched later, here the one started by ActivityScenario.launch.
     */
    val compose = createEmptyComposeRule()

    // the compose rule creates the app before the test body: the settings must point at the stand-in first
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() { override fun evaluate() { AppStart.useServerStandIn(); base.evaluate() } }
    }).around(compose)

    @Test
    fun aScannedWebLoginCodeIsConfirmedSoThePageGetsMyToken() {
        val mainIntent = AppStart.logIn("alice@example.com", "alice123")
        // the PC web page asks for a login code and shows its url as a QR code
        val code = JSON.parseObject(URL(AppConfig.oaServerUrl + "/api/im/ScanCode/qrcode").readText()).getJSONObject("data")
        // The uuid is kept so that the status query at the end asks about the same code whose url
        // is scanned below.
        val uuid = code.getString("uuid")

        val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
        // the title bar's scan entry
        val scan = IntentFactory.newQrCodeScanIntent(main)
        // receiveResult only delivers a result to a request the activity actually made, so
        // startActivityForResult must come first with the very same intent; the scanned text is
        // the code's url under CameraScan.SCAN_RESULT.
        main.startActivityForResult(scan, 1017)
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(CameraScan.SCAN_RESULT, code.getString("url")))
        var confirm: Intent? = null
        // The block drains every started intent until one targets QRCodeLoginActivity, dropping
        // intents for other screens, and returns false to keep await polling when the queue runs
        // dry first; confirm stays set across polls, so a later poll returns true at once.
        AppStart.await {
            while (confirm == null) {
                val started = shadowOf(main).nextStartedActivity ?: break
                if (started.component!!.className == QRCodeLoginActivity::class.java.name) confirm = started
            }
            confirm != null
        }

        ActivityScenario.launch<QRCodeLoginActivity>(confirm!!)
        compose.onNodeWithText("PC端登录确认").assertExists()
        compose.onNodeWithText("登录").performClick()
        // The login click finishes later, so the test waits for the success toast before asking
        // the server for the code's status.
        AppStart.await { ShadowToast.getTextOfLatestToast() == "登录成功！" }

        val status = JSON.parseObject(URL(AppConfig.oaServerUrl + "/api/im/ScanCode/qrcode_status?uuid=" + uuid).readText()).getJSONObject("data")
        assertEquals("confirmed", status.getString("barcodeStatus"))
        assertNotNull(status.getString("token"))
    }
}
