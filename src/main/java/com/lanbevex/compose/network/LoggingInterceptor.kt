/*
 * Logs each OkHttp exchange. Before the call it writes the method, URL, headers with the
 * Authorization value masked, and the request body; after the call it writes the URL, any non-200
 * status and then the response body. Bodies are read into okio buffers and decoded with the
 * content type's charset, falling back to UTF-8. Any read failure is printed and replaced by
 * "Empty!". The response body is read from a copy of the buffered source, so the response returned
 * to the caller can still be consumed.
 */
package com.lanbevex.compose.network

import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.LogUtils
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import common.AppLogger
import java.io.IOException
import java.nio.charset.Charset

class LoggingInterceptor : Interceptor {
    private fun formatRequestLog(request: Request?): String {
        return if (request == null) {
            ""
        } else {
            val requestBodyJson = readRequestBody(request)
            val isFile = !requestBodyJson.contains("IsFile")
            "OkHttpLogging ===> \r\n " +
                    "\tRequest Time-->：" + TimeUtils.millis2String(
                System.currentTimeMillis()
            ) + " \r\n" +
                    "\tRequest Url-->：" + request.method + ' '.toString() + request.url + " \r\n" +
                    "\tRequest Header-->：" + formatHeaders(request) + " \r\n" +
                    " \tRequest Parameters-->：" + (if (!isFile) "文件上传，不打印请求参数" else requestBodyJson) + " \r\n "
        }
    }

    private fun formatResponseLog(response: Response?): String {
        return if (response == null) {
            ""
        } else {
            "OkHttpLogging ===> \r\n" +
                    "\tResponse Time-->：" + TimeUtils.millis2String(
                System.currentTimeMillis()
            ) + " \r\n" +
                    "\tRequest Url-->：" + response.request.method + ' '.toString() + response.request.url + " \r\n" +
                    "\tResponse Result " + if (response.code != 200) response.code else ""
        }
    }

    private fun formatHeaders(request: Request): String {
        val headers = request.headers
        // 不在日志中输出授权令牌
        val safeHeaders = if (headers["Authorization"] != null) headers.newBuilder().set("Authorization", "***").build() else headers
        return if (headers.size > 0) safeHeaders.toString() else "Empty!"
    }

    private fun readRequestBody(request: Request): String {
        var requestBodyString: String? = null
        try {
            val requestBody = request.body
            if (requestBody != null) {
                val buffer = Buffer()
                // Serializes the body into a fresh buffer used only for logging.
                requestBody.writeTo(buffer)
                val mediaType = requestBody.contentType()
                val charset = mediaType?.charset(Charset.forName("UTF-8")) ?: Charset.forName("UTF-8")
                requestBodyString = buffer.readString(charset)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return if ((requestBodyString ?: "").isEmpty()) "Empty!" else requestBodyString ?: ""
    }

    private fun readResponseBody(response: Response): String {
        try {
            val body = response.body
            if (body != null) {
                val source = body.source()
                // Requesting Long.MAX_VALUE bytes makes the source buffer the whole body, or as
                // much of it as exists.
                source.request(Long.MAX_VALUE)
                var buffer = source.buffer
                val mediaType = body.contentType()
                val charset = mediaType?.charset(Charset.forName("UTF-8")) ?: Charset.forName("UTF-8")
                val contentLength = body.contentLength()
                // An unknown length of -1 also passes this check, so bodies without a declared
                // length are still logged.
                if (contentLength.toInt() != 0) {
                    // Cloning leaves the source's buffer intact; reading the shared buffer
                    // directly would consume the bytes the caller still needs.
                    buffer = buffer.clone()
                    return buffer.readString(charset)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "Empty!"
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val httpLogging = formatRequestLog(request)
        LogUtils.i(httpLogging)
        val originalResponse = chain.proceed(request)
        val loggingResponse = formatResponseLog(originalResponse)
        LogUtils.i(loggingResponse)
        // The body is logged at error level through AppLogger, separately from the info-level
        // LogUtils lines.
        AppLogger.e("-->：" + readResponseBody(originalResponse))
        return originalResponse
    }
}
