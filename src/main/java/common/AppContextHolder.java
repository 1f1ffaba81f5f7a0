/*
 * Gives static access to the Application object held by the blankj Utils class and to its color,
 * drawable and string resources. It also runs work on the main thread through one shared Handler.
 */
package common;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.Utils;

/**
 * 全局Application上下文及其资源、主线程调度的便捷方法。
 */
public abstract class AppContextHolder
{
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * 当前应用的Application实例.
	 */
	public static Application getApp()
	{
		return Utils.getApp();
	}

	/**
	 * 当前应用的Application上下文.
	 */
	public static Context getContext()
	{
		return getApp();
	}

	public static int getColor(int colorResId)
	{
		return ContextCompat.getColor(getApp(), colorResId);
	}

	public static Drawable getDrawable(int drawableResId)
	{
		return ContextCompat.getDrawable(getApp(), drawableResId);
	}

	public static String getString(int stringResId)
	{
		return getApp().getString(stringResId);
	}

	/**
	 * 在主线程中执行：当前已是主线程时立即执行，否则投递到主线程.
	 */
	public static void runOnUiThread(Runnable runnable)
	{
		// On the main thread the runnable runs synchronously before this method returns; from any
		// other thread it is queued and runs later.
		if(Looper.myLooper() == Looper.getMainLooper())
			runnable.run();
		else
			MAIN_HANDLER.post(runnable);
	}

	/**
	 * 延迟delayMillis毫秒后在主线程中执行.
	 */
	public static void postDelayed(Runnable runnable, long delayMillis)
	{
		MAIN_HANDLER.postDelayed(runnable, delayMillis);
	}

	/** 同 {@link #postDelayed(Runnable, long)}. */
	public static void runDelayed(Runnable runnable, long delayMillis)
	{
		postDelayed(runnable, delayMillis);
	}
}
