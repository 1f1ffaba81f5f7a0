/*
 * Builds local paths for short videos and their first-frame thumbnails, and the URLs to download
 * both. getShortVideoDir resolves a fixed subdirectory of the storage root. The with-separator
 * methods append "/" to that path and pass null through when there is no root. The thumbnail URL
 * takes its file name from VideoFileHelper.buildKey.
 */
package app.videoupload;

import android.content.Context;

import com.renvovan.rbchat.AppConfig;

import java.io.File;

import app.image.UiHelper;

/**
 * 短视频的本地存储目录（录制的、收到的视频及其首帧预览图都在其中），以及短视频和其预览图的下载地址.
 */
public abstract class StorageDirs
{
	/** 短视频目录（不存在时创建），存储根目录不可用时返回null. */
	public static String getShortVideoDir()
	{
		File root = UiHelper.getStorageRoot();
		if(root == null)
			return null;
		File dir = new File(root, "rainbowchatx_pro/video");
		// mkdirs also creates any missing parent directories and leaves an existing directory as
		// it is.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** 短视频目录，含文件分隔符"/". */
	public static String getShortVideoStoreDirWithSeparator()
	{
		String dir = getShortVideoDir();
		return dir == null ? null : dir + "/";
	}

	/** 同 {@link #getShortVideoStoreDirWithSeparator()}. */
	public static String getVideoDirWithSeparator()
	{
		return getShortVideoStoreDirWithSeparator();
	}

	/** 短视频首帧预览图的文件名：视频文件名去掉扩展名后加".jpg". */
	public static String getThumbFileName(String videoFileName)
	{
		if(videoFileName == null)
			return null;
		int dot = videoFileName.lastIndexOf('.');
		// A dot at index 0 does not count as an extension: "clip.mp4" gives "clip.jpg", "clip"
		// gives "clip.jpg", and ".mp4" gives ".mp4.jpg".
		return (dot > 0 ? videoFileName.substring(0, dot) : videoFileName) + ".jpg";
	}

	/** 首帧预览图的下载地址：服务端以视频MD5（见 {@link VideoFileHelper#buildKey(String)}）保存预览图. */
	public static String getThumbDownloadURL(Context context, String thumbFileName, String videoMd5)
	{
		return AppConfig.shortVideoThumbDownloaderUrl + "?file_name=" + VideoFileHelper.buildKey(videoMd5);
	}

	public static String getVideoDownloadUrl(Context context, String fileName, String fileMd5)
	{
		return AppConfig.shortVideoDownloaderUrl + "?file_name=" + fileName + "&file_md5=" + fileMd5;
	}
}
