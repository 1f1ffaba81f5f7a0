/*
 * Wraps an X5 WebView from the com.tencent.smtt SDK with the same setup as the platform-WebView
 * variant: settings, progress and fullscreen handling, file choosing, downloads, image long-press
 * and a WebJsBridge exposed as android. It also shows the X5 core version in a toast each time it
 * initialises. A chooser request stores the page callback, the accept flags and any capture URI,
 * then launches an intent with request code 100 through the fragment. The host must feed the
 * outcome back through onActivityResult, which delivers URIs or null and clears the pending
 * callback.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.filetransfer.FilePaths;
import app.image.ImageFiles;
import app.image.PickerIntents;
import app.image.WebJsBridge;
import com.blankj.utilcode.util.StringUtils;
import com.lanbevex.compose.network.OkHttpClientManager;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.URLUtil;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.renvovan.rbchat.logic.common.pages.WebViewFragment;

import java.util.Arrays;
import java.util.Objects;

import common.AppLogger;
import toast.ToastUtils;

public class X5WebViewHelper {


    /**
     * Shared by this class and the static X5WebClient; the value is "j".
     */
    private static final String TAG = "j";

    /**
     * Null when the supplied WebView is null.
     */
    public WebJsBridge bridge;


    private final WebView webView;
    private final Context context;
    protected LinearLayout fullscreenContainer;  // 全屏播放视频时的容器
    protected ProgressBar progressBar;              // 页面加载时进度条
    private final Fragment fragment;
    /**
     * Set only between a chooser request and its result; onActivityResult uses its null check to
     * decide whether to act.
     */
    private ValueCallback filePathCallback;
    /**
     * Only the toast shown on a successful result depends on this flag.
     */
    private boolean acceptsVideo = false;
    private boolean acceptsImage = false;
    /**
     * Target file for a camera capture, returned when the result carries no Intent.
     */
    private Uri captureUri;


    /**
     * Assigns every field before initWebView, whose clients read progressBar, fullscreenContainer,
     * fragment and context. It then registers the bridge only when a WebView exists.
     */
    public X5WebViewHelper(Context context, WebView webView, String modName, Fragment fragment,
                           ProgressBar progressBar, LinearLayout fullscreenContainer) {
        this.context = context;
        this.webView = webView;
        this.fragment = fragment;
        this.progressBar = progressBar;
        this.fullscreenContainer = fullscreenContainer;
        initWebView();
        // 添加js注入
        if (this.webView != null) {
            this.bridge = new WebJsBridge(this.webView, context, modName, fragment);
            this.webView.addJavascriptInterface(bridge, "android");
        }
    }

    /**
     * Returns early on a null WebView, leaving it unconfigured.
     */
    private void initWebView() {
        if (webView == null) {
            return;
        }
        // Reports the loaded X5 core version on every setup.
        ToastUtils.showInfo("X5内核: " + QbSdk.getTbsVersion(context));
        WebSettings webSettings = webView.getSettings();
        /* 设置布局，会引起WEB界面的重新布局 */
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        /* 网页与Java交互 */
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSupportZoom(false);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        // Keeps page text at 100 percent regardless of the system font scale.
        webSettings.setTextZoom(100);

        /* 开启本地DOM存储 */
        webSettings.setDomStorageEnabled(true);
        /* 启用或禁止WebView访问文件数据 */
        webSettings.setAllowFileAccess(true);

        /* WebViewClient 主要帮助WebView处理各种通知、请求事件 */
        webView.setWebViewClient(new X5WebClient(context));
        /* WebChromeClient 辅助WebView处理Javascript的对话框、网站图标、网站title、加载进度等 */
        webView.setWebChromeClient(new WebChromeClient() {
            // Tracks the fullscreen view so that a second show request can be refused.
            private View customView;
            private IX5WebChromeClient.CustomViewCallback customViewCallback;

            /**
             * 结束播放视频，隐藏视频播放的容器
             */
            @Override
            public void onHideCustomView() {
                if (fullscreenContainer != null) {
                    fullscreenContainer.setVisibility(View.GONE);
                }
                // Resetting this lets a later fullscreen request through.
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
                    // Any value other than 100, such as 75, keeps the bar visible at that value.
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
             * 播放网络视频时，全屏类的方法，要求 设置WebChromeClient类
             */
            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
                // While one fullscreen view is active, a new request is dismissed through the
                // callback passed with it.
                if (customView != null) {
                    customViewCallback.onCustomViewHidden();
                    return;
                }
                customView = view;
                this.customViewCallback = customViewCallback;
                if (fullscreenContainer != null) {
                    fullscreenContainer.setVisibility(View.VISIBLE);
                    // Ensures the container holds only the newest video view.
                    fullscreenContainer.removeAllViews();
                    fullscreenContainer.addView(view);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback callback, FileChooserParams params) {
                // Kept so handleFileResult can answer it, unless the no-fragment branch below
                // clears it.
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
                // The capture path creates a timestamped image URI and hands it to the camera
                // intent.
                if (isCaptureEnabled) {
                    captureUri = ImageFiles.getTimestampedImageUri(context, "tmp_capture_img");
                    PickerIntents.captureImage(fragment, captureUri, 100);
                } else {
                    if (fragment != null) {
                        PickerIntents.pickContent(fragment, acceptTypes[0], 100);
                    } else {
                        // With no fragment, nothing is launched; the callback is cleared and false
                        // reports that no chooser is showing.
                        filePathCallback = null;
                        return false;
                    }
                }
                // True means the callback will be answered once the result is forwarded.
                return true;
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // 文件下载url、下载保存地址、文件名
                String fileFullName = URLUtil.guessFileName(url, contentDisposition, null);
                // Logs the download URL together with the file name guessed from
                // Content-Disposition.
                AppLogger.log(TAG, "文件下载url：" + url + " 文件名：" + fileFullName);
                // Appends the guessed name to a directory string that already ends in a separator.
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
        // Hit-tests the last touch point on this helper's WebView.
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
            if (fragment instanceof WebViewFragment) {
                ((WebViewFragment) fragment).runScript(result.getExtra());
            }
            // The long press on an image is consumed even if no WebViewFragment received it.
            return true;
        }
        return false;
    }

    private void handleFileResult(int resultCode, Intent data) {
        // Null is sent to the page when the result is not OK.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (acceptsVideo) {
                ToastUtils.showLong("正在上传视频，请稍候……");
            } else {
                ToastUtils.showShort("正在上传，请稍候……");
            }
            // A missing data Intent is treated as a camera result and answered with captureUri.
            if (data == null) {
                // If there is not data, then we may have taken a photo
                results = new Uri[]{captureUri};
            } else {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                // Each ClipData entry from a multi-select result fills one slot of the array.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A non-null data string wins over ClipData and yields a single-element array.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        } else {
            ToastUtils.showShort("未选择图片或视频！");
        }
        // Answers the pending request, then clears it so that a repeated result is ignored.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    /**
     * The host calls this with the activity result; without a pending callback it does nothing,
     * and it does not check the request code.
     */
    public void onActivityResult(int resultCode, Intent data) {
        if (filePathCallback != null) {
            handleFileResult(resultCode, data);
        }
    }

    /**
     * Static page client that keeps just a Context for starting external intents.
     */
    private static class X5WebClient extends WebViewClient {

        private final Context context;

        public X5WebClient(Context context) {
            this.context = context;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Resets the body zoom to 100% once each page finishes.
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
            // Logs only errors for the URL currently shown. It skips code -1, and code -12 when
            // the failing URL is empty.
            if (Objects.equals(failingUrl, view.getUrl()) && errorCode != -1
                    && (!StringUtils.isEmpty(failingUrl) || errorCode != -12)) {
                Log.e(TAG, "WEB【onReceivedError1】errorCode=" + errorCode + "， description=" + description);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Logs the HTTP status before the default handling runs.
            Log.e(TAG, "WEB【onReceivedHttpError】getStatusCode=" + errorResponse.getStatusCode());
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("wemeet://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Starts the intent only when some activity can handle it; otherwise a toast is
                // shown.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    ToastUtils.showShort("未安装相关应用");
                }
                return true;
            }
            // Every other URL is reloaded in this WebView, and true suppresses the default load.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            String url = request.getUrl().toString();
            String webViewUrl = view.getUrl();
            int errorCode = error.getErrorCode();
            // Same filter as the other overload, with the request URL compared against the current
            // URL.
            if (Objects.equals(url, webViewUrl) && errorCode != -1
                    && (!StringUtils.isEmpty(url) || errorCode != -12)) {
                Log.e(TAG, "WEB【onReceivedError2】getErrorCode=" + error.getErrorCode());
            }
        }
    }
}
