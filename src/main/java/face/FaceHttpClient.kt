package face

import app.image.UrlConfig
import com.lanbevex.compose.network.OkHttpClientManager
import com.lanbevex.compose.network.ResultCallback
import com.renvovan.rbchat.AppConfig
import java.net.URLEncoder

/**
 * 人脸识别服务（人脸库与识别）：与httpUrl同一主机，端口8000。
 * A face is sent as {"file": Base64}; the service answers with its own JSON (no {code, msg, data}
 * envelope), and a face image as its bytes.
 */
object FaceHttpClient {

    private val baseUrl: String
        get() = "${UrlConfig.withPort(AppConfig.httpBaseUrl, 8000)}/api/v1/recognition"

    /** 为subject（用户标识）注册一张人脸，返回 image_id、subject */
    @JvmStatic
    fun uploadFace(subject: String, params: Map<String, Any?>, callback: ResultCallback<*>) {
        OkHttpClientManager.postJson("$baseUrl/faces?subject=${encode(subject)}", params, callback)
    }

    /** 识别一张人脸，返回 result[].subjects[]{subject, similarity} */
    @JvmStatic
    fun uploadFace(params: Map<String, Any?>, callback: ResultCallback<*>) {
        OkHttpClientManager.postJson("$baseUrl/recognize", params, callback)
    }

    /** subject已注册的人脸列表：faces[]{image_id, subject} */
    @JvmStatic
    fun listFaces(subject: String, callback: ResultCallback<*>) {
        OkHttpClientManager.getWithHeaders("$baseUrl/faces?subject=${encode(subject)}", null, callback)
    }

    /** 人脸图片的字节 */
    @JvmStatic
    fun downloadImage(imageId: String, callback: ResultCallback<*>) {
        OkHttpClientManager.getBytes("$baseUrl/faces/${encode(imageId)}/img", null, callback)
    }

    /** 删除一张人脸，返回被删除的 image_id、subject */
    @JvmStatic
    fun deleteFace(imageId: String, callback: ResultCallback<*>) {
        OkHttpClientManager.deleteWithHeaders("$baseUrl/faces/${encode(imageId)}", null, callback)
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
