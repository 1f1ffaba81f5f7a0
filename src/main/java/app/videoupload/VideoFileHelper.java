/*
 * Names a short video's first-frame thumbnail two ways: locally after the video's file name, and
 * on the server after the video's MD5. Both the names and the thumbnail directory come from
 * StorageDirs.
 */
package app.videoupload;

/**
 * 短视频首帧预览图的命名：本地文件名随视频文件名，服务端的名称（key）随视频MD5.
 */
public abstract class VideoFileHelper
{
	/** 预览图在服务端的名称. */
	public static String buildKey(String videoMd5)
	{
		return videoMd5 + ".jpg";
	}

	/** 预览图的本地文件名. */
	public static String buildFileName(String videoFileName)
	{
		return StorageDirs.getThumbFileName(videoFileName);
	}

	/** 预览图所在目录（与短视频同目录），含文件分隔符"/". */
	public static String getFirstFrameDir()
	{
		return StorageDirs.getShortVideoStoreDirWithSeparator();
	}
}
