/*
 * Adds the client-origin header and the current IM access token as Authorization to every outgoing
 * OkHttp request, then rebuilds the request so a POST keeps its body and a GET stays body-less
 * before passing it down the chain.
 */
package com.lanbevex.compose.network

import com.renvovan.rbchat.MyApplication
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class HeaderInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originRequest = chain.request()
        val headerMap = mutableListOf(
            Pair("Jnpf-Origin","pc")
        )
        headerMap.add(
            Pair("Authorization",MyApplication.getInstance().getImManager().accessToken?:"")
        )
        val request = originRequest.run {
            val builder = newBuilder()
            for (pair in headerMap) {
                builder.header(pair.first,pair.second)
            }
            val body = body
            if (method == "POST" && body != null) {
                builder.post(body)
            }else if(method == "GET"){
                builder.get()
            }
            builder.build()
        }
        return chain.proceed(request)
    }
}
