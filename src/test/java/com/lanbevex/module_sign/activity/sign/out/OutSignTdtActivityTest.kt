/*
 * Robolectric tests of the field sign-in screen, OutSignTdtActivity. The first test fills the form
 * in order: a GPS fix that resolves to a place name, the type, an out application, a remark and a
 * camera photo. Before each step it checks that submitting is refused with the toast for the first
 * missing field. Once the form is complete, submitting starts face capture for a result. The
 * second test checks that leaving the screen before any fix brings up no locating-failure dialog.
 * The helpers submitShows and pick drive the confirm button and the AlertDialog list pickers
 * through shadows.
 */
package com.lanbevex.module_sign.activity.sign.out

import android.Manifest
import app.image.ImageFiles
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lanbevex.compose.utils.LocationHelper
import com.lanbevex.module_sign.activity.sign.main.face.verify.FaceDetectExpActivity
import com.lanbevex.yzn_pro.R
import com.renvovan.rbchat.AppStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class OutSignTdtActivityTest {

    /** The stand-in's settings are written before the compose rule brings the app up (AppConfig reads them once). */
    @get:Rule(order = 0)
    val standIn = TestRule { base, _ -> object : Statement() { override fun evaluate() { AppStart.useServerStandIn(); base.evaluate() } } }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun submitShows(activity: Activity, toast: String) {
        activity.findViewById<TextView>(R.id.tv_confirm)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Passing the latest toast as the assert message shows the actual text on failure;
        // matching only the end lets a prefix before the expected text pass.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(toast))
    }

    /** Picks an entry of the picker that a tap on the row opens. */
    private fun pick(activity: Activity, row: Int, label: String) {
        activity.findViewById<android.view.View>(row)!!.performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Items are compared by their toString, so the label must equal that text exactly.
        val items = (0 until picker.listView.adapter.count).map { picker.listView.adapter.getItem(it).toString() }
        // The label must be in the list, since its index is what gets clicked.
        shadowOf(picker).clickOnItem(items.indexOf(label))
    }

    @Test
    fun signsInAtTheLocatedPlaceWithTypeApplicationRemarkAndPhotoUpToTheFaceCheck() {
        AppStart.logIn("alice@example.com", "alice123")
        LocationHelper.release(app) // a location run of an earlier test in this JVM may be left marked as started
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        ActivityScenario.launch(OutSignTdtActivity::class.java).use { scenario ->
            lateinit var activity: OutSignTdtActivity
            // onActivity captures the activity, so later steps can reach its views directly.
            scenario.onActivity { activity = it }

            // Located by the lake: the address is the nearest place (reverse geocoding).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 31.7742
                longitude = 117.3301
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // The place name is filled in asynchronously, so it is polled for with await.
            AppStart.await { activity.findViewById<TextView>(R.id.tv_curPosName)!!.text.toString() == "湖畔咖啡" }

            // The types leave out "Office" (code 1); the first one, a business trip (code 2), needs an out application.
            AppStart.await { activity.findViewById<TextView>(R.id.tv_out_type)!!.text.toString() == "Business trip" }
            activity.findViewById<android.view.View>(R.id.fl_out_type)!!.performClick()
            val types = ShadowDialog.getLatestDialog() as AlertDialog
            // The picker's adapter holds no item equal to "Office".
            assertFalse((0 until types.listView.adapter.count).any { types.listView.adapter.getItem(it) == "Office" })
            // Dismissed without a choice, so the default type stays selected.
            types.dismiss()
            submitShows(activity, "请选择外出申请单！")
            pick(activity, R.id.fl_out_list, "Bank errand")
            assertEquals("Bank errand", activity.findViewById<TextView>(R.id.tv_out_list)!!.text.toString())
            submitShows(activity, "请填写签到说明！")
            // The remark is set straight on the EditText.
            activity.findViewById<EditText>(R.id.et_out_sign_remark)!!.setText("Paying in the cheques")
            submitShows(activity, "请拍摄打卡照片！")

            // The photo: the camera writes its picture where the app asked, and the app keeps a watermarked copy.
            compose.onNode(hasClickAction()).performClick()
            // The camera intent is recorded by the activity's shadow as started for a result.
            val camera = shadowOf(activity).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
            // With no camera app, the test writes the picture itself: into the image directory,
            // under the last path segment of the output Uri the app put in the intent.
            val photo = File(ImageFiles.getImageDirectory(), camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
            FileOutputStream(photo).use {
                // A 640×480 grey JPEG at quality 90.
                Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            // RESULT_OK with null data, the way a camera reports a picture that it wrote to
            // EXTRA_OUTPUT.
            shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
            // The wait ends once isSelectedPicsEmpty reports false, meaning the photo has been
            // taken in.
            compose.waitUntil(10_000) { !isSelectedPicsEmpty() }

            // Submitting asks for the face check first; its licence fails here, so the sign-in stops at this gate.
            activity.findViewById<TextView>(R.id.tv_confirm)!!.performClick()
            val face = shadowOf(activity).nextStartedActivityForResult
            assertEquals(FaceDetectExpActivity::class.java.name, face.intent.component!!.className)
            // 8888 is the request code the screen uses for the face check.
            assertEquals(8888, face.requestCode)
        }
    }

    @Test
    fun leavingBeforeAnyFixShowsNoLocatingFailureLater() {
        AppStart.logIn("alice@example.com", "alice123")
        LocationHelper.release(app)
        // Only location permissions are granted here; this test takes no photo.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The screen is destroyed after one second, while it has no fix yet.
        ActivityScenario.launch(OutSignTdtActivity::class.java).use { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // the 5 s check after the location start
        // No AlertDialog with the title "定位失败" has been shown at any point.
        assertTrue(ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().none { shadowOf(it).title.toString() == "定位失败" })
    }
}
