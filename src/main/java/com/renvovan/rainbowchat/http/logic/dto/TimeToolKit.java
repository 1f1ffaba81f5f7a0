/*
 * Formats times for display in three ways: a relative short form for chat times, server times
 * converted to the device time zone, and second counts shown as minutes and seconds. Every
 * formatter is created per call through the private format helper, using the default locale and
 * zone.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间显示的工具类：消息、公告等时间的美化显示，时长格式化，服务端时间到本地时区的转换.
 */
public class TimeToolKit
{
	/** 服务端时间文本的格式（UTC）. */
	private static final String SERVER_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static Date getDateTime(long timestamp)
	{
		return new Date(timestamp);
	}

	/**
	 * 带时间美化的自动换算格式：今天的只显示时间，昨天的显示"昨天"，今年的显示月日，更早的显示年月日.
	 *
	 * @param withTime 非今天的时间是否也带上时分
	 * @param withYesterday 昨天的时间是否显示为"昨天"
	 */
	public static String getTimeStringAutoShort2(Date date, boolean withTime, boolean withYesterday)
	{
		if(date == null)
			return "";
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		String time = format(date, "HH:mm");
		boolean sameYear = now.get(Calendar.YEAR) == c.get(Calendar.YEAR);
		// Compares days of the year only when the years match. A date from last year makes
		// sameYear false, so a 31 Dec message seen on 1 Jan shows as a full date, not as 昨天.
		int dayDiff = now.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR);
		if(sameYear && dayDiff == 0)
			return time;
		if(withYesterday && sameYear && dayDiff == 1)
			return "昨天" + (withTime ? " " + time : "");
		String day = format(date, sameYear ? "MM-dd" : "yyyy-MM-dd");
		return withTime ? day + " " + time : day;
	}

	/**
	 * 把服务端的时间（毫秒数，或UTC的"yyyy-MM-dd HH:mm:ss"文本）转为本地时区、指定格式的文本，无法解析时原样返回.
	 */
	public static String convertTimstampToDefaultTimeZone(String srcTime, String pattern)
	{
		if(srcTime == null || srcTime.trim().isEmpty())
			return srcTime;
		try
		{
			// Digits alone are read as epoch milliseconds. Anything else throws
			// NumberFormatException and falls through to the text parse.
			return format(new Date(Long.parseLong(srcTime.trim())), pattern);
		}
		catch (NumberFormatException e)
		{
			try
			{
				SimpleDateFormat in = new SimpleDateFormat(SERVER_TIME_PATTERN, Locale.getDefault());
				// The text is parsed as UTC and then printed in the device zone, so 00:00:00 UTC
				// shows as 08:00 on a UTC+8 device.
				in.setTimeZone(TimeZone.getTimeZone("UTC"));
				return format(in.parse(srcTime.trim()), pattern);
			}
			catch (Exception e2)
			{
				return srcTime;
			}
		}
	}

	/** 秒数转为"mm:ss"，如 75 为 "01:15". */
	public static String getMMSSFromSS(int seconds)
	{
		// Negative input is clamped to 0 and gives 00:00. Minutes are not capped, so 3600 gives
		// 60:00.
		int s = Math.max(seconds, 0);
		return String.format(Locale.getDefault(), "%02d:%02d", s / 60, s % 60);
	}

	private static String format(Date date, String pattern)
	{
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}
}
