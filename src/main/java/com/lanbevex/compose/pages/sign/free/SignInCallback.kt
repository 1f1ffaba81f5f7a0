/*
 * Handles the reply to a clock-in submission. It hides the activity's progress indicator and shows
 * the server message on any code other than 200. On 200 it shows a success toast and asks the view
 * model to refresh its counts and records.
 */
package com.lanbevex.compose.pages.sign.free

import com.blankj.utilcode.util.LogUtils
import com.lanbevex.compose.network.ResultCallback
import com.google.gson.Gson
import toast.ToastUtils
import okhttp3.Request

//签到回调函数
class SignInCallback(private val model: SignMainViewModel) : ResultCallback<Any>() {
    override fun onError(request: Request, exception: Exception) {
        model.activity.showProgress(false)
        super.onError(request, exception)
    }

    override fun onResponse(response: Any?, code: Int?, msg: String?) {
        model.activity.showProgress(false)
        if (code != 200) {
            ToastUtils.showError(msg)
        } else {
            ToastUtils.showSuccess("打卡成功！")
            model.reload()
        }
        LogUtils.file("signIn", "请求结果：${Gson().toJson(response)}\n")

    }
}
