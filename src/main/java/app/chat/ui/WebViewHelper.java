package app.chat.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.filetransfer.FilePaths;
import app.image.ImageFiles;
import app.image.PickerIntents;
import app.image.WebJsBridge2;
import com.blankj.utilcode.util.StringUtils;
import com.lanbevex.compose.network.OkHttpClientManager;
import com.renvovan.rbchat.logic.common.pages.WebViewFragment;

import java.util.Arrays;
import java.util.Objects;

import common.AppLogger;
import toast.ToastUtils;

public class WebViewHelper {

    /**
     * Static so the nested static DefaultWebClient can log under the same tag "h".
     */
    private static final String TAG = "h";

    /**
     * Stays null when the constructor receives a null WebView.
     */
    public WebJsBridge2 jsBridge;


    private final WebView webView;
    private final Context context;
    protected LinearLayout fullscreenContainer;  // 全屏播放视频时的容器
    protected ProgressBar progressBar;              // 页面加载时进度条
    private final Fragment fragment;
    /**
     * Non-null only while a chooser request is pending, so it doubles as the flag that
     * onActivityResult checks.
     */
    private ValueCallback filePathCallback;
    /**
     * Reset on each chooser request; handleFileResult reads it only to choose the toast text and
     * length.
     */
    private boolean acceptsVideo = false;
    private boolean acceptsImage = false;
    /**
     * Written before the camera intent starts, and read back when the result arrives with no
     * Intent data.
     */
    private Uri captureUri;


    /**
     * Without a fullscreen container, onShowCustomView still tracks the video view and its
     * callback but attaches the view nowhere.
     */
    public WebViewHelper(Context context, WebView webView, String modName, Fragment fragment, ProgressBar progressBar) {
        this(context, webView, modName, fragment, progressBar, null);
    }

    /**
     * Runs once from the constructor after all fields are set, because the anonymous clients below
     * read them; a null WebView makes it a no-op.
     */
    private void initWebView() {
        if (webView == null) {
            return;
        }
        WebSettings webSettings = webView.getSettings();
        /* 设置布局，会引起WEB界面的重新布局 */
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        /* 网页与Java交互 */
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSupportZoom(false);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        // Text zoom is fixed at 100 percent, so the system font size setting does not scale page
        // text.
        webSettings.setTextZoom(100);

        /* 开启本地DOM存储 */
        webSettings.setDomStorageEnabled(true);
        /* 启用或禁止WebView访问文件数据 */
        webSettings.setAllowFileAccess(true);

        /* WebViewClient 主要帮助WebView处理各种通知、请求事件 */
        webView.setWebViewClient(new DefaultWebClient(context));
        /* WebChromeClient 辅助WebView处理Javascript的对话框、网站图标、网站title、加载进度等 */
        webView.setWebChromeClient(new WebChromeClient() {
            // Non-null while a fullscreen view is shown; this guards against a second one.
            private View customView;
            private CustomViewCallback customViewCallback;

            /**
             * 全屏播放退出
             */
            @Override
            public void onHideCustomView() {
                if (fullscreenContainer != null) {
                    fullscreenContainer.setVisibility(View.GONE);
                }
                // Cleared before the callback runs, so the next onShowCustomView is accepted.
                customView = null;
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
            }

            /**
             * 显示网页加载进度
             */
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar != null) {
                    // Exactly 100 hides the bar; any other value shows it with that value, e.g. 40
                    // shows it at 40.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);//加载完网页进度条消失
                    } else {
                        progressBar.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
                        progressBar.setProgress(newProgress);//设置进度值
                    }
                }
                super.onProgressChanged(view, newProgress);
            }

            /**
             * 全屏播放配置
             */
            @Override
            public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
                // A request that arrives while a view is already shown is refused at once through
                // its own callback, leaving the current view in place.
                if (customView != null) {
                    customViewCallback.onCustomViewHidden();
                    return;
                }
                customView = view;
                this.customViewCallback = customViewCallback;
                if (fullscreenContainer != null) {
                    fullscreenContainer.setVisibility(View.VISIBLE);
                    // Clears the container so it holds only the current video view.
                    fullscreenContainer.removeAllViews();
                    fullscreenContainer.addView(view);
                }
            }

            // For Android >= 5.0
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback callback, FileChooserParams params) {
                // Stored first so every later exit either keeps it for onActivityResult or clears
                // it.
                filePathCallback = callback;
                String[] acceptTypes = params.getAcceptTypes();
                boolean isCaptureEnabled = params.isCaptureEnabled();  //在capture属性开启的情况下，才允许调用系统摄像头
                AppLogger.log(TAG, "onShowFileChooser: " + Arrays.toString(acceptTypes) + ", isCaptureEnabled: " + isCaptureEnabled);
                acceptsVideo = false;
                acceptsImage = false;
                if (acceptTypes.length > 0) {
                    if ("video/*".equals(acceptTypes[0])) {
                        acceptsVideo = true;
                    } else if ("image/*".equals(acceptTypes[0])) {
                        acceptsImage = true;
                    }
                }
                // With capture enabled the camera writes to a fresh timestamped URI, which
                // handleFileResult returns when no data Intent comes back.
                if (isCaptureEnabled) {
                    captureUri = ImageFiles.getTimestampedImageUri(context, "tmp_capture_img");
                    PickerIntents.captureImage(fragment, captureUri, 100);
                } else {
                    if (fragment != null) {
                        PickerIntents.pickContent(fragment, acceptTypes[0], 100);
                    } else {
                        // With no fragment to start a picker, the callback is dropped and false
                        // tells the WebView that no chooser was shown.
                        filePathCallback = null;
                        return false;
                    }
                }
                // True promises that the callback will be answered later through onActivityResult.
                return true;
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // 文件下载url、下载保存地址、文件名
                String fileFullName = URLUtil.guessFileName(url, contentDisposition, null);
                // The store path is the directory string, which already ends in a separator,
                // followed by the name guessed from the URL and Content-Disposition, e.g. a header
                // naming report.pdf yields that directory plus report.pdf.
                String storePath = FilePaths.getFileStoreDirWithSeparator() + fileFullName;
                // 文件下载
                OkHttpClientManager.INSTANCE.downloadFileAsync(url, storePath, context, true);
            }
        });

        // 长按图片
        webView.setOnLongClickListener(v -> handleLongClick(v));
    }


    /**
     * 长按图片时，将图片地址交给 WebViewFragment 处理
     */
    private boolean handleLongClick(View view) {
        // Hit-tests the last touch point to learn what was long-pressed.
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
            if (fragment instanceof WebViewFragment) {
                ((WebViewFragment) fragment).runScript(result.getExtra());
            }
            // An image hit consumes the long press even when the fragment is not a
            // WebViewFragment, so nothing else handles it.
            return true;
        }
        return false;
    }

    private void handleFileResult(int resultCode, Intent data) {
        // Stays null on a non-OK result, so the page receives a null array, meaning nothing was
        // chosen.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (acceptsVideo) {
                ToastUtils.showLong("正在上传视频，请稍候……");
            } else {
                ToastUtils.showShort("正在上传，请稍候……");
            }
            // A camera result usually has no data Intent, so the URI prepared in onShowFileChooser
            // is returned.
            if (data == null) {
                // If there is not data, then we may have taken a photo
                results = new Uri[]{captureUri};
            } else {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                // A multi-select result lists every chosen item in ClipData, one URI per entry.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // When the Intent also has a data URI, it replaces the ClipData array with a
                // single-element array.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        } else {
            ToastUtils.showShort("未选择图片或视频！");
        }
        // The pending callback is answered once and then cleared, which marks no request as
        // pending.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    /**
     * Must be called by the host with the picker or camera result. The request code is not
     * checked, and the call is ignored when no chooser request is pending.
     */
    public void onActivityResult(int resultCode, Intent data) {
        if (filePathCallback != null) {
            handleFileResult(resultCode, data);
        }
    }

    /**
     * Fields are assigned before initWebView because the clients it installs read them. The bridge
     * is added only after setup and only for a non-null WebView.
     */
    public WebViewHelper(Context context, WebView webView, String modName, Fragment fragment,
                         ProgressBar progressBar, LinearLayout fullscreenContainer) {
        this.context = context;
        this.webView = webView;
        this.fragment = fragment;
        this.progressBar = progressBar;
        this.fullscreenContainer = fullscreenContainer;
        initWebView();
        // 添加js注入
        if (this.webView != null) {
            this.jsBridge = new WebJsBridge2(this.webView, context, modName, fragment);
            // Page scripts reach the bridge as the global object named android.
            this.webView.addJavascriptInterface(jsBridge, "android");
        }
    }

    /**
     * Holds only a Context, used to launch external intents.
     */
    private static class DefaultWebClient extends WebViewClient {

        private final Context context;

        public DefaultWebClient(Context context) {
            this.context = context;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Forces the body zoom back to 100% after every finished page.
            view.evaluateJavascript("javascript:document.body.style.zoom = '100%';", null);
            Log.e(TAG, "WEB【onPageFinished】" + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.e(TAG, "WEB【onPageStarted】" + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Logs only when the failing URL is the one currently shown, the code is not
            // ERROR_UNKNOWN, and the error is not a bad-URL error for an empty URL.
            if (Objects.equals(failingUrl, view.getUrl()) && errorCode != ERROR_UNKNOWN
                    && (!StringUtils.isEmpty(failingUrl) || errorCode != ERROR_BAD_URL)) {
                Log.e(TAG, "WEB【onReceivedError1】errorCode=" + errorCode + "， description=" + description);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Log.e(TAG, "WEB【onReceivedHttpError】getStatusCode=" + errorResponse.getStatusCode());
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The switch only chooses the log line; any other primary error logs nothing.
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    Log.w(TAG, "WEB【onReceivedSslError】The certificate is not yet valid.");
                    break;
                case SslError.SSL_EXPIRED:
                    Log.w(TAG, "WEB【onReceivedSslError】SslError : The certificate has expired.");
                    break;
                case SslError.SSL_IDMISMATCH:
                    Log.w(TAG, "WEB【onReceivedSslError】The certificate Hostname mismatch.");
                    break;
                case SslError.SSL_UNTRUSTED:
                    Log.w(TAG, "WEB【onReceivedSslError】SslError : The certificate authority is not trusted.");
                    break;
            }
            // Every SSL error, whatever its type, cancels the load instead of proceeding.
            handler.cancel();  // 证书校验失败时中断连接
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("wemeet://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Checking for a handler first avoids an ActivityNotFoundException; without one a
                // toast is shown.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    ToastUtils.showShort("未安装相关应用");
                }
                return true;
            }
            // All other URLs load in this same WebView, and true stops the default handling from
            // loading them a second time.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            String url = request.getUrl().toString();
            String webViewUrl = view.getUrl();
            int errorCode = error.getErrorCode();
            // Uses the same current-page filter as the older overload, applied to the request URL.
            if (Objects.equals(url, webViewUrl) && errorCode != ERROR_UNKNOWN
                    && (!StringUtils.isEmpty(url) || errorCode != ERROR_BAD_URL)) {
                Log.e(TAG, "WEB【onReceivedError2】getErrorCode=" + error.getErrorCode());
            }
        }
    }

}
