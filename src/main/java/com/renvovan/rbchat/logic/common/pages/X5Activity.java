/*
 * Shows one remote page in the X5 WebView, set up the same way as the platform-WebView activity.
 * The url and title come from the intent. initViews binds the views and an X5WebViewHelper, and
 * initData loads the url. A tap on the error view reloads, and back walks page history first.
 * Results for request code 100 are handed to the helper.
 */
package com.renvovan.rbchat.logic.common.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.eva.android.widget.ActivityRoot;
import com.tencent.smtt.sdk.WebView;
import com.renvovan.rbchat.R;

import java.util.ArrayList;

import app.image.IntentFactory;

import app.chat.ui.X5WebViewHelper;

/**
 * 远程web页面浏览的通用Activity，底层用X5的WebView.
 * 
 */
public class X5Activity extends ActivityRoot
{
	private static final String TAG = X5Activity.class.getSimpleName();
	protected String url;
	private String title;
	private X5WebViewHelper x5Helper;
	protected LinearLayout fullScreenLayout;
	protected ProgressBar progressBar;
	protected WebView webView;
	private View errorLayout;
	
	public static Intent createIntent(Context context, String url, String title){
		Intent intent = new Intent(context, X5Activity.class);
		intent.putExtra("__url__", url);
		intent.putExtra("__title__", title);
		return intent;
	}
	
	@Override
	protected void initDataFromIntent(){
		ArrayList<String> extraValues = IntentFactory.readWebExtras(getIntent());
		// Positional read: index 0 is the url and index 1 the title.
		url = extraValues.get(0);
		title = extraValues.get(1);
	}

	@Override
	protected void initViews(Bundle savedInstanceState){
		// 须在setContentView()之前设置
		titleBarResId = R.id.x5_web_view_activity_titleBar;

		setContentView(R.layout.x5_web_view_activity);

		setTitle(title);
		// 此页面片本身不需要title bar UI
		getTitleBar().setVisibility(View.GONE);
		
		webView = (WebView) findViewById(R.id.common_web_view2_webview);
		progressBar = (ProgressBar) findViewById(R.id.common_web_view_activity_progressbar);
		fullScreenLayout = (LinearLayout) findViewById(R.id.web_view_full_screen_ll);
		errorLayout = findViewById(R.id.common_web_view_activity_errorLL);
		// No fragment hosts this page, so the helper's fourth argument is null.
		x5Helper = new X5WebViewHelper(this, webView, TAG,null,progressBar,fullScreenLayout);
	}

	@Override
	protected void initListeners(){
		errorLayout.setOnClickListener(this::onRetryClick);
	}
	
	@Override
	protected void initData(Bundle savedInstanceState){
		super.initData(savedInstanceState);
		// Runs after initViews has assigned webView; loading earlier would hit a null field.
		loadUrl();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onBackPressed(){
		// Only when the page has no history left does back close the activity.
		if(webView.canGoBack()){
			webView.goBack();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes go only to the superclass.
		if(requestCode == 100)
			x5Helper.onActivityResult(resultCode, data);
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
}
