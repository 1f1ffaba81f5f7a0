/*
 * Base callback for OkHttpClientManager requests. A subclass fixes T, mType recovers that T by
 * reflection for parsing, onResponse receives the parsed data with the status code and message,
 * and onError shows a toast by default.
 */
package com.lanbevex.compose.network

import com.eva.android.widget.WidgetUtils
import com.google.gson.internal.`$Gson$Types`.canonicalize
import com.renvovan.rbchat.MyApplication
import okhttp3.Request
import toast.ToastUtils
import java.io.InterruptedIOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.SocketTimeoutException

abstract class ResultCallback<T> {
    companion object {
        fun parseSuperTypeArgument(subclass: Class<*>): Type {
            val superclass = subclass.genericSuperclass
            // Only the direct superclass is inspected, so a subclass that extends ResultCallback
            // without a type argument fails here on first access to mType.
            if (superclass is Class<*>) {
                throw RuntimeException("=== Miss type parameter. ===")
            }
            // 返回泛型参数的实际 Type
            return canonicalize((superclass as ParameterizedType).actualTypeArguments[0])
        }
    }

    val mType: Type by lazy {
        // 只有在第一次访问时才会初始化 mType
        parseSuperTypeArgument(javaClass)  // 获取子类的泛型参数类型
    }

    open fun onError(request: Request, exception: Exception) {
        exception.apply {
            when(this){
                is SocketTimeoutException,is InterruptedIOException->{
                    WidgetUtils.showToast(MyApplication.getInstance(),"请求超时，请检查网络连接或稍候再试！", WidgetUtils.ToastType.WARN)
                }
                else->{ToastUtils.e(localizedMessage?:"请求失败！")}
            }
        }
    }

    abstract fun onResponse(response: T?, code: Int?, message: String?)
}
