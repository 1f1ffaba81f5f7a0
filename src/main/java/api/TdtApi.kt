package api

import com.google.gson.Gson
import com.lanbevex.compose.network.OkHttpClientManager
import com.lanbevex.compose.network.ResultCallback
import com.lanbevex.compose.network.ResultCallbackNew
import com.renvovan.rbchat.AppConfig
import java.net.URLEncoder

/**
 * 天地图Web服务：周边地名搜索与逆地理编码。
 * Reached through the OA server (AppConfig.oaServerUrl + "/tdt"); each call sends its parameters
 * as the JSON "postStr" and gets the service's own JSON back (no {code, msg, data} envelope).
 */
object TdtApi {

    private val baseUrl: String
        get() = "${AppConfig.oaServerUrl}/tdt"

    /**
     * 周边搜索：keyWord, pointLonlat ("经度,纬度"), start, count；半径默认5000米
     */
    fun searchPoi(params: Map<String, Any?>, callback: ResultCallback<*>) {
        val postStr: MutableMap<String, Any?> = mutableMapOf("queryType" to 3, "queryRadius" to 5000, "start" to 0)
        postStr.putAll(params)
        OkHttpClientManager.get("$baseUrl/v2/search?type=query&postStr=${encode(postStr)}", callback)
    }

    /**
     * 逆地理编码：lon, lat
     */
    fun reverseGeocode(params: Map<String, Any?>, callback: ResultCallbackNew<*>) {
        val postStr: MutableMap<String, Any?> = mutableMapOf("ver" to 1)
        postStr.putAll(params)
        OkHttpClientManager.getNew("$baseUrl/geocoder?type=geocode&postStr=${encode(postStr)}", callback)
    }

    private fun encode(postStr: Map<String, Any?>): String = URLEncoder.encode(Gson().toJson(postStr), "UTF-8")
}
