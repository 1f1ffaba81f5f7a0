/*
 * Uploads one local file as the raw body of a POST request, with every parameter carried in the
 * URL's query string. It returns true only when the HTTP status is 2xx and the JSON reply has
 * success set to true. uploadFile only forwards to upload.
 */
package com.renvovan.rbchat.network.http;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 把一个文件整体上传到聊天服务端的上传地址（头像、图片、语音、位置预览图、短视频首帧等）：参数在地址中，
 * 文件内容为POST请求体，服务端应答 {"success":true} 表示已保存.
 */
public class HttpUploader
{
	private final static String TAG = HttpUploader.class.getSimpleName();
	private static final MediaType OCTET = MediaType.get("application/octet-stream");
	private static final OkHttpClient CLIENT = new OkHttpClient();

	/**
	 * @param filePath 本地文件
	 * @param fileName 文件在服务端的名称（参数中没有file_name时以此为名）
	 * @return 上传成功返回true
	 */
	public static Boolean upload(String filePath, String fileName, String url, Map<String, String> params)
	{
		Uri.Builder b = Uri.parse(url).buildUpon();
		// A file_name supplied in params wins over the fileName argument, so the query string
		// carries file_name only once.
		if (params == null || !params.containsKey("file_name"))
			b.appendQueryParameter("file_name", fileName);
		if (params != null)
			for (Map.Entry<String, String> e : params.entrySet())
				b.appendQueryParameter(e.getKey(), e.getValue());
		Request request = new Request.Builder().url(b.build().toString())
				.post(RequestBody.create(new File(filePath), OCTET)).build();
		try (Response response = CLIENT.newCall(request).execute())
		{
			// A non-2xx status returns false before the body is read; a reply without a success
			// field gives false from getBooleanValue.
			return response.isSuccessful() && JSON.parseObject(response.body().string()).getBooleanValue("success");
		}
		catch (Exception e)
		{
			// Any exception is logged and turned into false rather than passed to the caller,
			// including a missing local file, a network failure or a body that is not JSON.
			Log.w(TAG, "【上传】" + filePath + "上传到" + url + "失败：" + e.getMessage());
			return false;
		}
	}

	public static Boolean uploadFile(String filePath, String fileName, String url, Map<String, String> params)
	{
		return upload(filePath, fileName, url, params);
	}
}
