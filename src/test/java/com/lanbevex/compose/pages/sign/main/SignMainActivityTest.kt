/*
 * Robolectric UI tests of the attendance main screen, SignMainActivity, read through Compose
 * semantics and Robolectric shadows. Each test logs a seeded user in with AppStart.logIn against
 * the local server that the order-0 rule starts. Some tests then seed the day's clock records
 * through OaApi, and every test opens the screen with openAttendance, which also resets
 * LocationHelper and grants permissions. GPS fixes from moveTo and the network and Wi-Fi state set
 * on shadows move the screen between in-range and out-of-range states. Results are read from
 * toasts, from the popup menu's views and from the next activity the application shadow recorded
 * as started.
 */
package com.lanbevex.compose.pages.sign.main

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lanbevex.module_sign.activity.sign.main.face.FaceVerifySettingActivity
import com.lanbevex.module_sign.activity.sign.main.face.verify.FaceDetectExpActivity
import com.lanbevex.module_sign.activity.sign.out.OutSignTdtActivity
import com.lanbevex.yzn_pro.R
import com.lanbevex.compose.network.OaApi
import com.lanbevex.compose.network.ResultCallback
import com.lanbevex.compose.utils.LocationHelper
import com.renvovan.rbchat.AppStart
import okhttp3.Request
import com.renvovan.rbchat.UrlConstants
import com.renvovan.rbchat.logic.common.pages.WebFragActivity
import com.renvovan.rbchat.logic.common.pages.WebViewActivity
import com.renvovan.rbchat.logic.main.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate

/**
 * LazyApplication ON defers creating the Application until it is first asked for, so the order-0
 * rule can write the server settings before any app code runs.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w400dp-h1600dp") // a tall screen: the lists show every slot
class SignMainActivityTest {

    /** The stand-in's settings are written before the compose rule brings the app up (AppConfig reads them once). */
    @get:Rule(order = 0)
    val standIn = TestRule { base, _ -> object : Statement() { override fun evaluate() { AppStart.useServerStandIn(); base.evaluate() } } }

    /**
     * The empty compose rule launches nothing itself: tests launch activities with
     * ActivityScenario and the rule finds their Compose content. Order 1 nests it inside the
     * settings rule, so the settings are in place before any launch.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Read through RuntimeEnvironment on every access; under the lazy-application setting the
     * first such call is what creates the Application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Callers wrap the returned scenario in use, so each screen is destroyed before the test
     * changes device state and opens the next one.
     */
    private fun openAttendance(): ActivityScenario<SignMainActivity> {
        LocationHelper.release(app) // a location run of an earlier test in this JVM may be left marked as started
        // Location and camera permissions are granted before launch, so the screen already holds
        // them when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        val scenario = ActivityScenario.launch<SignMainActivity>(SignMainActivity.newIntent(app))
        // The first slot's text appears only once the group's rules have loaded and the list has
        // composed, so this doubles as the wait for the screen to be ready; it fails after 10 s.
        waitForText("上午上班 09:00")
        return scenario
    }

    /**
     * Exact matching keeps a label from also counting as part of a longer text, which the node
     * counts in the record test rely on.
     */
    private fun hasTextExactly(text: String) = androidx.compose.ui.test.hasText(text, substring = false)

    /**
     * Polls the semantics tree for up to 10 000 ms and throws if no node ever has exactly this
     * text; fetching from onAllNodes returns an empty list rather than failing while nothing
     * matches.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasTextExactly(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Moves the device to a place (GPS fix), a few seconds after the last one. */
    private fun moveTo(latitude: Double, longitude: Double) {
        // Advancing the main looper 3 s runs pending tasks and moves Robolectric's clock on, so
        // the new fix's elapsedRealtimeNanos is later than the last one's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val manager = app.getSystemService(LocationManager::class.java)
        // The shadow hands the fix to listeners registered for the GPS provider; 5 m accuracy and
        // current times make it a fresh, precise fix.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    @Test
    fun showsTheGroupsRulesTheMonthsCountsAndTodaysFirstSlot() {
        AppStart.logIn("alice@example.com", "alice123")
        openAttendance()

        compose.onNodeWithText("Head office").assertExists()
        compose.onNodeWithText("今").assertExists()
        // Workdays of this month up to today without a clock-in: Alice has none yet.
        val today = LocalDate.now()
        // Counts Monday to Friday from the 1st to today inclusive, with no holidays taken out; for
        // example, the 10th of a month that began on a Monday gives days 1–5 and 8–10, which is 8.
        val notIn = (1..today.dayOfMonth).map { today.withDayOfMonth(it) }
            .count { it.dayOfWeek != DayOfWeek.SATURDAY && it.dayOfWeek != DayOfWeek.SUNDAY }
        // That number must appear as a text node of its own.
        waitForText("$notIn")
        compose.onNodeWithText("待打卡").assertExists()
        compose.onNodeWithText("迟到").assertExists()
        compose.onNodeWithText("早退").assertExists()
    }

    /** Clocks Bob in or out on the attendance server at a time of today, as an earlier clock-in would have. */
    private fun clock(inOut: String, clockType: Int, time: String) {
        // Set on response or on error alike, so the wait below ends once the call returns, whether
        // or not the server took the record.
        var done = false
        // The clock time is today's ISO date plus the given time. The coordinates match the point
        // that moveTo uses later in the record test.
        val params = mapOf<String, Any>("groupId" to "cg-1", "userId" to "400002", "clockType" to clockType,
            "clockingTime" to "${LocalDate.now()} $time", "clockingFacility" to "mobile", "clockingNetwork" to "HQ-WiFi",
            "longitude" to 117.337245, "latitude" to 31.77719)
        val callback = object : ResultCallback<Any?>() {
            override fun onResponse(response: Any?, code: Int?, message: String?) { done = true }
            override fun onError(request: Request, exception: Exception) { done = true }
        }
        // Any value other than "in" sends a clock-out.
        if (inOut == "in") OaApi.clockIn(params, callback) else OaApi.clockOut(params, callback)
        // Polls up to 200 times at 50 ms, idling the main looper each time so a callback posted
        // there can run, and asserts done at the end.
        AppStart.await { done }
    }

    @Test
    fun showsTheDaysFourRecordsWithTheirStatusAndUpdatesTheLastOnlyInTheArea() {
        AppStart.logIn("bob@example.com", "bob123")
        // Four records in order: a late morning clock-in, a midday clock-out and clock-in, and an
        // early evening clock-out. Together they fill every slot of the day.
        clock("in", 1, "09:30:00")
        clock("out", 0, "12:05:00")
        clock("in", 0, "13:20:00")
        clock("out", 1, "17:00:00")
        openAttendance().use {
            // The last slot is on screen, so all four slots are composed.
            waitForText("下午下班 18:00")
            compose.onNodeWithText("打卡时间 ${LocalDate.now()} 09:30:00").assertExists()
            compose.onNodeWithText("打卡时间 ${LocalDate.now()} 17:00:00").assertExists()
            // Late in the morning, early in the evening (each beside the overview's own label), on time otherwise.
            assertEquals(2, compose.onAllNodes(hasTextExactly("迟到")).fetchSemanticsNodes().size)
            assertEquals(2, compose.onAllNodes(hasTextExactly("早退")).fetchSemanticsNodes().size)
            // The two on-time records are the 12:05 clock-out and the 13:20 clock-in.
            assertEquals(5 + 2, compose.onAllNodes(hasTextExactly("正常")).fetchSemanticsNodes().size) // and the day line's five workdays
            // The month's counts: one late clock-in, one early clock-out.
            val overview = compose.onNode(hasTextExactly("待打卡")).fetchSemanticsNode().parent!!.children
                .map { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") }
            val at = overview.indexOf("待打卡")
            // Reads the four siblings right after "待打卡": each count comes before its label.
            assertEquals(listOf("1", "迟到", "1", "早退"), overview.subList(at + 1, at + 5))

            // No location fix has been given yet, so the update is refused.
            compose.onNodeWithText("更新打卡").performClick()
            // Idling lets the toast posted by the click be shown before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("未连接指定WiFi或不在考勤地点附近！", ShadowToast.getTextOfLatestToast())

            // The same coordinates as the seeded records.
            moveTo(31.77719, 117.337245)
            // The fix is processed before the tap, so the range check sees it.
            shadowOf(Looper.getMainLooper()).idle()
            compose.onNodeWithText("更新打卡").performClick()
            // nextStartedActivity takes the intent off the application shadow's queue, so each
            // later check sees only what was started after it.
            assertEquals(FaceDetectExpActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun clocksInAtTheOfficeWifiOrPlaceOnlyThroughFaceCapture() {
        AppStart.logIn("alice@example.com", "alice123")

        // At the office's Wi-Fi (one of the group's access points), no location fix.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The active network is reported as connected Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val wifi = app.getSystemService(WifiManager::class.java)
        // The scan result carries the access point's BSSID together with the SSID.
        shadowOf(wifi).setScanResults(listOf(ScanResult().apply { BSSID = "a4:39:b3:10:20:32"; SSID = "HQ-WiFi" }))
        // The SSID is set in quotes, the form in which WifiInfo reports it.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("\"HQ-WiFi\"") })
        openAttendance().use {
            // The tip reads the range the last composition worked out: a scan that came before the group's Wi-Fi
            // list is looked at again by a rescan, as the network callback would.
            compose.waitUntil(10_000) {
                // When the tip is not shown yet, refreshWifi runs on the main thread through
                // onActivity, and the next poll checks the tip again.
                compose.onAllNodes(hasTextExactly("已进入WiFi考勤范围")).fetchSemanticsNodes().isNotEmpty()
                    .also { shown -> if (!shown) it.onActivity { screen -> screen.refreshWifi() } }
            }
            compose.onNodeWithText("上班打卡").performClick()
            val face = shadowOf(app).nextStartedActivity
            assertEquals(FaceDetectExpActivity::class.java.name, face.component!!.className)
            assertEquals("", face.getStringExtra("fromWhere"))
            // The face capture's licence check fails here (no licence), so clock-in stops at this gate.
            Robolectric.buildActivity(FaceDetectExpActivity::class.java, face).setup()
            // Idling lets the failure toast be posted before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("初始化失败"))
        }

        // On a mobile network, away from the office: field sign-in is offered instead.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        // With no scan results and a mobile network, only the location can put the user in range.
        shadowOf(wifi).setScanResults(emptyList())
        openAttendance().use {
            // A fix well away from the group's place.
            moveTo(31.8844, 117.3183)
            waitForText("未进入考勤范围")
            // The out-of-range state offers field sign-in, which opens OutSignTdtActivity.
            compose.onNodeWithText("外勤打卡").performClick()
            assertEquals(OutSignTdtActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

            // Within the office's range (300 m).
            moveTo(31.7780, 117.3375)
            waitForText("已进入考勤范围")
            compose.onNodeWithText("上班打卡").performClick()
            assertEquals(FaceDetectExpActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun menuOpensTheStatisticsAndTheFaceSettings() {
        AppStart.logIn("alice@example.com", "alice123")
        openAttendance().use {
            // "..." opens the screen's popup menu; its items are plain Views found in
            // latestPopupWindow's content view.
            compose.onNodeWithText("...").performClick()
            shadowOf(app).latestPopupWindow.contentView!!.findViewById<android.view.View>(R.id.btn_sign_statistic)!!.performClick()
            val statistic = shadowOf(app).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, statistic.component!!.className)
            // The extra key is not checked: every extra value is searched for the statistics URL.
            assertTrue(statistic.extras!!.keySet().map { statistic.extras!!.get(it) }.contains(UrlConstants.SIGN_STATISTIC_URL))

            // The menu is opened again before the second item is used.
            compose.onNodeWithText("...").performClick()
            shadowOf(app).latestPopupWindow.contentView!!.findViewById<android.view.View>(R.id.btn_face_setting)!!.performClick()
            assertEquals(FaceVerifySettingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun anAdministratorsMenuOpensTheAttendanceSettings() {
        AppStart.logIn("admin@example.com", "admin123")
        openAttendance().use {
            compose.onNodeWithText("...").performClick()
            val settingsItem = shadowOf(app).latestPopupWindow.contentView!!.findViewById<android.view.View>(R.id.btn_sign_setting)!!
            // For the administrator the settings item is visible in the menu.
            assertEquals(android.view.View.VISIBLE, settingsItem.visibility)
            settingsItem.performClick()
            val settings = shadowOf(app).nextStartedActivity
            assertEquals(WebFragActivity::class.java.name, settings.component!!.className)
            // As with the statistics item, the URL is looked for among all extra values.
            assertTrue(settings.extras!!.keySet().map { settings.extras!!.get(it) }.contains(UrlConstants.SIGN_SETTING_URL))
        }

        // The next user on this phone is no administrator
        var loggedOut = false
        // The callback only raises the flag; await then polls the main looper until it is set.
        LoginActivity.logoutAndExit(app, false) { _, _ -> loggedOut = true }
        AppStart.await { loggedOut }
        // Logging in again in the same test means the screen rebuilds its menu for a user who is
        // not an administrator.
        AppStart.logIn("alice@example.com", "alice123")
        openAttendance().use {
            compose.onNodeWithText("...").performClick()
            // For this user the settings item is GONE in the menu, not just disabled.
            assertEquals(android.view.View.GONE, shadowOf(app).latestPopupWindow.contentView!!.findViewById<android.view.View>(R.id.btn_sign_setting)!!.visibility)
        }
    }
}
