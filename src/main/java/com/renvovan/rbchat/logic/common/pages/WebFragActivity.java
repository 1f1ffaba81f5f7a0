/*
 * Opens a remote page by placing an IndexFragment, built from the intent's url, in this activity's
 * content frame. createIntent stores url and title as extras, initDataFromIntent reads them back,
 * and initViews then builds the fragment from that url.
 */
package com.renvovan.rbchat.logic.common.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.index.IndexFragment;

import java.util.ArrayList;

import app.image.IntentFactory;

/**
 * 远程web页面浏览的通用Activity，底层Fragment为 {@link IndexFragment} 
 * ，请使用本Activity的静态方法 {@link WebFragActivity#createIntent(Context, String, String)}
 * 进行启动。
 * 
 */
public class WebFragActivity extends ActivityRoot
{
	protected String url;
	private String title;
	/** Fragment方式 */
	public IndexFragment fragment  = null;

	public static Intent createIntent(Context ctx, String url, String title)
	{
		Intent i = new Intent(ctx, WebFragActivity.class);
		i.putExtra("__url__", url);
		i.putExtra("__title__", title);
		return i;
	}
	
	@Override
	protected void initDataFromIntent()
	{
		ArrayList<String> extraValues = IntentFactory.readWebExtras(getIntent());
		// readWebExtras is read by position: index 0 is taken as the url and index 1 as the title.
		url = extraValues.get(0);
		title = extraValues.get(1);
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.initViews(savedInstanceState);

		setContentView(R.layout.web_frag_activity);

		// A new fragment replaces whatever the container holds each time initViews runs.
		fragment = new IndexFragment(url);
		
		// 用指定的Fragment替换framelayout
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.web_frag_contentLayout, fragment)
				.commit();
	}
}
