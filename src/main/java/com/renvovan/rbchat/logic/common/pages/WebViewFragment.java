/*
 * Base fragment that hosts one remote page in the platform WebView, with the page address and log
 * tag supplied by subclasses. beforeInitViews pulls both from provideUrl and provideTag. initViews
 * builds the views and a WebViewHelper that receives this fragment, and initData loads the url.
 * Every touch-down is recorded, so runScript can open an image menu at that screen point.
 */
package com.renvovan.rbchat.logic.common.pages;

import android.content.Intent;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.eva.android.widget.BaseFragment;
import com.renvovan.rbchat.R;

import app.chat.ui.ImageMenu;
import app.chat.ui.WebViewHelper;

/**
 * 远程web页面浏览的通用Fragment，底层用系统的WebView.
 * 
 */
public abstract class WebViewFragment extends BaseFragment
{
	/**
	 * Not final: provideTag replaces it in beforeInitViews, and the helper keeps whatever value it
	 * holds when initViews runs.
	 */
	private String TAG = WebViewFragment.class.getSimpleName();

	protected String url = "";

	protected LinearLayout fullScreenLayout;
	protected ProgressBar progressBar;
	protected WebView webView;
	protected WebViewHelper webViewHelper;
	private View errorLayout;

	private boolean loadOnStart = true;
	private boolean loadFailed = false;

	/** 最近一次按下时的屏幕坐标 */
	protected Point touchPoint = new Point();

	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container){
		View view = inflater.inflate(R.layout.common_web_view_fragment, container, false);

		webView = (WebView) view.findViewById(R.id.common_fragment_webview10);
		progressBar = (ProgressBar) view.findViewById(R.id.common_web_view_activity_progressbar);
		fullScreenLayout = (LinearLayout) view.findViewById(R.id.web_view_full_screen_ll);
		errorLayout = view.findViewById(R.id.common_web_view_activity_errorLL);

		// Unlike the activities, this passes the fragment itself as the helper's fourth argument.
		webViewHelper = new WebViewHelper(getHostActivity(), webView, TAG, this, progressBar, fullScreenLayout);
		return view;
	}
	
	@Override
	protected void initListeners()
	{
		errorLayout.setOnClickListener(this::onRetryClick);
	}

	@Override
	protected void beforeInitViews() {
		super.beforeInitViews();
		url = provideUrl();
		TAG = provideTag();
	}

	@Override
	protected void initData()
	{
		super.initData();
		loadUrl();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		webViewHelper.jsBridge.destroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 100)
			webViewHelper.onActivityResult(resultCode, data);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Only ACTION_DOWN updates the point, so moves and lifts keep the press location, in
			// raw screen coordinates.
			touchPoint.x = (int) ev.getRawX();
			touchPoint.y = (int) ev.getRawY();
		}
		// Any exception from dispatch is logged, and the event is reported as not handled by
		// returning false.
		try {
			return super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		return false;
	}

	protected abstract String provideUrl();

	protected abstract String provideTag();

	private void onRetryClick(View view){
		reloadPage();
	}

	private void loadUrl(){
		webView.loadUrl(url);
	}

	public void reloadPage(){
		webView.reload();
	}

	/**
	 * Returns true when a history step was taken, so a host can close only when this returns
	 * false.
	 */
	public boolean goBack() {
		if(webView.canGoBack()){
			webView.goBack();
			return true;
		}
		return false;
	}

	public void runScript(final String script) {
		ImageMenu.showImageMenu(getHostActivity(), touchPoint, script);
	}
}
