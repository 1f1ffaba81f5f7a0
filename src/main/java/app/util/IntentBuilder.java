/*
 * Builds intents for viewing images, videos and files, but never starts them. newIntent targets an
 * in-app activity and puts its extras under fixed keys. The other builders produce ACTION_VIEW
 * intents. Local ones use FileOpenHelper's content Uri with a read grant, and remote ones use the
 * URL directly.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

import files.FileUtils;

/**
 * 查看图片、播放视频、打开文件的Intent构造方法。
 * <p>
 * 本应用内的图片查看界面用 {@link #newIntent}；其余交给系统中可查看该类型文件的程序（ACTION_VIEW）。
 */
public abstract class IntentBuilder
{
	/**
	 * 构造图片查看类界面的Intent.
	 *
	 * @param imageDataType 图片源数据的类型（0 本地文件，2 网络文件）
	 * @param imageData 图片源数据（本地路径或网络地址）
	 * @param target 目标界面
	 * @param requestWidth 最大加载图片的宽度，-1表示用界面的默认值
	 * @param requestHeight 最大加载图片的高度，-1表示用界面的默认值
	 * @param exData 扩展数据，依次放在"__exData1__"、"__exData2__"……中透传给目标界面
	 */
	public static Intent newIntent(Context context, int imageDataType, String imageData, Class<? extends Activity> target
			, int requestWidth, int requestHeight, String... exData)
	{
		Intent intent = new Intent(context, target);
		// The keys are fixed strings, and the target activity has to read the same names to
		// receive the values.
		intent.putExtra("__imageDataType__", imageDataType);
		intent.putExtra("__imageData__", imageData);
		intent.putExtra("__requestWidth__", requestWidth);
		intent.putExtra("__requestHeight__", requestHeight);
		// The keys are numbered from 1, so two values land in __exData1__ and __exData2__. A null
		// varargs array adds no extras.
		for (int i = 0; exData != null && i < exData.length; i++)
			intent.putExtra("__exData" + (i + 1) + "__", exData[i]);
		return intent;
	}

	/**
	 * 查看本地文件（按扩展名确定MIME类型）.
	 */
	public static Intent newLocalFileIntent(Context context, String filePath)
	{
		String ext = FileUtils.getExtension(filePath);
		String mimeType = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return newLocalViewIntent(context, filePath, mimeType == null ? "*/*" : mimeType);
	}

	/**
	 * 查看网络文件.
	 */
	public static Intent newRemoteFileIntent(Context context, String url, String mimeType)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), mimeType);
		// Unlike local intents, no read-grant flag is added here. Only NEW_TASK is added, and only
		// for non-activity callers.
		if(!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/** 查看本地图片. */
	public static Intent createImageViewIntent(Context context, String filePath)
	{
		return newLocalViewIntent(context, filePath, "image/*");
	}

	/** 播放本地视频. */
	public static Intent createVideoPlayIntent(Context context, String filePath)
	{
		return newLocalViewIntent(context, filePath, "video/*");
	}

	/**
	 * 播放网络视频（由播放程序边下载边播放，storeDir为本应用的视频存放目录，此处不写入）.
	 */
	public static Intent createVideoDownloadIntent(Context context, String url, String storeDir)
	{
		return newRemoteFileIntent(context, url, "video/*");
	}

	/**
	 * 查看网络图片（如群公告中的图片，downloadDir为本应用的图片存放目录，此处不写入）.
	 */
	public static Intent buildIntent(Context context, String url, String downloadDir)
	{
		return newRemoteFileIntent(context, url, "image/*");
	}

	private static Intent newLocalViewIntent(Context context, String filePath, String mimeType)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// getUriForFile throws IllegalArgumentException for a path outside the provider's
		// configured directories. Every local builder passes that exception on to its caller.
		intent.setDataAndType(FileOpenHelper.getUri(context, new File(filePath)), mimeType);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if(!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
