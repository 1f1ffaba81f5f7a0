/*
 * Hosts AlarmsFragment on its own. initViews builds a bare container and puts a new fragment into
 * it.
 */
package com.renvovan.rbchat.logic.alarm;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.eva.android.widget.ActivityRoot;

/**
 * 单独显示首页会话列表的界面。
 */
public class AlarmsActivity extends ActivityRoot
{
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		FrameLayout content = new FrameLayout(this);
		// The fragment transaction needs an id to target this container, so one is generated at
		// runtime.
		content.setId(View.generateViewId());
		setContentView(content);
		setTitle("消息");
		getSupportFragmentManager().beginTransaction().replace(content.getId(), new AlarmsFragment()).commit();
	}
}
