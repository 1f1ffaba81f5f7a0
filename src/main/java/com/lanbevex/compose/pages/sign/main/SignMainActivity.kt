/*
 * Renders an attendance clock-in page and decides whether the device may clock in, by matching the
 * connected Wi-Fi against the group's allowed addresses or by measuring the distance from the
 * current fix to the group's configured locations. initView starts a Wi-Fi read and a location
 * loop. Location fixes flow through onLocationUpdate into updateLocationRange, and connectivity
 * changes rerun refreshWifi; both write Compose state that SignItem and the tip composables read.
 * Tapping a pending slot either opens the field-sign screen or runs face verification, whose
 * accepted result reaches clockIn and posts a sign-in or sign-out through the view model.
 * PageContent must run before anything touches mViewModel, which is why viewModellnit guards those
 * paths.
 */
package com.lanbevex.compose.pages.sign.main

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.blankj.utilcode.util.NetworkUtils
import com.lanbevex.compose.components.yznProAppBar
import com.lanbevex.compose.ui.common.BaseComposeActivity
import com.lanbevex.compose.utils.LocationHelper
import com.lanbevex.module_sign.activity.sign.main.face.FaceVerifySettingActivity
import com.lanbevex.module_sign.activity.sign.main.face.verify.FaceDetectExpActivity
import com.lanbevex.module_sign.activity.sign.out.OutSignTdtActivity
import com.lanbevex.yzn_pro.R
import com.eva.android.widget.ActivityNavigator
import com.google.gson.Gson
import com.calritix.component.view.composesmartrefresh.rememberSmartSwipeRefreshState
import com.renvovan.rbchat.MyApplication
import com.renvovan.rbchat.UrlConstants
import com.renvovan.rbchat.logic.common.pages.WebFragActivity
import com.renvovan.rbchat.logic.common.pages.WebViewActivity
import common.AppContextHolder
import common.AppLogger
import common.ToastHelper
import app.util.WifiHelper
import app.permission.PermissionHelper
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.Timer
import kotlinx.coroutines.delay

class SignMainActivity : BaseComposeActivity() {

    /**
     * Bottom menu with statistics, settings, face-settings and cancel buttons; layoutId and
     * popLayoutId are forced with !!, so passing null throws at construction.
     */
    private class PopWindow(
        activity: Activity,
        layoutId: Int?,
        popLayoutId: Int?,
        listener: View.OnClickListener
    ) : ActivityNavigator(activity, listener, layoutId!!, popLayoutId!!) {
        private var statisticButton: Button? = null
        private var settingButton: Button? = null
        private var faceSettingButton: Button? = null
        private var cancelButton: Button? = null

        /**
         * All four ids must exist in mMenuView because each lookup is dereferenced with !!; the
         * three action buttons share the listener given to the constructor, while cancel gets
         * cancelListener().
         */
        override fun initButtons(mMenuView: View) {
            statisticButton = mMenuView.findViewById(R.id.btn_sign_statistic)
            settingButton = mMenuView.findViewById(R.id.btn_sign_setting)
            faceSettingButton = mMenuView.findViewById(R.id.btn_face_setting)
            cancelButton = mMenuView.findViewById(R.id.sign_main_dialog_btn_cancel)

            // The settings entry is shown only when the IM manager reports isBpmAdmin; for other
            // users it is GONE, so its click branch in showChoiceDialog is unreachable for them.
            if (MyApplication.getInstance().imManager.isBpmAdmin) {
                settingButton!!.visibility = View.VISIBLE
            } else {
                settingButton!!.visibility = View.GONE
            }
            cancelButton!!.setOnClickListener(cancelListener())
            statisticButton!!.setOnClickListener(clickListener)
            settingButton!!.setOnClickListener(clickListener)
            faceSettingButton!!.setOnClickListener(clickListener)
        }
    }

    /**
     * Becomes true the first time PageContent runs; onResume and updateLocationRange check it
     * before reading mViewModel, because touching the lateinit property earlier throws.
     */
    private var viewModellnit = false

    /**
     * Assigned on every composition of PageContent; the viewModels delegate hands back the same
     * activity-scoped instance each time.
     */
    internal lateinit var mViewModel: SignMainViewModel

    internal val tag = SignMainActivity::class.java.simpleName


    /**
     * Replaced by viewModel.wifiAddresses in PageContent; until then it is empty, so isInSignArea
     * finds no Wi-Fi match.
     */
    private var allowedWifiList: SnapshotStateList<String> = mutableStateListOf()


    /**
     * Rewritten every second by SignItem's ticker; triggerSign copies it into activedDate so the
     * posted clockingTime is the time shown on the button when it was tapped.
     */
    private var curDate = Date() // 当前时间

    /**
     * Registration happens only on API 24 and above; on older versions no callback exists, so
     * connectivity changes do not rerun refreshWifi.
     */
    private fun registerNetworkCallback() {
        val cm = AppContextHolder.getApp().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cm.registerDefaultNetworkCallback(networkCallback)
        }
    }

    /**
     * Uses the same version check as registration, so unregisterNetworkCallback is only called
     * where registration could have happened.
     */
    private fun unregisterNetworkCallback() {
        val cm = AppContextHolder.getApp().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cm.unregisterNetworkCallback(networkCallback)
        }
    }

    /**
     * Holds the trimmed address entries from the last refreshWifi; it is cleared and refilled as a
     * whole, and being a state list it makes WifiInfoTip recompose.
     */
    private var scannedWifiList = mutableStateListOf<String>()
    /**
     * Both gaining and losing the default network rerun refreshWifi, so the Wi-Fi name and address
     * list follow the current connection.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // 当网络连接可用时调用
            super.onAvailable(network)
            // 在这里处理网络连接成功的逻辑
            AppLogger.verbose("SignMainActivity", "onAvailable网络连接成功")
            refreshWifi()
        }

        override fun onLost(network: Network) {
            // 当网络连接丢失时调用
            super.onLost(network)
            AppLogger.verbose("SignMainActivity", "onLost网络断开")
            refreshWifi()
        }
    }

    /**
     * Both coordinates start at 0.0, and updateLocationRange treats 0.0 in either one as no fix
     * yet and skips the range check.
     */
    private val longitude = mutableStateOf(0.0) // 手机定位点经度
    private val latitude = mutableStateOf(0.0) // 手机定位点纬度
    private fun getLongitude(): Double = longitude.value
    private fun setLongitude(value: Double) {
        this.longitude.value = value
    }

    private fun getLatitude(): Double = latitude.value
    private fun setLatitude(value: Double) {
        this.latitude.value = value
    }

    /**
     * Created lazily by the first showChoiceDialog call and reused afterwards.
     */
    private var choicePopWindow: PopWindow? = null
    /**
     * The click listener dismisses the menu first and then routes by view id: settings opens a web
     * page, face settings opens FaceVerifySettingActivity, statistics opens a web view; cancel is
     * wired separately in initButtons.
     */
    internal fun showChoiceDialog() {
        // 实例化PopWindow
        if (this.choicePopWindow == null) {
            this.choicePopWindow = PopWindow(
                self(),
                R.layout.sign_main_choice_dialog,
                R.id.sign_main_choice_dialog_pop_layout
            ) { v -> // 隐藏弹出窗口
                (choicePopWindow as PopWindow).dismiss()
                when (v.id) {
                    R.id.btn_sign_setting -> self().startActivity(
                        WebFragActivity.createIntent(
                            self(),
                            UrlConstants.SIGN_SETTING_URL, "考勤设置"
                        )
                    )

                    R.id.btn_face_setting -> {
                        val intent = Intent(self(), FaceVerifySettingActivity::class.java)
                        self().startActivity(intent)
                    }

                    R.id.btn_sign_statistic -> self().startActivity(
                        WebViewActivity.createIntent(
                            self(),
                            UrlConstants.SIGN_STATISTIC_URL,
                            "考勤统计",
                            false
                        )
                    )
                }
            }
        }
        // 显示窗口
        choicePopWindow!!.showAtLocation(
            self().window.decorView,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            0,
            0
        )
    }

    internal val timer = Timer()

    /**
     * Both activedSignInfo and activedDate are set by triggerSign before either branch runs;
     * clockIn reads them, so it must follow a triggerSign call or the lateinit access throws.
     */
    private lateinit var activedSignInfo: SignInfo

    private lateinit var activedDate: Date

    /**
     * The blue in-range colour also paints the week strip and the overview header band; red marks
     * a failed check, amber a warning or leave/late tag, orange the field-sign button.
     */
    internal val inSignRangeColor = Color(0xFF3977EA) // 在考勤范围内
    private val outSignRangeColor = Color(0xFFFD6559) // 不在考勤范围内
    private val outSignRangeColor2 = Color(0xFFBE9117) // 警示色
    private val outSignColor = Color(0xFFFEAA54) // 外勤打卡


    /**
     * Plain field, not state: isInSignArea writes it as a side effect while SignItem composes, and
     * WifiInfoTip reads the value left by that call.
     */
    private var inWifiRange = false

    /**
     * Written by updateLocationRange; it keeps its previous value whenever there is no fix or no
     * view model yet.
     */
    private val inLocationRange = mutableStateOf(false)

    /**
     * Reset to false at the start of every updateLocationRange call and set true once any
     * configured entry has latitude, longitude and range.
     */
    private val hasLocationConfig = mutableStateOf(false)

    /**
     * Defaults to true; when false, SignItem shows only the rule time for pending slots and no
     * clock button.
     */
    private val signEnabled = mutableStateOf(true)

    /**
     * Holds the connected network name with its first and last character removed by refreshWifi;
     * it is sent as clockingNetwork.
     */
    private val wifiName = mutableStateOf<String>("")

    /**
     * Keeps refreshWifi from registering the callback twice and lets onDestroy unregister only
     * what was registered.
     */
    private var networkCallbackRegistered = false

    private fun getInLocationRange(): Boolean {
        return inLocationRange.value
    }

    private fun getHasLocationConfig(): Boolean {
        return hasLocationConfig.value
    }

    internal fun setInLocationRange(value: Boolean) {
        inLocationRange.value = value
    }

    private fun setHasLocationConfigFlag(value: Boolean) {
        hasLocationConfig.value = value
    }

    internal fun setSignEnabledFlag(value: Boolean) {
        signEnabled.value = value
    }

    internal fun getSignEnabled(): Boolean {
        return signEnabled.value
    }


    private fun getWifiName3(): String {
        return wifiName.value
    }

    private fun setWifiName(value: String) {
        wifiName.value = value
    }

    /**
     * Reads the group name from groupInfo for the title, remembers the view model's signInfos
     * list, and points allowedWifiList at the view model's addresses on each composition; the
     * "..." action opens the choice menu and SignPageContentBody draws the body with the refresh
     * state.
     */
    @Composable
    override fun PageContent() {
        val viewModel: SignMainViewModel by viewModels { SignMainViewModelFactory(this) }
        mViewModel = viewModel
        viewModellnit = true
        val groupInfoState by viewModel.groupInfo
        val signInfoList = remember { viewModel.signInfos }
        allowedWifiList = viewModel.wifiAddresses
        val refreshState = rememberSmartSwipeRefreshState()
        Scaffold(
            topBar = {
                yznProAppBar(
                    title = { Text(text = groupInfoState.groupName ?: "") },
                    actionText = "...",
                    onActionPressed = { showChoiceDialog() }
                )
            }
        ) { innerPadding ->
            SignPageContentBody(refreshState, this, signInfoList)(innerPadding)
        }
    }

    /**
     * Produces one of three layouts: a record row for a settled slot, a round clock button with
     * tips for a pending slot while signing is enabled, or just the rule time otherwise (also when
     * signInfo is null).
     */
    @Composable
    fun SignItem(signInfo: SignInfo?) {
        // Calling isInSignArea during composition also updates inWifiRange, which the WifiInfoTip
        // below reads.
        val inSignArea = isInSignArea()
        // Being in the area always wins. Field signing is offered only when the device is outside
        // both Wi-Fi and location range and NetworkUtils.isConnected() holds.
        val isOutSignable = !inSignArea && NetworkUtils.isConnected() // 是否可外勤打卡
        var currentTime by remember { mutableStateOf("") }
        // 每秒刷新当前时间
        LaunchedEffect(Unit) {
            while (true) {
                curDate = Date()
                val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                currentTime = formatter.format(curDate)
                delay(1000L)
            }
        }
        Column(
            modifier = Modifier.padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Text(text = signInfo?.ruleTime ?: "-- --", fontSize = 14.sp)
            // A settled slot (isPending false or null) shows the record row instead of the button.
            if (signInfo != null && signInfo.isPending != true) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color(0xFFE5E5E5))
                        .padding(start = 10.dp, top = 10.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "打卡时间 ${signInfo.clockingTime}",
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp
                    )
                    SignStatusTag(signInfo)

                }
            } else if (getSignEnabled() && signInfo != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp), verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    // Colour and clickability follow the same checks: blue and clickable inside
                    // the area, orange and clickable for field signing, gray and disabled
                    // otherwise. For example, outside both ranges but online gives orange, and a
                    // tap calls triggerSign with isOutSignable true.
                    Box(
                        modifier = Modifier
                            .size(100.dp)
                            .background(
                                if (inSignArea) inSignRangeColor else if (isOutSignable) outSignColor else Color.Gray,
                                shape = CircleShape
                            )
                            .clickable(
                                enabled = (inSignArea || isOutSignable),
                                onClick = {
                                    triggerSign(signInfo, isOutSignable)
                                }
                            ),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Field signing decides the label first. After that, ioType 1 reads
                            // as off-duty and every other value as on-duty.
                            val type =
                                if (isOutSignable) "外勤" else if ((signInfo.ioType == 1)) "下班" else "上班"
                            Text(
                                text = "${type}打卡",
                                color = Color.White,
                                fontSize = 16.sp
                            )
                            Text(
                                text = currentTime,
                                color = Color.White,
                                modifier = Modifier.padding(top = 8.dp),
                                fontSize = 14.sp
                            )
                        }
                    }
                    // The tips appear only under the clock button, not under a settled record row.
                    WifiInfoTip()
                    RangeInfoTip()
                }

            }

        }
    }

    // 外勤打卡跳转地图打卡，否则先进行人脸识别
    internal fun triggerSign(signInfo: SignInfo, isOutSignable: Boolean = false) {
        // Field signing sets outSignPending so onResume refreshes the view model on return;
        // otherwise camera permission is requested, and on grant face detection starts, with null
        // passed for the denied case. Clearing outSignPending there stops a return from face
        // verification from triggering that refresh.
        activedSignInfo = signInfo
        activedDate = curDate
        if (isOutSignable) {
            outSignPending = true
            startActivity(OutSignTdtActivity.newIntent(this))
        } else {
            PermissionHelper.requestCameraPermission(self(), { _, _ ->
                outSignPending = false
                faceVerifyLauncher.launch(FaceDetectExpActivity.newIntent(self(), ""))
            }, null)
        }
    }

    /**
     * Picks one message. No connection gives red "no network". On Wi-Fi: addresses read but none
     * allowed gives red with the current name and address list; a name but no addresses gives
     * amber "weak signal"; a match gives blue; no name and no addresses gives empty text.
     * Connected without Wi-Fi gives red "not on attendance WiFi".
     */
    @Composable
    fun WifiInfoTip() {
        var color = Color.Unspecified
        val text: String
        var showMac = false
        if (!NetworkUtils.isConnected()) {
            color = outSignRangeColor
            text = "无网络，检测到网络访问不了任何站点"
        } else if (NetworkUtils.isWifiConnected()) {
            if (scannedWifiList.isNotEmpty() && !inWifiRange) {
                text = "未连接考勤WIFI，当前连接的WIFI为：" + getWifiName3()
                color = outSignRangeColor
                showMac = true
            } else if (getWifiName3().isNotEmpty() && scannedWifiList.isEmpty()) {
                color = outSignRangeColor2
                text = "检测到WIFI网络信号差，请靠近路由器重试，重新连接"
                showMac = true
            } else if (inWifiRange) {
                color = inSignRangeColor
                text = "已进入WiFi考勤范围"
            } else {
                text = ""
            }
        } else {
            color = outSignRangeColor
            text = "未连接考勤WiFi"
        }
        Text(
            text = text,
            modifier = Modifier.padding(top = 10.dp),
            color = color,
            fontSize = 10.sp
        )
        // The scanned list is printed as a JSON array through Gson.
        if (showMac) {
            Text(
                text = "WiFi mac:" + Gson().toJson(scannedWifiList),
                modifier = Modifier.padding(top = 5.dp),
                color = color,
                fontSize = 10.sp
            )
        }
    }

    /**
     * Shows blue when inside a configured location, red when locations are configured but the
     * device is outside, and amber when no usable location entry exists, which is also what it
     * shows before the first fix because updateLocationRange clears hasLocationConfig on every
     * call.
     */
    @Composable
    fun RangeInfoTip() {
        var color = Color.Unspecified
        val text: String
        if (getInLocationRange()) {
            color = inSignRangeColor
            text = "已进入考勤范围"
        } else if (getHasLocationConfig() && !getInLocationRange()) {
            color = outSignRangeColor
            text = "未进入考勤范围"
        } else if (!getHasLocationConfig()) {
            color = outSignRangeColor2
            text = "考勤组未启用位置打卡"
        } else {
            text = "--"
        }
        Text(
            text = text,
            modifier = Modifier.padding(top = 5.dp),
            color = color,
            fontSize = 10.sp
        )
    }

    // Composable函数，用于显示打卡状态
    @Composable
    fun SignStatusTag(signInfo: SignInfo) {
        // Blue with "normal" is the starting point; status "2" changes only the text, while "1",
        // "3" and "4" switch to the amber colour.
        var backgroundColor = inSignRangeColor
        var tinyText: String = "正常"
        // Status "0" counts as absent only when clockingTime is null or empty. Status "4" means
        // late for ioType 0 and early leave otherwise. Any unlisted code keeps the default text
        // and blue.
        when (signInfo.clockStatus) {
            "0" -> {
                // A status "0" slot that has a clockingTime keeps the blue normal tag.
                if (signInfo.clockingTime.isNullOrEmpty()) {
                    backgroundColor = Color.Red
                    tinyText = "缺勤"
                } else tinyText = "正常"
            }

            "1" -> {
                backgroundColor = outSignRangeColor2
                tinyText = "请假"
            }

            "2" -> {
                tinyText = "出差"
            }

            "3" -> {
                backgroundColor = outSignRangeColor2
                tinyText = "外勤"
            }

            "4" -> {
                backgroundColor = outSignRangeColor2
                tinyText = if (signInfo.ioType == 0) {
                    "迟到"
                } else {
                    "早退"
                }
            }
        }
        Box(
            modifier = Modifier
                .padding(start = 8.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(backgroundColor)
                .padding(horizontal = 3.dp, vertical = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = tinyText,
                color = Color.White,
                fontSize = 14.sp
            )
        }
    }

    /**
     * Stores the fix and immediately recomputes the location range, so the range flags always
     * reflect the latest coordinates; the coordinates are also logged and shown through the debug
     * toast.
     */
    private fun onLocationUpdate(location: Location) {
        AppLogger.debug(
            tag,
            "-startAndLocLoop1, lng: ${location.longitude}，lat: ${location.latitude}"
        )
        ToastHelper.showDebug("-startAndLocLoop1, lng: ${location.longitude}，lat: ${location.latitude}")
        setLongitude(location.longitude)
        setLatitude(location.latitude)
        updateLocationRange()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes only after a field-sign trip, and only once PageContent has produced
        // mViewModel.
        if (viewModellnit && outSignPending) {
            mViewModel.refresh(false)
        }
    }

    /**
     * refreshWifi and startAndLocLoop1 each ask for location permission; the receiver for location
     * provider changes is registered as not exported and unregistered in onDestroy.
     */
    override fun initView() {
        refreshWifi()
        startAndLocLoop1()
        ContextCompat.registerReceiver(this, locationSwitchReceiver,
            IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** 定位服务开关变化时重新请求定位或停止定位 */
    private val locationSwitchReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Passes the current enabled state of location services to StartAndLocLoop1Callback
            // built around this activity.
            StartAndLocLoop1Callback(this@SignMainActivity)(LocationHelper.isEnabled())
        }
    }

    /**
     * Runs only after location permission is granted; otherwise it shows a warning and leaves the
     * Wi-Fi state as it was. When not on Wi-Fi, the name becomes empty and the address list is
     * cleared.
     */
    fun refreshWifi() {
        PermissionHelper.requestLocationPermission(
            self(),
            { _, _ ->
                var wifiList: List<String>? = null
                var nowWifiName = ""
                if (NetworkUtils.isWifiConnected()) {
                    wifiList = WifiHelper.getInstance().getWifiMacList(self())
                    nowWifiName = WifiHelper.getInstance().getWifiName(self())
                    if (!TextUtils.isEmpty(nowWifiName)) {
                        // Drops the first and last character of the name, so a value wrapped in
                        // quotes loses them.
                        nowWifiName = nowWifiName.substring(1, nowWifiName.length - 1)
                    }
                }
                // Each entry loses its last two characters: a 17-character entry keeps its first
                // 15, and an entry shorter than two characters becomes empty. isInSignArea
                // compares these trimmed values directly with allowedWifiList.
                val wifiListTemp = (wifiList ?: ArrayList()).map { item ->
                    item.substring(0, if ((item.length - 2) < 0) 0 else item.length - 2)
                }

                setWifiName(nowWifiName)
                scannedWifiList.clear()
                scannedWifiList.addAll(wifiListTemp)
                // The network callback is registered the first time permission is granted, so
                // later connectivity changes refresh the list automatically.
                if (!networkCallbackRegistered) {
                    registerNetworkCallback()
                    networkCallbackRegistered = true
                }
            },
            { _, _ ->
                ToastHelper.showWarning("未获得定位权限！")
            }
        )
    }

    /**
     * The listener is set again on each permission grant, but startLocation runs once per activity
     * because of locationStarted, so repeat calls to startAndLocLoop1 do not start a second
     * location session.
     */
    private var locationStarted = false
    internal fun startAndLocLoop1() {
        PermissionHelper.requestLocationPermission(
            self(),
            { _, _ ->
                LocationHelper.setLocationListener(locationListener)
                if (!locationStarted) {
                    LocationHelper.startLocation(self()) {

                    }
                    locationStarted = true
                }
            },
            { _, _ ->
                ToastHelper.showWarning("未获得定位权限！")
            }
        )
    }

    /**
     * Reached from an accepted face verification; the area is checked again at that moment, so
     * moving out of range during verification blocks the post. A missing group id is sent as an
     * empty string and a null clockType as 0; coordinates are 0.0 if no fix has arrived.
     */
    private fun clockIn() {
        if (!isInSignArea()) {
            ToastHelper.showError("未连接指定WiFi或不在考勤地点附近！")
            return
        }
        val userId = MyApplication.getInstance().imManager.localUserInfo.user_uid
        // 格式化日期为所需的字符串格式
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val clockingTimeStr = dateFormat.format(activedDate)
        val body = mapOf(
            "groupId" to (mViewModel.groupInfo.value.id ?: ""),
            "userId" to userId,
            "clockingTime" to clockingTimeStr,
            "clockType" to (activedSignInfo.clockType ?: 0),
            "clockingFacility" to "mobile",
            "clockingNetwork" to getWifiName3(),
            "longitude" to getLongitude(),
            "latitude" to getLatitude(),
        )
        // ioType 0 posts signIn; any other value, including null, posts signOut.
        if (activedSignInfo.ioType == 0) {
            mViewModel.signIn(body)
        } else {
            mViewModel.signOut(body)
        }
    }

    // 检查设备是否在指定的Wi-Fi网络内或在考勤范围内
    internal fun isInSignArea(): Boolean {
        val result = scannedWifiList.any { wifiMac ->
            allowedWifiList.toList().contains(wifiMac)
        }
        inWifiRange = result
        return result || getInLocationRange()
    }

    // 函数用于检查当前位置是否在考勤地点的范围内
    fun updateLocationRange() {
        var tempResult = false
        setHasLocationConfigFlag(false)
        if (viewModellnit && getLongitude() != 0.0 && getLatitude() != 0.0) {
            // 当前位置的坐标
            val lng1 = LatLng(getLatitude(), getLongitude())
            val signLocationRangeList = mViewModel.groupInfo.value.clockingLocation
            if (signLocationRangeList != null) {
                // 计算两点之间的距离
                for (signLocation in signLocationRangeList) {
                    if (signLocation?.latitude == null || signLocation.longitude == null || signLocation.range == null) continue
                    // 设置全局变量表明已经有位置配置
                    setHasLocationConfigFlag(true)

                    try {
                        // 签到点的坐标
                        val lng2 = LatLng(
                            signLocation.latitude!!.toDouble(),
                            signLocation.longitude!!.toDouble()
                        )
                        // AMapUtils.calculateLineDistance returns the straight-line distance in
                        // metres.
                        val distance = AMapUtils.calculateLineDistance(
                            lng1,
                            lng2
                        )
                        AppLogger.debug(
                            tag, "当前地点坐标(${getLongitude()},${getLatitude()})，考勤坐标(${signLocation.longitude},${signLocation.latitude})，考勤范围：${signLocation.range as String}，距离：${distance}"
                        )
                        ToastHelper.showDebug("当前地点坐标(${getLongitude()},${getLatitude()})，考勤坐标(${signLocation.longitude},${signLocation.latitude})，考勤范围：${signLocation.range as String}，距离：${distance}")

                        // 距离在考勤范围内则标记为true
                        if (distance <= (signLocation.range as String).toFloat()) {
                            tempResult = true
                            break
                        }
                    } catch (e: Exception) {

                    }

                }
            }
            // With a null location list, or no entry within range, the flag becomes false.
            setInLocationRange(tempResult)
        }
    }

    /**
     * Forwards every fix from LocationHelper to onLocationUpdate.
     */
    private val locationListener =
        LocationListener { location -> onLocationUpdate(location) }

    /**
     * Unregisters the receiver that initView registered, so initView must have run first, and then
     * stops and releases the location helper.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
        if (networkCallbackRegistered) {
            unregisterNetworkCallback()
            networkCallbackRegistered = false
        }
        unregisterReceiver(locationSwitchReceiver)
        LocationHelper.stopLocation()
        LocationHelper.release(self())
    }

    // 定义绘制单项的方法
    @Composable
    fun DayItem(dayItemBean: DayItemBean, activeDay: MutableState<Int>) {
        // 获取当前日期
        val today = LocalDate.now()
        val currentDayOfMonth = today.dayOfMonth

        // 根据日期设置显示文本
        val displayText =
            if (dayItemBean.day == currentDayOfMonth) "今" else "${dayItemBean.day}"
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = dayItemBean.weekLabel,
                color = Color.White,
                fontSize = 14.sp
            )
            Column(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(
                        if (dayItemBean.day ==
                            activeDay.value
                        ) Color(0xFF346BD2) else Color.Transparent // 选中日期的背景色，否则透明
                    )
                    .padding(horizontal = 8.dp, vertical = 10.dp)
                    .clickable(onClick = DayItemClickAction(dayItemBean, activeDay, this@SignMainActivity, currentDayOfMonth)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "${displayText}",
                    color = Color.White,
                    fontSize = 14.sp
                )
                // Saturday and Sunday always read as rest days and the other weekdays as normal,
                // whatever the group's schedule is.
                Text(
                    text = if (dayItemBean.weekLabel == "日" || dayItemBean.weekLabel == "六") "休息" else "正常",
                    color = Color.White,
                    fontSize = 14.sp
                )
            }
        }
    }

    @Composable
    fun DayLine() {
        // Builds a Monday-first week around today: todayWeek is 0 for Monday. For a Wednesday on
        // the 15th, todayWeek is 2, so index 0 gets the 13th and index 6 gets the 19th; LocalDate
        // arithmetic carries the days across month ends.
        val today = LocalDate.now()
        // 获取日期的星期值（DayOfWeek 是 1 表示星期一，7 表示星期日）
        val todayWeek = today.dayOfWeek.value - 1
        val todayDayOfMonth = today.dayOfMonth
        // 格式化日期
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        val itemLs = listOf(
            DayItemBean("一", 0, true),
            DayItemBean("二", 0, true),
            DayItemBean("三", 0, true),
            DayItemBean("四", 0, true),
            DayItemBean("五", 0, true),
            DayItemBean("六", 0, true),
            DayItemBean("日", 0, true)
        )
        itemLs.forEachIndexed { index, it ->
            val tmpDate = if (index < todayWeek) {
                today.minusDays((todayWeek - index).toLong())
            } else if (
                index == todayWeek
            ) {
                today
            } else {
                today.plusDays((index - todayWeek).toLong())
            }
            it.day = tmpDate.dayOfMonth
            it.dateStr = tmpDate.format(formatter)
        }
        // 定义一个状态来控制背景颜色的变化
        val activeDay = remember { mutableStateOf(todayDayOfMonth) }
        Row(
            modifier = Modifier
                .background(inSignRangeColor) // 整体背景色
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 使用循环动态生成每一项
            itemLs.forEach { it ->
                Box(
                    modifier = Modifier.weight(1f), // 根据屏幕宽度进行等分
                    contentAlignment = Alignment.TopStart
                ) {
                    DayItem(it, activeDay)
                }
            }
        }
    }

    @Composable
    fun OverViewItem(num: Int, label: String, numColor: Color? = null) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "${num}",
                color = numColor ?: if (num > 0) outSignRangeColor else Color.Black,
                fontSize = 30.sp
            )
            Text(text = label, color = Color.Gray, fontSize = 16.sp)
        }
    }

    // 今日打卡统计概览
    @Composable
    fun OverView() {
        val todayStatisticData = mViewModel.signCounts
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp) // 背景高度
                    .background(inSignRangeColor) // 背景色
            )

            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // 统计卡片
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .shadow(3.dp, RoundedCornerShape(6.dp))
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.White)
                ) {
                    Row {
                        Box(modifier = Modifier.weight(1f)) {
                            // signCounts must hold at least three entries: waiting, late and
                            // early leave, in that order.
                            OverViewItem(
                                todayStatisticData[0].toInt(),
                                "待打卡",
                                numColor = inSignRangeColor
                            )
                        }
                        Box(modifier = Modifier.weight(1f)) {
                            OverViewItem(todayStatisticData[1].toInt(), "迟到")
                        }
                        Box(modifier = Modifier.weight(1f)) {
                            OverViewItem(todayStatisticData[2].toInt(), "早退")
                        }
                    }
                }
            }
        }
    }

    /**
     * Set true when the field-sign screen opens and false when face verification starts; onResume
     * reads it to decide whether to refresh.
     */
    private var outSignPending = false
    /**
     * Registered in a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires. Only a RESULT_OK with a "verify_result" extra equal to
     * "accepted" leads to clockIn; every other result is just logged.
     */
    private val faceVerifyLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        var retStr = ""
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            retStr = result.data!!.getStringExtra("verify_result") ?: ""
        }
        if (retStr == "accepted") {
            // 触发打卡
            clockIn()
        }
        AppLogger.info("SignMainActivity", "retStr: $retStr")
    }

    companion object IntentFactory {
        /**
         * Builds the explicit intent used to open this screen.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, SignMainActivity::class.java)
        }
    }

}
