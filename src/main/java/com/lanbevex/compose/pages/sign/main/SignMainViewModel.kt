/*
 * Drives an attendance screen. Construction sets up file logging and requests this month's
 * attendance counts and the employee's attendance group. A successful group response then loads
 * the WiFi list and the punch records, and asks the activity to update its location range. Results
 * go into Compose snapshot state (groupInfo, signCounts, wifiRecords, wifiAddresses, signInfos)
 * that the UI can observe, and every request shows the activity's progress indicator, which both
 * of its callbacks hide again. After a clock-in or clock-out succeeds, refresh(false) reloads only
 * the counts and records, while refresh(true) also reloads the group and everything that follows
 * from it.
 */
package com.lanbevex.compose.pages.sign.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PathUtils
import com.lanbevex.compose.network.OaApi
import com.lanbevex.compose.network.ResultCallback
import com.lanbevex.compose.pages.sign.main.model.SignGroupInfo
import com.lanbevex.compose.utils.DialogUtils
import com.eva.android.widget.WidgetUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renvovan.rbchat.MyApplication
import toast.ToastUtils
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The activity comes in through SignMainViewModelFactory and is used for the progress indicator,
 * for retry dialogs and for updateLocationRange.
 */
class SignMainViewModel(
    val activity: SignMainActivity,
) : ViewModel() {

    private val tag: String = SignMainViewModel::class.java.simpleName

    // 使用 mutableStateOf 定义 groupInfo，使其成为可观察的状态容器
    val groupInfo: MutableState<SignGroupInfo> = mutableStateOf(SignGroupInfo())

    // --- 考勤数据状态管理 ---

    // 暂存 WiFi 记录
    val wifiRecords: SnapshotStateList<WifiListBean.Record> = mutableStateListOf()

    // 公开暴露的 WiFi 地址列表（已去除末尾两位）
    val wifiAddresses: SnapshotStateList<String> = mutableStateListOf()

    // 考勤列表扁平化数据源
    val signInfos:SnapshotStateList<SignInfo> = mutableStateListOf()

    // 0:notIn 1:in 2:out 统计
    val signCounts = mutableStateListOf(0, 0, 0)

    // --- 当前日期状态存储 ---
    // 默认为空，空时表示加载今日考勤数据
    private var dateStr = ""

    /**
     * Both requests start here, so they run once for each instance created and overlap in time.
     */
    init {
        // 日志信息
        val mLoggerConfig = LogUtils.getConfig()
        // Log files go to a sign_logs folder under the app data path, preferring external storage.
        mLoggerConfig.setDir(PathUtils.getAppDataPathExternalFirst() + File.separator + "sign_logs" + File.separator)
        mLoggerConfig.setFilePrefix("sign_api")
        // Log files are kept for five days.
        mLoggerConfig.setSaveDays(5)

        // 初始化时立即请求网络数据
        fetchSignCount() // 获取考勤统计
        fetchGroupInfo() // 获取考勤组规则
    }

    // 获取打卡统计情况
    fun fetchSignCount() {
        this.activity.showProgress(true)
        // The month is always the current month in the default locale, even when setDateStr has
        // chosen another day for the records.
        val localDate = SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(Date())
        OaApi.fetchClockingCount(localDate, object : ResultCallback<Any?>(){
            override fun onError(request: Request, e: Exception) {
                activity.showProgress(false)
                WidgetUtils.showToast(MyApplication.getInstance(), "考勤统计信息获取失败！", WidgetUtils.ToastType.ERROR)
            }


            override fun onResponse(data: Any?, errCode: Int?, errMsg: String?) {
                activity.showProgress(false)
                // Counts change only for code 200 with non-null data, so on any other reply they
                // keep their old values; data's string form is parsed as a JSON object, and a
                // missing key makes getInt throw before the log line below runs.
                if(errCode != null && errCode == 200 && data != null){
                    // 访问请求结果
                    val mJSON = JSONObject(data.toString())
                    // The order notIn, in, out matches the slots described on the signCounts
                    // field.
                    this@SignMainViewModel.signCounts[0] = mJSON.getInt("notIn")
                    this@SignMainViewModel.signCounts[1] = mJSON.getInt("in")
                    this@SignMainViewModel.signCounts[2] = mJSON.getInt("out")
                }
                // This is logged on every reply, successful or not.
                LogUtils.file("fetchSignCount", "请求结果：" + Gson().toJson(data) + "\n")
            }
        })
    }

    // 获取当前员工所属的考勤组规则信息
    fun fetchGroupInfo() {
        this.activity.showProgress(true)
        // 调用网络层
        OaApi.fetchClockingGroup(object : ResultCallback<SignGroupInfo?>() {
            // The retry button calls refresh(true), which reloads the counts as well as the group
            // and its follow-up requests.
            override fun onError(request: Request, e: Exception) {
                activity.showProgress(false)
                // 弹窗，提示是否重试
                DialogUtils.showConfirmDialog(
                    this@SignMainViewModel.activity,
                    message = "考勤组信息获取失败！是否重试？",
                    confirmText = "重试",
                ) { dialog, which ->
                    this@SignMainViewModel.refresh(true)
                }
            }

            override fun onResponse(data: SignGroupInfo?, errCode: Int?, errMsg: String?) {
                activity.showProgress(false)
                // Only the presence of data is checked here; errCode is not looked at.
                if(data != null){
                    groupInfo.value = data
                    // 最后加载WiFi、GPS
                    val mGroupId = groupInfo.value.id
                    // Without a group id, neither the WiFi list nor the records are fetched, but
                    // the activity's location range is still updated.
                    if(mGroupId != null){
                        fetchWifiList(mGroupId)

                        // 同时加载一遍打卡记录
                        fetchSignRecords()
                    }

                    // 调用Activity接口，更新GPS信息
                    this@SignMainViewModel.activity.updateLocationRange()
                }else{
                    // 弹窗，提示是否重试
                    DialogUtils.showConfirmDialog(
                        this@SignMainViewModel.activity,
                        message = "无考勤组信息！是否重试？",
                        confirmText = "重试",
                    ) { dialog, which ->
                        this@SignMainViewModel.refresh(true)
                    }
                }
                // 保存信息，进行调试
                LogUtils.file("getClockingGroupInfo", "请求结果：" + Gson().toJson(data) + "\n")
            }
        })
    }

    // 考勤打卡
    fun signIn(params: Map<String, Any>) {
        this.activity.showProgress(true)
        // 调用网络层
        OaApi.clockIn(params, object : ResultCallback<Any?>(){
            override fun onError(request: Request, e: Exception) {
                activity.showProgress(false)
                // The base class's error handling still runs after the progress indicator is
                // hidden.
                super.onError(request, e)
            }

            override fun onResponse(data: Any?, errCode: Int?, errMsg: String?) {
                activity.showProgress(false)
                // A null code or any code other than 200 shows the server's errMsg; on success,
                // refresh(false) reloads the counts and the records for the current dateStr but
                // leaves the group and WiFi data as they are.
                if(errCode == null || errCode != 200){
                    ToastUtils.showError(errMsg)
                }else{
                    ToastUtils.showSuccess("打卡成功！")
                    refresh(false)
                }
                // 保存信息，进行调试
                LogUtils.file("signIn", "请求结果：" + Gson().toJson(data) + "\n")
            }
        })
    }

    /**
     * This mirrors signIn but sends the request through clockOut, with the same feedback and
     * refresh on success.
     */
    fun signOut(params: Map<String, Any>) {
        this.activity.showProgress(true)
        OaApi.clockOut(params, object : ResultCallback<Any?>() {
            override fun onError(request: Request, e: Exception) {
                activity.showProgress(false)
                super.onError(request, e)
            }

            override fun onResponse(data: Any?, errCode: Int?, errMsg: String?) {
                activity.showProgress(false)
                if (errCode == null || errCode != 200) {
                    ToastUtils.showError(errMsg)
                } else {
                    ToastUtils.showSuccess("打卡成功！")
                    refresh(false)
                }
                // 保存信息，进行调试
                LogUtils.file("signOut", "请求结果：" + Gson().toJson(data) + "\n")
            }
        })
    }

    // 获取WIFI列表数据
    fun fetchWifiList(groupId:String) {
        this.activity.showProgress(true)
        // 调用网络层
        OaApi.fetchNetworkList(groupId, object : ResultCallback<WifiListBean?>(){
            override fun onError(request: Request, e: Exception) {
                activity.showProgress(false)
                // 提示错误
                WidgetUtils.showToast(MyApplication.getInstance(), "WiFi列表获取失败！", WidgetUtils.ToastType.ERROR)
            }

            override fun onResponse(data: WifiListBean?, errCode: Int?, errMsg: String?) {
                activity.showProgress(false)
                // When data or its records are null, the user gets a toast and both WiFi lists
                // keep their previous contents.
                val mRecords = data?.records
                if(mRecords != null){
                    // 更新WIFI记录列表
                    this@SignMainViewModel.wifiRecords.clear()
                    // The record list is replaced as a whole rather than merged.
                    this@SignMainViewModel.wifiRecords.addAll(mRecords)

                    // 定义一个临时集合（MutableList）来存放所有解析出的地址字符串
                    val mPhysicalAddressList = mutableListOf<String>()
                    // 遍历接口返回的 Record 列表
                    mRecords.forEach { elem ->
                        if (elem != null) {
                            // Each physicalAddress holds a JSON string array; a record whose value
                            // fails to parse, including a null value, adds nothing, and the other
                            // records are still used.
                            try {
                                // 使用 Gson 解析 physicalAddress 字符串
                                // 定义泛型类型为 List<String>，表示 JSON 内部是一个字符串数组
                                val mItemType = object : TypeToken<List<String>>() {}.type
                                val mValues = Gson().fromJson<List<String>>(
                                    elem.physicalAddress,
                                    mItemType,
                                )
                                // 将解析出的地址列表批量添加到临时集合中
                                mPhysicalAddressList.addAll(mValues)
                            } catch (e: Exception) {
                                // 转换失败时忽略，保证程序稳定
                            }
                        }
                    }
                    // 修改公共WiFi地址列表，先将末尾两位移除再加入到List中
                    val mList = mPhysicalAddressList.map { addr ->
                        // 截取前 n-2 位，长度不足时为空串
                        var mLen = addr.length - 2
                        // An address of 17 characters keeps its first 15; one shorter than 2
                        // characters becomes empty instead of making substring throw on a negative
                        // end index.
                        if(mLen < 0){
                            mLen = 0
                        }
                        addr.substring(0, mLen)
                    }
                    // Clearing happens only on this path, so a failed or empty reply leaves the
                    // earlier addresses in place.
                    this@SignMainViewModel.wifiAddresses.clear()
                    this@SignMainViewModel.wifiAddresses.addAll(mList)
                }else{
                    // 考勤组未配置WIFI信息
                    WidgetUtils.showToast(MyApplication.getInstance(), "考勤组未配置WiFi信息！", WidgetUtils.ToastType.ERROR)
                }
                // 保存信息，进行调试
                LogUtils.file("getWifiList", "请求结果：" + Gson().toJson(data) + "\n")
            }
        })
    }

    // 获取指定日期的考勤打卡列表信息
    fun fetchSignRecords() {
        this.activity.showProgress(true)
        // 日期今天内容
        var mNeedDate = this@SignMainViewModel.dateStr
        // 格式化今天日期
        if (dateStr.isEmpty()) {
            mNeedDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(Date())
        }

        OaApi.fetchClockingInOutList(
            mNeedDate,
            object : ResultCallback<InOutSignInfo?>(){
                override fun onError(request: Request, e: Exception) {
                    activity.showProgress(false)
                    WidgetUtils.showToast(MyApplication.getInstance(), "打卡记录获取失败！", WidgetUtils.ToastType.ERROR)
                }

                override fun onResponse(data: InOutSignInfo?, errCode: Int?, errMsg: String?) {
                    activity.showProgress(false)

                    // A failed reply shows errMsg and leaves signInfos untouched.
                    if(errCode == null || errCode != 200){
                        // 请求失败，提示错误信息
                        WidgetUtils.showToast(MyApplication.getInstance(), errMsg, WidgetUtils.ToastType.ERROR)
                    }else{
                        // Returning here also skips the log line, so a null result is not logged.
                        if(data == null){
                            return
                        }

                        // 构建一个包含 4 个孔位（0,1,2,3）的列表，初始填满 null
                        val itemArray = mutableListOf<SignInfo?>(null, null, null, null)

                        // 1. 按孔位取出打卡数据
                        // 0: 上班记录中 clockType = 1
                        // 1: 下班记录中 clockType = 0
                        // 2: 上班记录中 clockType = 0
                        // 3: 下班记录中 clockType = 1
                        itemArray[0] = data.inSign?.find { it.clockType == 1 }
                        // find takes the first matching record, and index is written onto that
                        // returned object, so records inside data are changed in place.
                        itemArray[0]?.index = 0 // 记录孔位索引
                        itemArray[1] = data.outSign?.find { it.clockType == 0 }
                        itemArray[1]?.index = 1
                        itemArray[2] = data.inSign?.find { it.clockType == 0 }
                        itemArray[2]?.index = 2
                        itemArray[3] = data.outSign?.find { it.clockType == 1 }
                        itemArray[3]?.index = 3

                        // 2. 将 null 过滤掉，得到当前实际存在的所有卡片列表
                        val signInfos = itemArray.filterNotNull().toMutableList()
                        // Example: if only slots 0 and 1 are found, the list is [0, 1], the last
                        // index is 1, and a pending card with index 2 is added after it.
                        if (signInfos.count() < 4) {
                            // 仅当存在打卡数据时才往后 增加一个位置
                            if(signInfos.isNotEmpty()){
                                // When the last real card is slot 3, no pending card is added even
                                // if fewer than four cards exist, as with [0, 3].
                                if(signInfos.last().index != 3){
                                    signInfos.add(SignInfo().apply {
                                        isPending = true
                                        // signInfos.last() is read while the new item is being
                                        // built, before add runs, so it still refers to the last
                                        // real card.
                                        index = signInfos.last().index!! + 1
                                    })
                                }
                            }

                            // 当前数组为空时，添加一个待打卡项
                            if(signInfos.isEmpty()){
                                // With no punches at all, the screen shows a single pending card
                                // for slot 0.
                                signInfos.add(SignInfo().apply {
                                    isPending = true
                                    index = 0
                                })
                            }
                        }
                        // 3. 注入业务文案
                        signInfos.forEach { info ->
                            when (info?.index) {
                                // Each slot gets its label from the group's time fields; ioType is
                                // 0 for the going-in slots and 1 for the going-out slots, and
                                // clockType is reset to the slot's value, including on pending
                                // cards.
                                0 -> {
                                    info.ruleTime = "上午上班 ${groupInfo.value.officeTime}"
                                    info.ioType = 0
                                    info.clockType = 1
                                }

                                1 -> {
                                    info.ruleTime = "上午下班 ${groupInfo.value.breakStartime}"
                                    info.ioType = 1
                                    info.clockType = 0
                                }

                                2 -> {
                                    info.ruleTime = "下午上班 ${groupInfo.value.breakOvertime}"
                                    info.ioType = 0
                                    info.clockType = 0
                                }

                                3 -> {
                                    info.ruleTime = "下午下班 ${groupInfo.value.afterTime}"
                                    info.ioType = 1
                                    info.clockType = 1
                                }
                            }
                        }

                        // 更新数据
                        this@SignMainViewModel.signInfos.clear()
                        // The whole list is replaced so that observers see one consistent set of
                        // cards.
                        this@SignMainViewModel.signInfos.addAll(signInfos)
                        // 保存信息，进行调试
                        LogUtils.file("getclockingList", "请求结果：" + Gson().toJson(data) + "\n")
                    }
                }
            },
        )
    }

    // 刷新当前数据 isAll 是否更新 根据需求是否加载所有数据
    fun refresh(isAll: Boolean? = false) {
        // 刷新考勤统计情况
        fetchSignCount()

        // isAll is nullable, and null behaves like false.
        if (isAll == true) {
            // 重新获取当前考勤组规则
            fetchGroupInfo()
        } else {
            // 仅重新获取打卡数据，用于刷新界面
            // WiFi 和 GPS 信息保持不变
            fetchSignRecords()
        }
    }

    /**
     * 设置当前显示的日期状态。
     */
    fun setDateStr(dateStr: String) {
        // Only the records are reloaded for the new date; the counts still cover the current
        // month.
        this.dateStr = dateStr
        // 日期变化后重新拉取对应日期的考勤列表
        fetchSignRecords()
    }
}
