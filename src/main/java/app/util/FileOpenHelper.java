/*
 * Opens a local file in another installed app. The file is exposed through this app's FileProvider
 * authority, and its MIME type is guessed from the extension. A view intent is started only if
 * some activity can handle it.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

import files.FileUtils;

/**
 * 用系统中已安装的程序打开本地文件。
 */
public abstract class FileOpenHelper
{
	private final static String TAG = FileOpenHelper.class.getSimpleName();

	/** 本应用FileProvider的authority（与清单中声明的一致） */
	private final static String FILE_PROVIDER_AUTHORITY = "com.lanbevex.yzn_pro.provider";

	/**
	 * 通过FileProvider取得可交给其它程序使用的文件Uri.
	 */
	public static Uri getUri(Context context, File file)
	{
		return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
	}

	/**
	 * 按文件扩展名对应的MIME类型打开文件.
	 *
	 * @return false表示文件不存在或没有可打开此文件的程序
	 */
	public static boolean openFile(Context context, String filePath)
	{
		File file = new File(filePath);
		if(!file.exists())
			return false;

		String ext = FileUtils.getExtension(filePath);
		String mimeType = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		// getUriForFile throws for a path outside the provider's configured directories, and this
		// catch turns that into false as well.
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(getUri(context, file), mimeType == null ? "*/*" : mimeType);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
			if(!(context instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Checking resolution first turns a missing handler into a false result instead of an
			// ActivityNotFoundException.
			if(intent.resolveActivity(context.getPackageManager()) == null)
				return false;
			context.startActivity(intent);
			return true;
		}
		catch (Exception e)
		{
			Log.w(TAG, "无法打开文件：" + filePath, e);
			return false;
		}
	}
}
