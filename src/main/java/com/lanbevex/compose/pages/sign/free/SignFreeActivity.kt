/*
 * Runs a free clock-in screen that lists the selected day's records and shows a clock-in button
 * with a live clock. Clock-in is allowed only when a scanned Wi-Fi entry matches the group's list
 * or the device is within a clocking location's range. Wi-Fi state comes from refreshWifiState.
 * Location fixes come from LocationHelper through onLocationUpdate into updateLocationRange, and
 * both feed Compose state that recolors and enables the button. A tap asks for camera permission
 * and opens face verification; only an accepted result reaches clockIn, which rechecks the area
 * and sends the record through mViewModel.signOut. mViewModel is assigned during composition, and
 * onDestroy undoes the receiver and location work started in initView.
 */
package com.lanbevex.compose.pages.sign.free

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.location.LocationManager
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelLazy
import app.permission.PermissionHelper
import app.util.WifiHelper
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.blankj.utilcode.util.NetworkUtils
import com.calritix.component.view.composesmartrefresh.rememberSmartSwipeRefreshState
import com.lanbevex.compose.components.yznProAppBar
import com.lanbevex.compose.pages.sign.main.DayItemBean
import com.lanbevex.compose.ui.common.BaseComposeActivity
import com.lanbevex.compose.utils.LocationHelper
import com.lanbevex.module_sign.activity.sign.main.face.FaceVerifySettingActivity
import com.lanbevex.module_sign.activity.sign.main.face.verify.FaceDetectExpActivity
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.UrlConstants
import com.renvovan.rbchat.logic.common.pages.WebViewActivity
import common.ToastHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.Timer

/**
 * 自由打卡：当天不限次数打卡，列出所选日期的打卡记录；在考勤WiFi或考勤地点范围内，经人脸验证后打卡。
 */
class SignFreeActivity : BaseComposeActivity() {

    val TAG: String = SignFreeActivity::class.java.simpleName

    /**
     * Assigned on every composition of PageContent. clockIn, inWifiRange and updateLocationRange
     * all read it, and only updateLocationRange first checks that it has been set.
     */
    lateinit var mViewModel: SignMainViewModel

    val clockTimer = Timer()

    /** 当前登录用户 */
    val currentUserEntity: RosterElementEntity
        get() = MyApplication.getInstance().imManager.localUserInfo

    /**
     * Held by the activity rather than remembered, so the SnackbarHost in PageContent and callers
     * of getSnackbarState use one host.
     */
    private val snackbarState = SnackbarHostState()

    fun getSnackbarState(): SnackbarHostState = snackbarState

    /** 只有选中当天时可以打卡 */
    var isClockingAvailable by mutableStateOf(true)
        /**
         * Code outside the class changes it through applyClockingAvailable.
         */
        private set

    /**
     * Compose state, so the button color, its enabled flag and the location icon recompose when
     * updateLocationRange changes it.
     */
    private val inLocationRange = mutableStateOf(false)
    /**
     * Holds the trimmed MACs from the last scan. It is a snapshot list, so reads inside SignButton
     * recompose when a rescan replaces its contents.
     */
    private val scannedWifiList = mutableStateListOf<String>()
    /**
     * A plain field, not state: it is sent with each clock-in and shown in the Wi-Fi status text.
     */
    private var wifiName = ""
    /**
     * A value of 0.0 in either coordinate means no fix has arrived yet; updateLocationRange then
     * leaves the range flag as it was.
     */
    private var longitude = 0.0
    private var latitude = 0.0
    /**
     * Lets startLocationMonitoring call LocationHelper.startLocation at most once per activity,
     * while the listener is still set again on every call.
     */
    private var locationStarted = false

    /**
     * Kept in a field so the same listener object is handed to LocationHelper on each call.
     */
    private val locationListener = LocationListener { location -> onLocationUpdate(location) }

    /** 定位服务开关变化时重新开始或停止定位 */
    private val locationSwitchReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Runs on every provider change, passing whether location services are now on.
            SignFreeActivityStartAndLocLoop111(this@SignFreeActivity)(LocationHelper.isEnabled())
        }
    }

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    private val faceVerifyLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // 人脸验证通过后才打卡
        if (result.resultCode == Activity.RESULT_OK &&
            result.data?.getStringExtra("verify_result") == "accepted"
        ) {
            // clockIn checks the area again, since the user may have moved while the verification
            // screen was open.
            clockIn()
        }
    }

    /**
     * Starts the Wi-Fi scan and location updates before any content is composed. The receiver
     * registered here is unregistered in onDestroy.
     */
    override fun initView() {
        refreshWifiState()
        startLocationMonitoring()
        ContextCompat.registerReceiver(this, locationSwitchReceiver,
            IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    @Composable
    override fun PageContent() {
        // The ViewModelLazy is remembered so one holder survives recomposition; reading it through
        // by resolves the view model.
        val viewModel by remember {
            ViewModelLazy(
                SignMainViewModel::class,
                PageContentViewModelStoreProducer(this),
                { SignMainViewModelFactory(this) },
                PageContentCreationExtrasProducer(null, this)
            )
        }
        // Copied into the field so non-composable code, such as clockIn and the location
        // callbacks, can reach the view model.
        mViewModel = viewModel
        val refreshState = rememberSmartSwipeRefreshState()
        Scaffold(
            topBar = {
                yznProAppBar(
                    title = { PageContentAppBar(this, viewModel.groupInfo)() },
                    actionText = "...",
                    onActionPressed = PageContentShowPopupAction(this)
                )
            },
            snackbarHost = { SnackbarHost(snackbarState) }
        ) { padding ->
            SignFreeActivityPageContent3(refreshState, this, viewModel.signInfos)(padding)
        }
    }

    @Composable
    fun DayLine() {
        val today = LocalDate.now()
        // todayWeek runs from 0 for Monday to 6 for Sunday, so index minus todayWeek is the day
        // offset. On a Wednesday todayWeek is 2, so index 0 maps to two days back (Monday) and
        // index 6 maps to four days ahead (Sunday).
        val todayWeek = today.dayOfWeek.value - 1
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        val labels = listOf("一", "二", "三", "四", "五", "六", "日")
        val items = labels.mapIndexed { index, label ->
            val date = today.plusDays((index - todayWeek).toLong())
            // The first five entries, Monday to Friday, are marked normal and the last two are
            // marked rest; the date string uses yyyy-MM-dd.
            DayItemBean(label, date.dayOfMonth, index < 5, date.format(formatter))
        }
        // The selection is stored as a day of month and starts at today. All seven items share it
        // and compare it with item.day to choose the highlight.
        val activeDay = remember { mutableStateOf(today.dayOfMonth) }
        Row(modifier = Modifier.background(Color(0xFF3977EA)).fillMaxWidth()) {
            items.forEach { item ->
                Box(modifier = Modifier.weight(1f)) {
                    DayItem(item, activeDay, today.dayOfMonth)
                }
            }
        }
    }

    @Composable
    private fun DayItem(item: DayItemBean, activeDay: MutableState<Int>, dayOfMonth: Int) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = item.weekLabel, color = Color.White, fontSize = 14.sp)
            Column(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(if (item.day == activeDay.value) Color(0xFF346BD2) else Color.Transparent)
                    .padding(horizontal = 8.dp, vertical = 10.dp)
                    .clickable(onClick = DayItemClickAction(item, activeDay, this@SignFreeActivity, dayOfMonth)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Today's cell shows 今 instead of its number; every other cell shows its day of
                // month.
                Text(text = if (item.day == dayOfMonth) "今" else "${item.day}", color = Color.White, fontSize = 14.sp)
                Text(text = if (item.isNormal) "正常" else "休息", color = Color.White, fontSize = 14.sp)
            }
        }
    }

    /** 一条打卡记录；末尾的待打卡项显示“待打卡” */
    @Composable
    fun SignItem(signInfo: SignInfo) {
        Row(
            modifier = Modifier
                .padding(horizontal = 15.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(5.dp))
                .background(Color(0xFFE5E5E5))
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // isPending is nullable, so only true shows the pending label; null or false show the
            // clocking time.
            Text(
                text = if (signInfo.isPending == true) "待打卡" else "打卡时间 ${signInfo.clockingTime}",
                fontSize = 14.sp
            )
        }
    }

    /** 打卡按钮，下方是WiFi与定位状态，点击图标查看说明 */
    @Composable
    fun SignButton(modifier: Modifier?) {
        var currentTime by remember { mutableStateOf("") }
        // The loop starts when SignButton enters composition and ends when it leaves, because
        // LaunchedEffect cancels its coroutine. The text updates about once a second, for example
        // 09:05:03.
        LaunchedEffect(Unit) {
            while (true) {
                currentTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                delay(1000L)
            }
        }
        // Read during composition from snapshot state, so a new scan or a range change recomposes
        // the button with the matching color and enabled flag.
        val inArea = isInSignArea()
        val scope = rememberCoroutineScope()
        Column(
            modifier = (modifier ?: Modifier).fillMaxWidth().padding(vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Disabled outside the area, so taps there do nothing; clockIn still checks again
            // after verification.
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .background(if (inArea) Color(0xFF3977EA) else Color.Gray, CircleShape)
                    .clickable(enabled = inArea) { triggerSign() },
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = "打卡", color = Color.White, fontSize = 16.sp)
                    Text(text = currentTime, color = Color.White, fontSize = 14.sp)
                }
            }
            Row(modifier = Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Computed at this composition. The click below passes this text even though the
                // rescan it starts finishes later.
                val wifiText = if (inWifiRange()) "已连接考勤WiFi：$wifiName" else "未连接考勤WiFi"
                Icon(Icons.Filled.Refresh, "wifi", tint = if (inWifiRange()) Color(0xFF3977EA) else Color.Gray,
                    modifier = Modifier.clickable {
                        refreshWifiState()
                        scope.launch { SignFreeActivitySignStatusIcons111(this@SignFreeActivity, wifiText)(this) }
                    })
                val locText = if (inLocationRange.value) "已进入考勤范围" else "未进入考勤范围"
                Icon(Icons.Filled.LocationOn, "location", tint = if (inLocationRange.value) Color(0xFF3977EA) else Color.Gray,
                    modifier = Modifier.padding(start = 20.dp).clickable {
                        scope.launch { SignFreeActivitySignStatusIcons121(this@SignFreeActivity, locText)(this) }
                    })
            }
        }
    }

    /**
     * Lets code outside the class change the flag, whose setter is private.
     */
    fun applyClockingAvailable(available: Boolean) {
        isClockingAvailable = available
    }

    /**
     * Also called by updateLocationRange after each location fix.
     */
    fun applyLocationRange(inRange: Boolean) {
        inLocationRange.value = inRange
    }

    /**
     * Each scanned entry has already lost its last two characters, and any one accepted by
     * mViewModel.wifiNames.contains counts as a match. An empty scan always gives false.
     */
    private fun inWifiRange(): Boolean = scannedWifiList.any { mViewModel.wifiNames.contains(it) }

    /**
     * Either condition alone is enough to allow clocking in.
     */
    private fun isInSignArea(): Boolean = inWifiRange() || inLocationRange.value

    /** 扫描当前WiFi，MAC去掉末两位后与考勤组的WiFi比较 */
    fun refreshWifiState() {
        // The scan runs only in the granted callback. A denial shows a warning and leaves the
        // previous scan result in place.
        PermissionHelper.requestLocationPermission(self(), { _, _ ->
            var macs: List<String>? = null
            var name = ""
            // When Wi-Fi is not connected, macs stays null and name stays empty, so the list is
            // cleared and wifiName becomes empty.
            if (NetworkUtils.isWifiConnected()) {
                macs = WifiHelper.getInstance().getWifiMacList(self())
                name = WifiHelper.getInstance().getWifiName(self()) ?: ""
                // Drops the first and last characters. A two-character name becomes empty, and a
                // shorter name is kept as it is.
                if (name.length >= 2) name = name.substring(1, name.length - 1)
            }
            wifiName = name
            scannedWifiList.clear()
            // Each MAC loses its last two characters, so aa:bb:cc:dd:ee:ff becomes
            // aa:bb:cc:dd:ee:, and a string shorter than two characters becomes empty.
            scannedWifiList.addAll((macs ?: emptyList()).map { it.substring(0, maxOf(0, it.length - 2)) })
        }, { _, _ ->
            ToastHelper.showWarning("未获得定位权限！")
        })
    }

    /** 开始定位，并跟随定位服务开关 */
    fun startLocationMonitoring() {
        // On grant the listener is installed every time; on denial nothing starts.
        PermissionHelper.requestLocationPermission(self(), { _, _ ->
            LocationHelper.setLocationListener(locationListener)
            if (!locationStarted) {
                // The empty callback, with the default once=false, is kept by LocationHelper and
                // called on every fix. The real work happens through the listener.
                LocationHelper.startLocation(self()) {}
                locationStarted = true
            }
        }, { _, _ ->
            ToastHelper.showWarning("未获得定位权限！")
        })
    }

    /**
     * LocationHelper delivers these updates on the main looper.
     */
    private fun onLocationUpdate(location: Location) {
        longitude = location.longitude
        latitude = location.latitude
        updateLocationRange()
    }

    /** 当前位置到任一考勤地点的距离在其范围内时，标记为在考勤范围内 */
    fun updateLocationRange() {
        // Returns without changing state if the view model is not set yet or either coordinate is
        // still 0.0.
        if (!::mViewModel.isInitialized || longitude == 0.0 || latitude == 0.0) return
        val here = LatLng(latitude, longitude)
        // orEmpty turns a null list into no locations, so the result is false.
        val inRange = mViewModel.groupInfo.value.clockingLocation.orEmpty().any { loc ->
            val range = loc.range?.toString()?.toFloatOrNull()
            val lat = loc.latitude?.toDoubleOrNull()
            val lng = loc.longitude?.toDoubleOrNull()
            range != null && lat != null && lng != null &&
                    AMapUtils.calculateLineDistance(here, LatLng(lat, lng)) <= range
        }
        applyLocationRange(inRange)
    }

    /** 考勤统计、人脸设置 */
    fun showSignPopup() {
        // The which index follows this array: 0 opens the statistics web page and 1 opens the face
        // settings screen.
        val items = arrayOf("考勤统计", "人脸设置")
        AlertDialog.Builder(this).setItems(items) { _, which ->
            when (which) {
                0 -> startActivity(WebViewActivity.createIntent(self(), UrlConstants.SIGN_STATISTIC_URL, "考勤统计", false))
                1 -> startActivity(Intent(self(), FaceVerifySettingActivity::class.java))
            }
        }.show()
    }

    private fun triggerSign() {
        // A denied camera permission has a null handler, so nothing happens. An empty string is
        // passed as the intent argument.
        PermissionHelper.requestCameraPermission(self(), { _, _ ->
            faceVerifyLauncher.launch(FaceDetectExpActivity.newIntent(self(), ""))
        }, null)
    }

    private fun clockIn() {
        if (!isInSignArea()) {
            ToastHelper.showError("未连接指定WiFi或不在考勤地点附近！")
            return
        }
        // One Date drives both formatted strings, so clockingDate and clockingTime always describe
        // the same instant.
        val now = Date()
        mViewModel.signOut(
            mapOf(
                "groupId" to (mViewModel.groupInfo.value.id ?: ""),
                "userId" to currentUserEntity.user_uid,
                "clockingDate" to SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now),
                "clockingTime" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(now),
                "clockingFacility" to "mobile",
                "clockingNetwork" to wifiName,
                "longitude" to longitude,
                "latitude" to latitude,
            )
        )
    }

    /**
     * LocationHelper is a singleton that outlives this activity, so release clears its listener
     * and callback after updates stop. The receiver registered in initView is removed here.
     */
    override fun onDestroy() {
        super.onDestroy()
        clockTimer.cancel()
        unregisterReceiver(locationSwitchReceiver)
        LocationHelper.stopLocation()
        LocationHelper.release(self())
    }
}
