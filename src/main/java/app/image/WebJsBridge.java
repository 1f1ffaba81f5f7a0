package app.image;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.Fragment;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.common.pages.X5CnbiFragment;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

/**
 * The "android" object of the H5 pages in the Tencent X5 WebView (X5WebViewHelper); the system
 * WebView has WebJsBridge2. Page calls run on the main thread; answers go back through
 * callHandler.
 */
public class WebJsBridge {

    private static final String TAG = WebJsBridge.class.getSimpleName();

    private final WebView webView;
    private final Context context;
    private final String pageName;
    private final Fragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public WebJsBridge(WebView webView, Context context, String pageName, Fragment fragment) {
        this.webView = webView;
        this.context = context;
        this.pageName = pageName;
        this.fragment = fragment;
    }

    /** Calls the page's JS function with one string argument. */
    public void callHandler(String function, String jsParam, ValueCallback<String> callback) {
        // Escape the parameter so it stays inside the single-quoted JS string literal
        String safeParam = String.valueOf(jsParam)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
        webView.evaluateJavascript("javascript:" + function + "('" + safeParam + "')", callback);
    }

    /** Detaches from the page; calls still queued are dropped. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        webView.removeJavascriptInterface("android");
    }

    @JavascriptInterface
    public void getAccessToken(String jsParam) {
        // Only the app's own pages get the token.
        handler.post(() -> {
            if (UrlConfig.isOwnServer(webView.getUrl()))
                callHandler("seedAccessToken", "{\"accessToken\": \"" + MyApplication.getInstance().getImManager().accessToken + "\"}", null);
        });
    }

    @JavascriptInterface
    public void goBackPage(String jsParam) {
        handler.post(() -> ((Activity) context).onBackPressed());
    }

    /** 人脸识别（考勤设置页） */
    @JavascriptInterface
    public void getfaceView(String jsParam) {
        handler.post(() -> {
            if (fragment instanceof X5CnbiFragment) {
                ((X5CnbiFragment) fragment).startFaceDetect();
            }
        });
    }

    /** 选择考勤地点 */
    @JavascriptInterface
    public void openMap(String jsParam) {
        handler.post(() -> {
            if (fragment instanceof X5CnbiFragment) {
                ((X5CnbiFragment) fragment).openLocationPicker();
            }
        });
    }

    /** 选择组织或人员的结果 */
    @JavascriptInterface
    public void sendGroupMembers(String jsParam) {
        Log.d(TAG, pageName + " sendGroupMembers：" + jsParam);
        handler.post(() -> {
            if (fragment instanceof X5CnbiFragment) {
                ((X5CnbiFragment) fragment).finishWithResult(jsParam);
            }
        });
    }
}
