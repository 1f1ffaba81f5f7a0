/*
 * Robolectric test of the face management page reached from FaceVerifySettingActivity. It
 * registers two face photos for the logged-in user through FaceHttpClient and opens the settings
 * screen. It then taps the title bar's text button and launches the ComposeActivity that this
 * starts. The page must show two clickable entries; deleting the first through its popup leaves
 * one and shows the success toast.
 */
package com.lanbevex.module_sign.activity.sign.main.face.manage

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lanbevex.compose.ComposeActivity
import com.lanbevex.compose.network.ResultCallback
import com.lanbevex.module_sign.activity.sign.main.face.FaceVerifySettingActivity
import com.lanbevex.yzn_pro.R
import com.renvovan.rbchat.AppStart
import face.FaceHttpClient
import face.ImageFileUtils
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class FaceManagePageTest {

    /** The stand-in's settings are written before the compose rule brings the app up (AppConfig reads them once). */
    @get:Rule(order = 0)
    val standIn = TestRule { base, _ -> object : Statement() { override fun evaluate() { AppStart.useServerStandIn(); base.evaluate() } } }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** Registers a face photo for the user on the face server, as the face settings' registration does. */
    private fun registerFace(shade: Int) {
        // Draws a 64×64 checkerboard of 8 px squares. A square takes shade when (x/8 + y/8) is
        // even and the colour's complement otherwise: for 0x202020, square (1,0) is 0xDFDFDF.
        // Different shades give different images.
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, if ((x / 8 + y / 8) % 2 == 0) shade else 0xFFFFFF - shade)
        val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        var done = false
        // The PNG travels Base64-encoded under "file", keyed by ImageFileUtils.getUserId().
        FaceHttpClient.uploadFace(ImageFileUtils.getUserId(), mapOf("file" to Base64.getEncoder().encodeToString(png)), object : ResultCallback<Any?>() {
            override fun onResponse(response: Any?, code: Int?, message: String?) { done = true }
            override fun onError(request: Request, exception: Exception) { done = true }
        })
        AppStart.await { done }
    }

    @Test
    fun listsMyRegisteredFacesAndDeletesOne() {
        AppStart.logIn("alice@example.com", "alice123")
        registerFace(0x202020)
        registerFace(0x808080)

        // Built directly with Robolectric, so the started page is read from this activity's shadow
        // rather than from a scenario.
        val settings = Robolectric.buildActivity(FaceVerifySettingActivity::class.java).setup().get()
        settings.titleBar.textBtn.performClick()
        val page: Intent = shadowOf(settings).nextStartedActivity
        assertEquals(ComposeActivity::class.java.name, page.component!!.className)
        ActivityScenario.launch<ComposeActivity>(page).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().size == 2 }

            compose.onAllNodes(hasClickAction())[0].performClick()
            // The popup is read on the main thread through onActivity; its delete item has the id
            // btn_sign_setting.
            scenario.onActivity { shadowOf(app).latestPopupWindow.contentView!!.findViewById<android.view.View>(R.id.btn_sign_setting)!!.performClick() }
            compose.waitUntil(10_000) { compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().size == 1 }
            // Idling lets the toast be shown before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("删除成功！", ShadowToast.getTextOfLatestToast())
        }
    }
}
