/*
 * Funnels every public method into toast with a short or long duration. Error variants use LONG,
 * showDebug shows only in debuggable builds, and the rest use SHORT. The toast is built on the UI
 * thread with the context from AppContextHolder.
 */
package toast;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

import common.AppContextHolder;

/**
 * 无需传入Context的全局Toast提示，可在任意线程调用（总在主线程中显示）。
 */
public abstract class ToastUtils
{
	private static void toast(final String msg, final int duration)
	{
		// A null message is dropped silently, while an empty string still shows an empty toast.
		if(msg == null)
			return;
		AppContextHolder.runOnUiThread(() -> Toast.makeText(AppContextHolder.getContext(), msg, duration).show());
	}

	/** 短时提示. */
	public static void show(String msg)
	{
		toast(msg, Toast.LENGTH_SHORT);
	}

	public static void showShort(String msg)
	{
		toast(msg, Toast.LENGTH_SHORT);
	}

	public static void showLong(String msg)
	{
		toast(msg, Toast.LENGTH_LONG);
	}

	public static void showToast(String msg)
	{
		show(msg);
	}

	public static void toastPre(String msg)
	{
		show(msg);
	}

	public static void showInfo(String msg)
	{
		show(msg);
	}

	public static void showSuccess(String msg)
	{
		show(msg);
	}

	public static void showWarning(String msg)
	{
		show(msg);
	}

	public static void warning(String msg)
	{
		show(msg);
	}

	/** 错误提示（显示时间较长）. */
	public static void showError(String msg)
	{
		showLong(msg);
	}

	public static void error(String msg)
	{
		showError(msg);
	}

	public static void e(String msg)
	{
		showError(msg);
	}

	/**
	 * 调试信息提示：仅在可调试（debuggable）的安装包中显示.
	 */
	public static void showDebug(String msg)
	{
		Context context = AppContextHolder.getContext();
		// FLAG_DEBUGGABLE reflects the installed package's android:debuggable setting, which is
		// normally on for debug builds.
		if((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			show(msg);
	}
}
