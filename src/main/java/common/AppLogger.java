/*
 * Static wrappers over android.util.Log, one per level; d and log are aliases of debug, and e logs
 * errors under a fixed tag.
 */
package common;

import android.util.Log;

/**
 * 应用日志输出（转到android.util.Log）。
 */
public abstract class AppLogger
{
	private static final String DEFAULT_TAG = "AppLogger";

	public static void verbose(String tag, String msg)
	{
		// String.valueOf makes a null message print as the text "null"; every method here does the
		// same.
		Log.v(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg)
	{
		Log.d(tag, String.valueOf(msg));
	}

	/** 同 {@link #debug(String, String)}. */
	public static void d(String tag, String msg)
	{
		debug(tag, msg);
	}

	/** 同 {@link #debug(String, String)}. */
	public static void log(String tag, String msg)
	{
		debug(tag, msg);
	}

	public static void info(String tag, String msg)
	{
		Log.i(tag, String.valueOf(msg));
	}

	public static void warn(String tag, String msg)
	{
		Log.w(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg)
	{
		Log.e(tag, String.valueOf(msg));
	}

	/** 以默认TAG输出错误日志. */
	public static void e(String msg)
	{
		error(DEFAULT_TAG, msg);
	}
}
