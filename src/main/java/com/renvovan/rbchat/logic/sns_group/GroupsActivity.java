/*
 * Hosts the list of groups the user has joined, placing a GroupsFragment in the content area. An
 * optional intent flag decides whether the back button is hidden and whether pressing back goes
 * home.
 */
package com.renvovan.rbchat.logic.sns_group;

import android.os.Bundle;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rbchat.R;

import java.util.ArrayList;

import app.image.IntentFactory;

import loader.FragmentLoader;

/**
 * 此界面是用来显示自已已加入的所有群列表的界面。
 */
public class GroupsActivity extends ActivityRoot
{
	/**
	 * 是否隐藏标题栏的返回按钮，默认是true。
	 */
	private boolean hideBackButton = true;
	
	/** 本界面上的“群列表”Fragment。 */
	private GroupsFragment groupsFragment = null;
	/**
	 * Loads the fragment after it is attached; its onLoaded hook does nothing here.
	 */
	private FragmentLoader fragmentLoader = null;
	
	@Override
	protected void initDataFromIntent()
	{
		ArrayList data = IntentFactory.readGoHomeExtras(this.getIntent());
		if(data.size() > 0)
		{
			// With no extras the default of true stays, so the back button is hidden and back goes
			// home.
			this.hideBackButton = (Boolean)data.get(0);
		}
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.titleBarResId = R.id.groupchat_groups_list_view_titleBar;

		setContentView(R.layout.groupchat_groups_activity);
		
		setTitle("群聊");
		// The same flag drives both settings: a hidden back button means back goes home.
		goHomeOnBack = this.hideBackButton;
		getTitleBar().setLeftBackButtonVisible(!this.hideBackButton);

		groupsFragment = new GroupsFragment();
		// replace clears whatever is already in contentLayout before the fragment is added.
		getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, groupsFragment).commit();
		this.fragmentLoader = new FragmentLoader(this, groupsFragment)
		{
			@Override
			protected void onLoaded()
			{}
		};
		this.fragmentLoader.load();
	}
}
