/*
 * Hosts an X5CnbiFragment built from the intent's url and lets it take back presses until its page
 * history runs out. createIntent stores url and title, and initDataFromIntent reads them back.
 * initViews inflates the layout, hides the title bar and swaps in the fragment.
 */
package com.renvovan.rbchat.logic.common.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rbchat.R;

/**
 * 远程web页面浏览的通用Activity，底层Fragment为 {@link X5CnbiFragment} 
 * ，请使用本Activity的静态方法 {@link X5CnbiFragActivity#createIntent(Context, String, String)}
 * 进行启动。
 * 
 */
public class X5CnbiFragActivity extends ActivityRoot
{
	protected String url;
	private String title;
	/** Fragment方式 */
	public X5CnbiFragment fragment  = null;

	public static Intent createIntent(Context ctx, String url, String title)
	{
		Intent i = new Intent(ctx, X5CnbiFragActivity.class);
		i.putExtra("__url__", url);
		i.putExtra("__title__", title);
		return i;
	}
	
	@Override
	protected void initDataFromIntent()
	{
		Intent localIntent = getIntent();

		// The extras were put as Strings, so reading them as Serializable and casting back gives
		// the same values; a missing extra gives null.
		url = (String) localIntent.getSerializableExtra("__url__");
		title = (String) localIntent.getSerializableExtra("__title__");
	}
	
	@Override
	public void onBackPressed(){
		// 页面内无法再后退时才关闭本Activity
		if (!fragment.goBack()) {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.initViews(savedInstanceState);

		titleBarResId = R.id.x5_frag_activity_titleBar;
		setContentView(R.layout.x5_frag_activity);

		setTitle(title);
		// 此页面片本身不需要title bar UI
		getTitleBar().setVisibility(View.GONE);

		fragment = new X5CnbiFragment(url);

		//用指定的Fragment替换framelayout
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.x5_frag_contentLayout, fragment)
				.commit();
	}
}
