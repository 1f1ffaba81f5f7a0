/*
 * Supplies X5Fragment with the circle page address, AppConfig.friendsPageUrl followed by what
 * UiHelper.cacheBustParam() returns on each call, and with this class's log tag.
 */
package com.renvovan.rbchat.logic.circle;

import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.logic.common.pages.X5Fragment;

import app.image.UiHelper;

/**
 * 圈子页面的Fragment，底层用X5的WebView。
 * 
 */
public class CircleFragmentX5 extends X5Fragment
{
	private static final String TAG = CircleFragmentX5.class.getSimpleName();

	@Override
	protected String getUrl()
	{
		return AppConfig.friendsPageUrl + UiHelper.cacheBustParam();
	}

	@Override
	protected String getTagName()
	{
		return TAG;
	}
}
