/*
 * Hosts MyFragment as its only content. It sets the title bar id, layout and title, then places a
 * new MyFragment into contentLayout.
 */
package com.renvovan.rbchat.logic.more;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rbchat.R;

/**
 * 承载{@link MyFragment}的“我的”界面。
 */
public class MyActivity extends ActivityRoot {

	private MyFragment fragment = null;

	@Override
	protected void initViews(Bundle savedInstanceState) {
		titleBarResId = R.id.main_my_titleBar;
		setContentView(R.layout.main_my_activity);
		setTitle("我的");

		// 显示当前主界面Fragment
		fragment = new MyFragment();
		FragmentManager supportFragmentManager = getSupportFragmentManager();
		// replace swaps out whatever fragment contentLayout already holds.
		supportFragmentManager.beginTransaction().replace(R.id.contentLayout, fragment).commit();
	}
}
