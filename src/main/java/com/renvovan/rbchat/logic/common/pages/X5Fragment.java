/*
 * Base fragment for the app's web pages. createView inflates the layout and wraps the WebView,
 * progress bar and full-screen layout in an X5WebViewHelper kept as jsBridge. initData asks the
 * subclass for the address and log tag, and loadData loads that address. Tapping the error layout
 * reloads the page, results with request code 100 are forwarded to jsBridge, and the bridge is
 * destroyed in onDestroy.
 */
package com.renvovan.rbchat.logic.common.pages;

import android.content.Intent;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.eva.android.widget.BaseFragment;
import com.tencent.smtt.sdk.WebView;
import com.renvovan.rbchat.R;

import app.chat.ui.X5WebViewHelper;

/**
 * 基于腾讯X5内核的web浏览界面的Fragment.
 *
 */
public abstract class X5Fragment extends BaseFragment {
	private String tag = X5Fragment.class.getSimpleName();

	// 地址
	protected String url = "";

	protected X5WebViewHelper jsBridge;

	// 腾讯X5内核的web浏览控件
	protected WebView webView;
	protected ProgressBar progressBar;
	// 进入视频全屏的父布局
	protected LinearLayout fullScreenLayout;
	protected Point screenSize = new Point();

	private View errorLayout;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		View fragmentView = inflater.inflate(R.layout.x5_web_view_fragment, container, false);
		webView = (WebView) fragmentView.findViewById(R.id.common_web_view2_webview);
		progressBar = (ProgressBar) fragmentView.findViewById(R.id.common_web_view_activity_progressbar);
		fullScreenLayout = fragmentView.findViewById(R.id.web_view_full_screen_ll);

		// 错误界面的布局
		errorLayout = fragmentView.findViewById(R.id.common_web_view_activity_errorLL);

		// tag holds whatever the field contains when createView runs; only initData replaces it
		// with getTagName.
		jsBridge = new X5WebViewHelper(getHostContext(), webView, tag, this, progressBar, fullScreenLayout);
		return fragmentView;
	}

	@Override
	protected void initData() {
		super.initData();

		// loadUrl reads this cached field, so the address loaded is the value getUrl returned
		// here, not a later one.
		url = getUrl();
		tag = getTagName();
	}

	private void onErrorLayoutClick(View view) {
		reload();
	}

	@Override
	protected void initListeners() {
		// 设置事件监听
		errorLayout.setOnClickListener(this::onErrorLayoutClick);
	}

	@Override
	protected void loadData() {
		super.loadData();

		loadUrl();
	}

	/**
	 * 获取地址
	 */
	protected abstract String getUrl();

	protected abstract String getTagName();

	private void loadUrl() {
		webView.loadUrl(url);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 由web控件辅助类发起的请求
		if (requestCode == 100) {
			jsBridge.onActivityResult(resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		jsBridge.bridge.destroy();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

 	public void reload(){
		webView.reload();
	}
	/**
	 * True means the WebView had history and went back one page. False means there was nothing to
	 * go back to, so the caller handles the back press itself.
	 */
	public boolean goBack(){
		if(webView.canGoBack()){
			webView.goBack();
			return true;
		}else{
		    return false;
        }
	}
}
