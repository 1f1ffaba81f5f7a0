package app.image2;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * 设置窗口背景和状态栏的各种方法
 */
public abstract class WindowFlags
{

	/**
	 * 设置透明的虚拟按键(NavigationBar)
	 */
	public static void setTranslucentNavigation(Activity activity, boolean enabled)
	{
		// The mask holds only that bit, so only that bit is set or cleared and other window
		// flags are left as they were.
		activity.getWindow().setFlags(enabled ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION : 0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);//透明虚拟按键标识
    }

	/**
	 *将状态栏文字颜色变成黑色
	 *
	 * @param activity
     */
	public static void setLightStatusBar(Activity activity)
	{
		// This replaces the whole system UI visibility value, clearing any flags set on the decor
		// view before.
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}

	/**
	 * 设置透明的状态栏（顶部）
	 */
	public static void setTranslucentStatusBar(Activity activity, boolean enabled)
	{
		activity.getWindow().setFlags(enabled ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS : 0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//透明状态栏标识
	}

}
