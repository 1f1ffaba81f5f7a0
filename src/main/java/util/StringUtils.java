package util;

import java.util.Locale;

/**
 * 字符串判空、数字解析及文件大小格式化等工具方法。
 */
public abstract class StringUtils
{
	/**
	 * 字符串是否为空.
	 *
	 * @param str 字符串
	 * @param trim true表示先去掉首尾空白再判断（即全空白也视为空）
	 * @return null或长度为0时返回true
	 */
	public static boolean isEmpty(String str, boolean trim)
	{
		return str == null || (trim ? str.trim() : str).length() <= 0;
	}

	/**
	 * 字符串是否为null或长度为0（不去空白）.
	 */
	public static boolean isEmpty(String str)
	{
		return isEmpty(str, false);
	}

	/** 同 {@link #isEmpty(String, boolean)}. */
	public static boolean isBlank(String str, boolean trim)
	{
		return isEmpty(str, trim);
	}

	/** 同 {@link #isEmpty(String, boolean)}. */
	public static boolean isStringEmpty(String str, boolean trim)
	{
		return isEmpty(str, trim);
	}

	/** 同 {@link #isEmpty(String, boolean)}. */
	public static boolean isEmptyString(String str, boolean trim)
	{
		return isEmpty(str, trim);
	}

	/** 同 {@link #isEmpty(String, boolean)}. */
	public static boolean isEmptyTrim(String str, boolean trim)
	{
		return isEmpty(str, trim);
	}

	/** 同 {@link #isEmpty(String, boolean)}：不可用（空）的字符串返回true. */
	public static boolean isNotAvailableString(String str, boolean trim)
	{
		return isEmpty(str, trim);
	}

	/** 字符串是否为null或长度为0（不去空白）. */
	public static boolean isNullOrEmpty(String str)
	{
		return isEmpty(str, false);
	}

	/**
	 * 将字符串解析为int，null或无法解析时返回defaultValue（首尾空白会被忽略）.
	 */
	public static int getIntValue(String str, int defaultValue)
	{
		try
		{
			return Integer.parseInt(str.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/** 将字符串解析为int，null或无法解析时返回0. */
	public static int getIntValue(String str)
	{
		return getIntValue(str, 0);
	}

	/** 同 {@link #getIntValue(String, int)}. */
	public static int parseInt(String str, int defaultValue)
	{
		return getIntValue(str, defaultValue);
	}

	/** 同 {@link #getIntValue(String, int)}. */
	public static int parseIntOrDefault(String str, int defaultValue)
	{
		return getIntValue(str, defaultValue);
	}

	/** 将字符串解析为int，null或无法解析时返回0. */
	public static int parseIntSafe(String str)
	{
		return getIntValue(str, 0);
	}

	/** 将字符串解析为long，null或无法解析时返回0. */
	public static long parseLong(String str)
	{
		try
		{
			return Long.parseLong(str.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** 同 {@link #parseLong(String)}. */
	public static long parseLongValue(String str)
	{
		return parseLong(str);
	}

	/**
	 * 超过maxLength个字符的部分被截掉，null返回"".
	 */
	public static String truncate(String str, int maxLength)
	{
		if(str == null)
			return "";
		return str.length() > maxLength ? str.substring(0, maxLength) : str;
	}

	/**
	 * 把字节数格式化为可读的大小，如1536字节保留2位小数时为"1.50KB".
	 *
	 * @param size 字节数
	 * @param decimals 保留的小数位数
	 */
	public static String formatSize(double size, int decimals)
	{
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1)
		{
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%." + Math.max(decimals, 0) + "f", size) + units[unit];
	}

	/** 同 {@link #formatSize(double, int)}. */
	public static String formatFileSize(long size, int decimals)
	{
		return formatSize(size, decimals);
	}
}
