/*
 * Exercises the free clock-in page against the server named in the test settings. A clock-in
 * posted through OaApi must show up in today's list. The clock-in button must start face capture
 * only once a simulated GPS fix puts the device inside the office area. Picking another day of the
 * week shows that day's records and offers no clock-in button.
 */
package com.lanbevex.compose.pages.sign.free

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lanbevex.compose.network.OaApi
import com.lanbevex.compose.network.ResultCallback
import com.lanbevex.compose.utils.LocationHelper
import com.lanbevex.module_sign.activity.sign.main.face.verify.FaceDetectExpActivity
import com.renvovan.rbchat.AppStart
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w400dp-h1600dp") // a tall screen: the lists show every slot
class SignFreeActivityTest {

    /** The stand-in's settings are written before the compose rule brings the app up (AppConfig reads them once). */
    @get:Rule(order = 0)
    val standIn = TestRule { base, _ -> object : Statement() { override fun evaluate() { AppStart.useServerStandIn(); base.evaluate() } } }

    /**
     * Order 1 places the compose rule inside the order 0 rule, so the settings are written before
     * it starts.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Polls for up to 10 seconds until some node carries the text, for data that arrives over the
     * network.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listsTheDaysFreeClockInsAndClocksInOnlyTodayInTheAreaThroughFaceCapture() {
        AppStart.logIn("carol@example.com", "carol123")
        val today = LocalDate.now()
        // An earlier free clock-in of Carol's today.
        var done = false
        // The callback sets done on both success and error, so the await below only waits for the
        // request to end, not for it to succeed.
        OaApi.submitClockingFree(mapOf("groupId" to "cg-1", "userId" to "400003", "clockingDate" to "$today",
            "clockingTime" to "$today 08:58:00", "clockingFacility" to "mobile"), object : ResultCallback<Any?>() {
            override fun onResponse(response: Any?, code: Int?, message: String?) { done = true }
            override fun onError(request: Request, exception: Exception) { done = true }
        })
        AppStart.await { done }

        LocationHelper.release(app) // a location run of an earlier test in this JVM may be left marked as started
        // Camera permission is granted along with location because a successful clock-in opens
        // face capture.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        ActivityScenario.launch<SignFreeActivity>(Intent(app, SignFreeActivity::class.java)).use {
            waitForText("Head office-Carol")
            waitForText("打卡时间 08:58:00")
            compose.onNodeWithText("待打卡").assertExists()

            // Away from the office and its Wi-Fi the button does nothing.
            compose.onNodeWithText("打卡").performClick()
            assertNull(shadowOf(app).nextStartedActivity)

            // At the office (within its 300 m).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 31.7780
                longitude = 117.3375
                accuracy = 5f
                // The fix carries the current wall-clock and elapsed-realtime stamps and a 5 m
                // accuracy, so it reads as a fresh, precise reading.
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            compose.waitForIdle()
            compose.onNodeWithText("打卡").performClick()
            val face = shadowOf(app).nextStartedActivity
            assertEquals(FaceDetectExpActivity::class.java.name, face.component!!.className)
            assertEquals("", face.getStringExtra("fromWhere"))

            // Another day of the week: its (no) records, and no clocking.
            val todayIndex = today.dayOfWeek.value - 1
            // todayIndex counts Monday as 0. The offset (todayIndex + 1) % 7 - todayIndex is +1
            // from Monday to Saturday and -6 on Sunday, so the other day stays in the same
            // Monday-started week. For example, Sunday (6) gives 0 - 6 = -6, the Monday before.
            val other = today.plusDays(((todayIndex + 1) % 7 - todayIndex).toLong())
            // The week strip labels days by their day of the month, so the other day is clicked by
            // that number.
            compose.onNodeWithText("${other.dayOfMonth}").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("打卡时间 08:58:00")).fetchSemanticsNodes().isEmpty() }
            // An exact match on the button label ("打卡") must find no node, so a day other than
            // today offers no clock-in.
            assertEquals(0, compose.onAllNodes(hasText("打卡", substring = false)).fetchSemanticsNodes().size)
        }
    }
}
