/*
 * Sends HTTP requests through one shared OkHttp client and hands results to callbacks on the main
 * thread. Each request method builds a Request and passes it to enqueueCall or enqueueCallNew.
 * When the response arrives, parseResponse or parseResponseNew converts the body to the callback's
 * mType, and a deliver method posts the result through the main-looper Handler. ResultCallback
 * receives data, code and msg from an HttpBaseRsp envelope, while ResultCallbackNew receives the
 * whole body parsed as its type. Downloads use a separate client with no call timeout, stream the
 * body to a file and report only through toasts.
 */
package com.lanbevex.compose.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lanbevex.compose.data.model.HttpBaseRsp
import com.lanbevex.yzn_pro.R
import com.google.gson.Gson
import com.renvovan.rbchat.AppConfig
import com.renvovan.rbchat.MyApplication
import toast.ToastUtils
import app.image.UiHelper
import app.util.FileOpenHelper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * 网络请求管理类（单例）
 */
object OkHttpClientManager {

    /**
     * Built lazily on first use. The 60-second call timeout limits the whole call, while connect,
     * read and write have their own shorter limits.
     */
    private val mOkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .callTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .addNetworkInterceptor(HeaderInterceptor())

        // Network interceptors run in the order they are added, so the logging interceptor sees
        // each request after HeaderInterceptor has handled it.
        if(AppConfig.isDebug) builder.addNetworkInterceptor(LoggingInterceptor())

        builder.build()
    }

    // Downloads may take longer than the call timeout, so they use a client without one.
    private val mDownloadClient by lazy {
        // newBuilder keeps the parent's interceptors, connection pool and dispatcher, and a call
        // timeout of 0 means no limit.
        mOkHttpClient.newBuilder().callTimeout(0, TimeUnit.SECONDS).build()
    }

    /**
     * OkHttp runs enqueue callbacks on background threads, so every deliver method posts through
     * this Handler to make callbacks run on the UI thread.
     */
    private val mHandler by lazy { Handler(Looper.getMainLooper()) }

    private val mGson by lazy { Gson() }

    /**
     * The response goes through the envelope parsing in parseResponse, with data converted to
     * callback.mType.
     */
    fun get(url: String, callback: ResultCallback<*>) {
        val request = Request.Builder()
            .url(url)
            .build()
        enqueueCall(callback, request)
    }

    /**
     * A null map adds no headers, and addHeader appends, so a name that is already present gets a
     * second value.
     */
    fun getWithHeaders(url: String, headers: Map<String, String>?, callback: ResultCallback<*>) {
        val requestBuilder = Request.Builder().url(url)
        headers?.forEach { (key, value) ->
            requestBuilder.addHeader(key, value)
        }
        enqueueCall(callback, requestBuilder.build())
    }

    /**
     * GET请求 返回字节数组
     */
    fun getBytes(url: String, headers: Map<String, String>?, callback: ResultCallback<*>) {
        // 构造请求
        val request = Request.Builder()
            .url(url).apply{ headers?.forEach { (key, value) -> addHeader(key, value) } }
            .build()

        // 执行请求
        mOkHttpClient.newCall(request).enqueue(object : Callback {
            // Only transport failures reach onError, and HTTP error statuses arrive through
            // onResponse.
            override fun onFailure(call: Call, e: IOException) {
                deliverFailure(request, e, callback)
            }

            // isSuccessful is not checked, so error bodies are delivered as bytes too. The bytes
            // go in data with null code and msg, and a null body gives null data.
            override fun onResponse(call: Call, response: Response) {
                deliverResponse(
                    HttpBaseRsp(null, null, response.body?.bytes()),
                    callback
                )
            }
        })
    }

    /**
     * The callback gets the whole body parsed as its mType, with no envelope.
     */
    fun getNew(url: String, callback: ResultCallbackNew<*>) {
        val request = Request.Builder()
            .url(url)
            .build()
        enqueueCallNew(callback, request)
    }

    fun postJson(url: String, params: Any, callback: ResultCallback<*>) {
        // A new Gson serializes params, and a String body with no charset in its media type is
        // encoded as UTF-8 by OkHttp.
        val jsonBody = Gson().toJson(params).toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(url).post(jsonBody).build()
        enqueueCall(callback, req)
    }

    /**
     * Blocks the calling thread, so it must not run on the main thread. An IOException from
     * execute reaches the caller, and the result is not posted or checked for code 600.
     */
    fun postJsonSync(url: String, params: Any,  type: Type): HttpBaseRsp {
        val jsonBody = Gson().toJson(params).toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(url).post(jsonBody).build()
        mOkHttpClient.newCall(req).execute().let {
            return it.parseResponse(type)
        }
    }

    /**
     * 发送POST请求，包含自定义请求头
     */
    fun postJsonWithHeaders(
        url: String,
        params: Any,
        headers: Map<String, String>?,
        callback: ResultCallback<*>
    ) {
        val jsonBody = Gson().toJson(params).toRequestBody("application/json".toMediaType())
        val requestBuilder = Request.Builder().url(url).post(jsonBody)
        if (headers != null) {
            for (entry in headers.entries) {
                requestBuilder.addHeader(entry.key, entry.value)
            }
        }
        enqueueCall(callback, requestBuilder.build())
    }

    /**
     * DELETE请求
     */
    fun deleteWithHeaders(url: String, headers: Map<String, String>?, callback: ResultCallback<*>) {
        // DELETE with no body.
        val requestBuilder = Request.Builder().url(url).delete()
        if (headers != null) { for (entry in headers.entries) { requestBuilder.addHeader(entry.key, entry.value) } }
        enqueueCall(callback, requestBuilder.build())
    }

    /**
     * 自定义请求体POST
     */
    fun postBody(url: String, reqBody: RequestBody, callback: ResultCallback<*>) {
        // The caller's RequestBody supplies its own content type.
        val req = Request.Builder().url(url).post(reqBody).build()
        enqueueCall(callback, req)
    }

    fun postForm(url: String, params: Map<String, String>, callback: ResultCallback<*>) {
        // Fields are sent form-encoded in the map's iteration order.
        val form: FormBody = FormBody.Builder()
            .apply {
                for ((k, v) in params) {
                    add(k, v)
                }
            }
            .build()
        val req = Request.Builder().url(url)
            .post(form)
            .build()
        enqueueCall(callback, req)
    }

    /**
     * Shared by the ResultCallback methods. Non-2xx responses still go to onResponse, as an
     * all-null envelope, not to onError.
     */
    private fun enqueueCall(callback: ResultCallback<*>, request: Request) {
        mOkHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliverFailure(request, e, callback)
            }

            override fun onResponse(call: Call, response: Response) {
                // 解析响应体
                val rsp = response.parseResponse(callback.mType)
                deliverResponse(rsp, callback)
            }
        })
    }

    /**
     * Same flow for ResultCallbackNew. A non-2xx response reaches onResponse with null.
     */
    private fun enqueueCallNew(callback: ResultCallbackNew<*>, request: Request) {
        mOkHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliverFailureNew(request, e, callback)
            }

            override fun onResponse(call: Call, response: Response) {
                // 解析响应体
                val data = response.parseResponseNew(callback.mType)
                deliverResponseNew(data, callback)
            }
        })
    }

    /**
     * Example: {"code":0,"msg":"ok","data":{"id":1}} keeps code and msg, and data becomes {"id":1}
     * parsed as type. A body of {"id":1} has neither code nor msg, so the whole string is parsed
     * as type. A body that cannot map to HttpBaseRsp is returned with the raw string as data.
     */
    private fun Response.parseResponse(type: Type): HttpBaseRsp {
        // 请求失败直接返回
        if (!this.isSuccessful) {
            // Closing releases the unread body, and callers get null code, msg and data.
            this.close()
            return HttpBaseRsp(null, null, null)
        }

        // string() reads the body fully and closes it, so it can only be read once.
        val rspBodyString = this.body?.string()
        var obj: Any? = rspBodyString
        var isError = false

        // 发生解析错误的默认值（原样返回）
        val rspDataModel: HttpBaseRsp = try {
            mGson.fromJson(rspBodyString, HttpBaseRsp::class.java)
        } catch (e: Exception) {
            isError = true
            HttpBaseRsp(null, null, rspBodyString)
        }

        // 判断解析错误以及错误内容类型
        val isErrorBody: Boolean = rspDataModel.code == null && rspDataModel.msg == null && rspBodyString != null

        // Putting the raw string in data lets the second branch below parse the whole body as the
        // target type.
        if (isErrorBody) rspDataModel.data = rspBodyString

        if(!isError) {
            obj = try {
                // Gson has already turned data into generic maps and lists, so re-serializing and
                // parsing again converts it to type. If that fails, data falls back to the raw
                // body string.
                if(!isErrorBody) mGson.fromJson<Any>(mGson.toJson(rspDataModel.data), type) else mGson.fromJson<Any>(rspDataModel.data as String, type)
            } catch (e: Exception) {
                rspBodyString
            }
        }
        rspDataModel.data = obj

        return rspDataModel
    }

    /**
     * Returns null for a non-2xx response and Unit when parsing throws, so callers can tell the
     * two apart. A null or empty body gives null from Gson.
     */
    private fun Response.parseResponseNew(type: Type): Any? {
        // 请求失败直接返回
        if (!this.isSuccessful) {
            this.close()
            return null
        }

        val rspBodyString = this.body?.string()

        // 解析失败时返回 Unit
        return try {
            mGson.fromJson<Any>(rspBodyString, type)
        } catch (e: Exception) {
            Unit
        }
    }

    private fun notifyFailure(callback: ResultCallback<*>, request: Request, exception: Exception) {
        callback.onError(request, exception)
    }

    // 投递到主线程
    fun deliverFailure(request: Request, exception: Exception, callback: ResultCallback<*>) {
        // Also used by getBytes, so every failure callback runs on the main thread.
        mHandler.post { notifyFailure(callback, request, exception) }
    }

    // 投递到主线程
    fun deliverFailureNew(request: Request, exception: Exception, callback: ResultCallbackNew<*>) {
        mHandler.post { notifyFailureNew(callback, request, exception) }
    }

    private fun notifyFailureNew(callback: ResultCallbackNew<*>, request: Request, exception: Exception) {
        callback.onError(request, exception)
    }

    /**
     * A null rsp passes null for all three arguments.
     */
    private fun notifyResponse(callback: ResultCallback<*>, rapBaseModel: HttpBaseRsp?) {
        // data was parsed as the callback's own type (its mType), so the cast holds.
        @Suppress("UNCHECKED_CAST")
        (callback as ResultCallback<Any>).onResponse(rapBaseModel?.data, rapBaseModel?.code, rapBaseModel?.msg)
    }

    @Suppress("UNCHECKED_CAST")
    private fun notifyResponseNew(callback: ResultCallbackNew<*>, rapBaseModel: Any?) {
        (callback as ResultCallbackNew<Any>).onResponse( rapBaseModel )
    }

    // 投递到主线程
    fun deliverResponse(rsp: HttpBaseRsp?, callback: ResultCallback<*>) {
        //拦截错误并处理
        if(rsp != null && rsp.code == 600) {
            // For code 600, an alert from the app's string resources is shown, and the callback is
            // still posted afterwards with the same response.
            UiHelper.showAlertAsync(
                MyApplication.getInstance(),
                MyApplication.getInstance().getString(R.string.token_invalid_title),
                MyApplication.getInstance().getString(R.string.token_invalid_content_for_http))
        }
        mHandler.post { notifyResponse(callback, rsp) }
    }

    // 投递到主线程
    fun deliverResponseNew(rsp: Any?, callback: ResultCallbackNew<*>) {
        mHandler.post { notifyResponseNew(callback, rsp) }
    }

    // 异步下载文件，保存到本地路径
    fun downloadFileAsync(
        url: String,
        saveUrl: String,
        context: Context?,
        showSucc: Boolean?
    ) {
        ToastUtils.show("开始下载文件...")
        val request = Request.Builder()
            .url(url)
            .build()
        // No callback is given, so the caller learns the outcome only from toasts.
        mDownloadClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                ToastUtils.show( "文件下载失败！")
            }

            override fun onResponse(call: Call, response: Response) {
                // Closing releases the connection, since the body is never read on this path.
                if (!response.isSuccessful) {
                    ToastUtils.show( "下载失败，错误码: ${response.code}")
                    response.close()
                    return
                }
                try {
                    // 确保目录存在
                    val dir = File(saveUrl).parentFile
                    // A path with no parent directory skips the check, and mkdirs failing stops
                    // the download before any file is opened.
                    if (dir != null && !dir.exists()) {
                        if (!dir.mkdirs()) {
                            ToastUtils.show("无法创建文件目录！")
                            // Returning inside try still runs the finally block, so the response
                            // is closed.
                            return
                        }
                    }
                    // The stream is copied in 4096-byte chunks, so the whole file is never held in
                    // memory.
                    val inputStream: InputStream = response.body!!.byteStream()
                    FileOutputStream(saveUrl).use { outputStream ->
                        val buffer = ByteArray(4096)
                        var len: Int
                        // read returns -1 at end of stream, and also() stores the count so only
                        // the bytes read are written.
                        while (inputStream.read(buffer).also { len = it } != -1) {
                            outputStream.write(buffer, 0, len)
                        }
                        outputStream.flush()
                    }
                    inputStream.close()
                    // The file is opened only when showSucc is exactly true and a context is
                    // given. Otherwise the toast shows the saved path.
                    if(showSucc == true && context != null) {
                        ToastUtils.show("下载成功!")
                        FileOpenHelper.openFile(context, saveUrl)
                    } else {
                        ToastUtils.show( "下载成功，文件保存在：$saveUrl")
                    }
                } catch (e: Exception) {
                    ToastUtils.show( "下载失败：${e.localizedMessage}")
                } finally {
                    response.close()
                }
            }
        })
    }

    /**
     * Synchronous, so the calling thread blocks. Returns saveUrl on success and null on an HTTP
     * error, a directory failure or a write exception, while an IOException from execute reaches
     * the caller.
     */
    fun downloadFile(
        url: String,
        saveUrl: String,
    ): String? {
        val request = Request.Builder()
            .url(url)
            .build()
        val response = mDownloadClient.newCall(request).execute()
        if (!response.isSuccessful) {
            ToastUtils.show( "下载失败，错误码: ${response.code}")
            response.close()
            return null
        }

        try {
            // 确保目录存在
            val dir = File(saveUrl).parentFile
            if (dir != null && !dir.exists()) {
                if (!dir.mkdirs()) {
                    ToastUtils.show("无法创建文件目录！")
                    return null
                }
            }
            val inputStream: InputStream = response.body!!.byteStream()
            FileOutputStream(saveUrl).use { outputStream ->
                val buffer = ByteArray(4096)
                var len: Int
                while (inputStream.read(buffer).also { len = it } != -1) {
                    outputStream.write(buffer, 0, len)
                }
                outputStream.flush()
            }
            inputStream.close()
            return saveUrl
        } catch (e: Exception) {
            // After the toast, control leaves through finally and returns null.
            ToastUtils.show( e.localizedMessage)

        } finally {
            response.close()
        }

        return null
    }

}
