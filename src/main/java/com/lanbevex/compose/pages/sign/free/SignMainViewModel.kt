/*
 * Keeps the free clock-in screen's state in Compose snapshot state and fills it from OaApi calls
 * tied to the owning activity. Construction sets up file logging, then requests this month's
 * counts and the attendance group. A group reply with an id chains into that group's WiFi list and
 * the day's records. Every request shows the activity's progress indicator, hides it in both
 * callbacks, and replaces list contents rather than merging them. reload and setDateFilter rerun
 * parts of this chain, and signOut submits a record, then reloads.
 */
package com.lanbevex.compose.pages.sign.free

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PathUtils
import com.lanbevex.compose.network.OaApi
import com.lanbevex.compose.network.ResultCallback
import com.lanbevex.compose.pages.sign.main.WifiListBean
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

class SignMainViewModel(val activity: SignFreeActivity) : ViewModel() {
    private val tag = SignMainViewModel::class.java.simpleName
    val groupInfo = mutableStateOf(SignGroupInfo())
    /**
     * Filled only by fetchWifiList, which replaces all entries; entries may be null, and wifiNames
     * is derived from them.
     */
    val records = mutableStateListOf<WifiListBean.Record?>()
    /**
     * Holds the strings parsed from each record's physicalAddress JSON array, each with its last
     * two characters dropped; see fetchWifiList.
     */
    val wifiNames = mutableStateListOf<String>()
    /**
     * Holds the selected day's records with clockingTime cut to the part after the first space,
     * followed by one pending placeholder entry.
     */
    val signInfos = mutableStateListOf<SignInfo>()
    // 考勤次数：notIn、in、out
    val signCounts = mutableStateListOf(0, 0, 0)

    /**
     * While empty, fetchSignInfos queries the current date; once setDateFilter stores a value, it
     * is sent unchanged as clockingDate.
     */
    private var dateFilter = "" // 日期筛选条件

    init {
        // Logging is configured before the fetches below, because their callbacks write through
        // LogUtils.file.
        LogUtils.getConfig().run {
            setDir(PathUtils.getAppDataPathExternalFirst() + File.separator + "sign_logs" + File.separator)
            setFilePrefix("sign_api")
            setSaveDays(5)
        }
        // Both requests start as soon as the view model is built, so each construction shows
        // progress on the activity and goes to the network.
        fetchSignCount()
        fetchClockingGroupInfo()
    }

    /*
    * 功能: 获取考勤统计信息
    * 参数: 无
    * 返回值: 无
    * */
    fun fetchSignCount() {
        activity.showProgress(true)
        // The month key comes from the device clock in the default locale, so any day in March
        // gives the year followed by -03.
        val format = SimpleDateFormat("yyyy-MM", Locale.getDefault())
        val monthStr = format.format(Date())
        OaApi.fetchClockingCount(monthStr,object : ResultCallback<Any>() {
            // On failure it only shows a toast, and the counts keep their previous values.
            override fun onError(request: Request, exception: Exception) {
                activity.showProgress(false)
                WidgetUtils.showToast(MyApplication.getInstance(),"考勤统计信息获取失败！", WidgetUtils.ToastType.ERROR)
            }

            override fun onResponse(response: Any?, code: Int?, msg: String?) {
                activity.showProgress(false)
                if(code == 200 && response != null) {
                    // The reply is reparsed from its string form, so it must render as a JSON
                    // object.
                    val jsonObject = JSONObject(response.toString())
                    // Index assignment relies on the three slots created at declaration. getInt
                    // throws if a key is missing or not numeric, and a non-200 or null reply
                    // leaves the old counts.
                    signCounts[0] = jsonObject.getInt("notIn")
                    signCounts[1] = jsonObject.getInt("in")
                    signCounts[2] = jsonObject.getInt("out")
                }
                LogUtils.file("fetchSignCount", "请求结果：${Gson().toJson(response)}\n")
            }
        })
    }

    /*
    * 功能: 获取考勤组信息
    * 参数: 无
    * 返回值: 无
    * */
    fun fetchClockingGroupInfo() {
        activity.showProgress(true)
        OaApi.fetchClockingGroup(object : ResultCallback<SignGroupInfo>() {
            override fun onError(request: Request, exception: Exception) {
                activity.showProgress(false)
                // Confirming retry calls reload with isGetAll true, which refetches the counts and
                // reruns the whole group chain.
                DialogUtils.showConfirmDialog(activity, message = "考勤组信息获取失败！是否重试？", confirmText = "重试") { _, _ ->
                    reload(true)
                }
            }

            override fun onResponse(response: SignGroupInfo?, code: Int?, msg: String?) {
                activity.showProgress(false)
                if(response != null) {
                    groupInfo.value = response
                    // The WiFi list and records are fetched only when the group has an id; with a
                    // null id the old lists stay as they were.
                    groupInfo.value.id?.let { groupId ->
                        fetchWifiList(groupId)
                        fetchSignInfos()
                    }
                    // This runs for every non-null group, with or without an id, after groupInfo
                    // already holds the new value.
                    activity.updateLocationRange()
                } else {
                    DialogUtils.showConfirmDialog(activity, message = "无考勤组信息！是否重试？", confirmText = "重试") { _, _ ->
                        reload(true)
                    }
                }
                LogUtils.file("getClockingGroupInfo", "请求结果：${Gson().toJson(response)}\n")
            }
        })
    }

    /*
    * 功能: 签出
    * 参数: params: Map<String, Any?>
    * 返回值: 无
    * */
    fun signOut(params:Map<String, Any>) {
        activity.showProgress(true)
        // The reply handling matches SignInCallback: a non-200 code shows the server message, and
        // 200 toasts success and calls reload() to refresh the counts and the day's records.
        OaApi.submitClockingFree(params = params, callback = object : ResultCallback<Any>() {
            override fun onError(request: Request, exception: Exception) {
                activity.showProgress(false)
                super.onError(request, exception)
            }

            override fun onResponse(response: Any?, code: Int?, msg: String?) {
                activity.showProgress(false)
                if (code != 200) {
                    ToastUtils.showError(msg)
                } else {
                    ToastUtils.showSuccess("打卡成功！")
                    reload()
                }
                LogUtils.file("signOut", "请求结果：${Gson().toJson(response)}\n")
            }
        })
    }

    /*
    * 功能: 获取考勤组wifi信息
    * 参数: groupId: String
    * 返回值: 无
    * */
    fun fetchWifiList(groupId: String) {
        activity.showProgress(true)
        OaApi.fetchNetworkList(groupId,object : ResultCallback<WifiListBean>() {
            override fun onError(request: Request, exception: Exception) {
                activity.showProgress(false)
                WidgetUtils.showToast(MyApplication.getInstance(),"WiFi列表获取失败！", WidgetUtils.ToastType.ERROR)
            }

            override fun onResponse(response: WifiListBean?, code: Int?, msg: String?) {
                activity.showProgress(false)
                // A reply without records leaves records and wifiNames unchanged and only shows a
                // toast.
                if(response?.records != null) {
                    records.clear()
                    records.addAll(response.records!!)
                    wifiNames.clear()
                    // Each physicalAddress is read as a JSON array of strings; a value that fails
                    // to parse adds nothing instead of failing the whole list.
                    val wifiNamesList = records.mapNotNull { it?.physicalAddress }.flatMap {
                        try {
                            val addrList: List<String> = Gson().fromJson(it, object : TypeToken<List<String>>(){}.type)
                            addrList
                        } catch (e: Exception) {
                            listOf<String>()
                        }
                    }.map { it.substring(0, if(it.length - 2 < 0) 0 else it.length - 2) }.toList()
                    wifiNames.addAll(wifiNamesList)
                } else {
                    WidgetUtils.showToast(MyApplication.getInstance(),"考勤组未配置WiFi信息！",WidgetUtils.ToastType.ERROR)
                }
                LogUtils.file("getWifiList", "请求结果：${Gson().toJson(response)}\n")
            }
        })
    }

    /*
    * 功能: 获取打卡记录
    * 参数: 无
    * 返回值: 无
    * */
    fun fetchSignInfos() {
        activity.showProgress(true)
        var date = if(dateFilter.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            sdf.format(Date())
        } else dateFilter
        // A group without an id sends an empty groupId.
        OaApi.fetchClockingFreeList(mapOf("groupId" to (groupInfo.value.id ?: ""), "clockingDate" to date),object : ResultCallback<List<SignInfo>>() {
            override fun onError(request: Request, exception: Exception) {
                activity.showProgress(false)
                WidgetUtils.showToast(MyApplication.getInstance(),"打卡记录获取失败！", WidgetUtils.ToastType.ERROR)
            }

            override fun onResponse(list: List<SignInfo>?, code: Int?, msg: String?) {
                activity.showProgress(false)
                // On a non-200 code the list is left untouched and nothing is logged.
                if(code != 200) {
                    WidgetUtils.showToast(MyApplication.getInstance(),msg, WidgetUtils.ToastType.ERROR)
                    return
                }
                list?.let {
                    val resultList = it.toMutableList()
                    resultList.forEach {
                        // Only the token after the first space is kept, so "d 09:30:00" becomes
                        // "09:30:00"; values without a space stay as they are. The SignInfo
                        // objects are changed in place, so the log below also shows the trimmed
                        // times.
                        val split = it.clockingTime?.split(" ")
                        if (split != null && split.size >= 2) it.clockingTime = split[1]
                    }
                    // A pending placeholder with index 0 is appended last, so signInfos holds one
                    // more entry than the reply, and the logged list omits it.
                    resultList.add(SignInfo(isPending = true, index = 0))

                    // Clear followed by addAll replaces the records on the snapshot list in two
                    // steps.
                    signInfos.clear()

                    signInfos.addAll(resultList)
                    LogUtils.file("getclockingList", "请求结果：${Gson().toJson(list)}\n")
                }
            }
        })
    }

    //region 时间筛选操作
    fun reload(isGetAll: Boolean? = false) {
        // Counts are refetched on every reload. isGetAll true reruns the group chain, while false
        // or null refetches only the day's records for the current dateFilter.
        fetchSignCount()
        if(isGetAll == true) {
            fetchClockingGroupInfo()
        } else {
            fetchSignInfos()
        }
    }

    fun setDateFilter(dateStr: String) {
        // The new filter stays in effect for later reloads until it is set again; an empty string
        // returns to today's date.
        dateFilter = dateStr
        fetchSignInfos()
    }
    //endregion
}
