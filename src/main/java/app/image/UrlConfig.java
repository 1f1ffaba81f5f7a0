package app.image;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.SPUtils;

/**
 * 服务器地址设置：httpUrl、imIp、imPort、webUrl.
 *
 * SetIPActivity stores all four as one JSON string under "key_url_json" in the default SPUtils
 * store. A key that was never stored (or stored empty) gets its default below.
 */
public abstract class UrlConfig {

    public static final String KEY_URL_JSON = "key_url_json";

    // ================= 默认ip（SetIPActivity的“默认”按钮填入的值） =================
    public static final String DEFAULT_HTTP_URL = "http://203.0.113.10:7302";
    public static final String DEFAULT_IM_IP = "203.0.113.10";
    public static final String DEFAULT_IM_PORT = "9903";
    public static final String DEFAULT_WEB_URL = "http://203.0.113.10:7301";

    public static String getUrl(String key) {
        String jsonString = SPUtils.getInstance().getString(KEY_URL_JSON, "");
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject json = JSON.parseObject(jsonString);
            String value = json.getString(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return getDefault(key);
    }

    public static String getDefault(String key) {
        switch (key) {
            case "httpUrl":
                return DEFAULT_HTTP_URL;
            case "imIp":
                return DEFAULT_IM_IP;
            case "imPort":
                return DEFAULT_IM_PORT;
            case "webUrl":
                return DEFAULT_WEB_URL;
            default:
                return null;
        }
    }

    /**
     * The scheme and host of the given address with another port, e.g. "http://h:7302/x" and 7300
     * give "http://h:7300". The other servers of the deployment run on the same hosts.
     */
    public static String withPort(String url, int port) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getHost() + ":" + port;
    }

    /**
     * Whether the address is on the host of the app's own servers ("httpUrl" or "webUrl"), the
     * only pages that may use the native bridge or receive the user's token.
     */
    public static boolean isOwnServer(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && (host.equals(Uri.parse(getUrl("httpUrl")).getHost())
                || host.equals(Uri.parse(getUrl("webUrl")).getHost()));
    }
}
