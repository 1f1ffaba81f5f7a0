/*
 * Shows one remote page in the platform WebView and hands page support to WebViewHelper. The url
 * and title come from the intent's extras. initViews binds the views and builds the helper, and
 * initData then loads the url. A tap on the error view reloads, and back steps through page
 * history before closing. Results for request code 100 go to the helper, and finishWithResult
 * returns JSON to the caller before the activity closes.
 */
package com.renvovan.rbchat.logic.common.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.blankj.utilcode.util.StringUtils;
import com.eva.android.widget.ActivityRoot;
import com.renvovan.rbchat.R;

import java.util.ArrayList;

import app.image.IntentFactory;

import app.chat.ui.WebViewHelper;

/**
 * 远程web页面浏览的通用Activity，底层用系统的WebView。
 * 
 */
public class WebViewActivity extends ActivityRoot
{
	private static final String TAG = WebViewActivity.class.getSimpleName();
	protected String url;
	private String title;
	protected LinearLayout fullScreenLayout;
	protected ProgressBar progressBar;
	protected WebView webView;
	private WebViewHelper webViewHelper;
	private View errorLayout;

	public static Intent createIntent(Context context, String url, String title, boolean flagSecure)
	{
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("__url__", url);
		intent.putExtra("__title__", title);
		intent.putExtra("__for_safe__", flagSecure);
		return intent;
	}
	
	@Override
	protected void initDataFromIntent()
	{
		ArrayList<String> extraValues = IntentFactory.readWebExtras(getIntent());
		// Positional read: index 0 is the url and index 1 the title.
		url = extraValues.get(0);
		title = extraValues.get(1);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// 须在setContentView()之前设置
		titleBarResId = R.id.common_web_view_activity_titleBar;

		setContentView(R.layout.common_web_view_activity);

		setTitle(title);
		// 此页面片本身不需要title bar UI
		getTitleBar().setVisibility(View.GONE);

		webView = (WebView) findViewById(R.id.common_web_view2_webview);
		progressBar = (ProgressBar) findViewById(R.id.common_web_view_activity_progressbar);
		fullScreenLayout = (LinearLayout) findViewById(R.id.web_view_full_screen_ll);
		errorLayout = findViewById(R.id.common_web_view_activity_errorLL);

		// No fragment hosts this WebView, so the helper gets null where WebViewFragment passes
		// itself.
		webViewHelper = new WebViewHelper(this, webView, TAG, null, progressBar, fullScreenLayout);
	}

	@Override
	protected void initListeners()
	{
		errorLayout.setOnClickListener(this::onRetryClick);
	}

	@Override
	protected void initData(Bundle savedInstanceState)
	{
		super.initData(savedInstanceState);
		// loadUrl needs webView, which initViews assigns.
		loadUrl();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// webViewHelper is set in initViews, so this assumes initViews ran before the activity is
		// destroyed.
		webViewHelper.jsBridge.destroy();
	}

	@Override
	public void onBackPressed()
	{
		// Back first walks the WebView's history; only when none is left does the activity close.
		if(webView.canGoBack()){
			webView.goBack();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 100 is forwarded; the helper then gets the result code and data.
		if(requestCode == 100)
			webViewHelper.onActivityResult(resultCode, data);
	}

	private void onRetryClick(View view){
		reloadPage();
	}

	private void loadUrl(){
		webView.loadUrl(url);
	}

	private void reloadPage(){
		webView.reload();
	}

	/**
	 * When StringUtils.isEmpty(resultJson) fails, the JSON goes back under groupMemberJson with RESULT_OK.
	 * Otherwise RESULT_CANCELED is set with no data. The activity always finishes.
	 */
	public void finishWithResult(String resultJson) {
		if (!StringUtils.isEmpty(resultJson)) {
			Intent intent = new Intent();
			intent.putExtra("groupMemberJson", resultJson);
			//设置返回数据
			this.setResult(Activity.RESULT_OK, intent);
		} else {
			this.setResult(Activity.RESULT_CANCELED);
		}
		//关闭Activity
		finish();
	}
}
