/*
 * Supplies WebViewFragment with the circle page address, AppConfig.friendsPageUrl followed by what
 * UiHelper.cacheBustParam() returns on each call, and with this class's log tag.
 */
package com.renvovan.rbchat.logic.circle;

import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.logic.common.pages.WebViewFragment;

import app.image.UiHelper;

/**
 * 圈子页面的Fragment，底层用系统的WebView。
 * 
 */
public class CircleFragment extends WebViewFragment
{
	private static final String TAG = CircleFragment.class.getSimpleName();

	@Override
	protected String provideUrl()
	{
		return AppConfig.friendsPageUrl + UiHelper.cacheBustParam();
	}
	@Override
	protected String provideTag()
	{
		return TAG;
	}
}
