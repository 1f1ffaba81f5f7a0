/*
 * Returns the path of the app-private pvoice directory with a trailing slash, creating the
 * directory on first use so that callers can append file names directly.
 */
package com.renvovan.rbchat.logic.profile.voice;

import android.content.Context;

import java.io.File;

/**
 * 个人声音相册录音文件的本地存储目录。
 */
public class VoiceStorage
{
	/**
	 * @return 目录路径（以"/"结尾），不存在时先创建
	 */
	public static String getDir(Context context)
	{
		File dir = new File(context.getFilesDir(), "pvoice");
		if (!dir.exists())
			dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}
}
