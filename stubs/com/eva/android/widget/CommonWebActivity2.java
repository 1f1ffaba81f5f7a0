// A stand-in for the chat framework's class com.eva.android.widget.CommonWebActivity2 (the
// framework cannot be had here): shows the web page given ("__url__") in a WebView under a title
// bar with the title given ("__title__"); "__for_safe__" lets the page run its scripts.
package com.eva.android.widget;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.renvovan.rbchat.R;

public class CommonWebActivity2 extends ActivityRoot {
    private WebView webView;
    private ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initViews(Bundle savedInstanceState) {
        titleBarResId = R.id.eva_web_title_bar;
        setContentView(R.layout.eva_common_web);
        String title = getIntent().getStringExtra("__title__");
        if (title != null)
            setTitle(title);
        getTitleBar();
        progressBar = findViewById(R.id.eva_web_progress);
        webView = findViewById(R.id.eva_web_view);
        webView.getSettings().setJavaScriptEnabled(getIntent().getBooleanExtra("__for_safe__", false));
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    protected void loadData() {
        String url = getIntent().getStringExtra("__url__");
        if (url != null)
            webView.loadUrl(url);
    }

    /** Back goes back in the page's history first. */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webView != null)
            webView.destroy();
        super.onDestroy();
    }
}
