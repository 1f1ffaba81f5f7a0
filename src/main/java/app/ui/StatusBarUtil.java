/*
 * Helpers that make the status bar see-through over the content and push a toolbar down by the
 * status bar's height.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 沉浸式（透明）状态栏相关的工具方法。
 */
public abstract class StatusBarUtil
{
	/**
	 * 系统状态栏的高度（像素），取不到时返回0.
	 */
	public static int getStatusBarHeight(Context context)
	{
		// Looks up the platform's status_bar_height dimen by name. An id of 0 means it was not
		// found, and then 0 is returned.
		int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
	}

	/**
	 * 设置透明状态栏：内容延伸到状态栏下方，toolbar顶部留出状态栏高度的空白.
	 *
	 * @param toolbar 顶部标题栏，可为null
	 * @param alpha 状态栏上黑色遮罩的不透明度，0表示完全透明
	 */
	public static void setTransparent(Activity activity, View toolbar, float alpha)
	{
		Window window = activity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// LAYOUT_FULLSCREEN draws content under the status bar, which is why the toolbar needs its
		// extra top padding.
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		// For example, alpha 0.5 gives round(127.5) = 128, a half-opaque black bar.
		window.setStatusBarColor(Color.argb(Math.round(alpha * 255), 0, 0, 0));

		// The height is added to the current top padding, so each call stacks another status-bar
		// height onto the same toolbar.
		if(toolbar != null)
			toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + getStatusBarHeight(activity)
					, toolbar.getPaddingRight(), toolbar.getPaddingBottom());
	}

	/** 同 {@link #setTransparent(Activity, View, float)}. */
	public static void setToolbar(Activity activity, View toolbar, float alpha)
	{
		setTransparent(activity, toolbar, alpha);
	}
}
