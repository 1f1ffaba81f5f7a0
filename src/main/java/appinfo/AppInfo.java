/*
 * Static helpers around Android system services and standard Java utilities. They cover the app
 * label and manifest meta-data, MessageFormat-based string resources, email checks, showing and
 * hiding the soft keyboard, copying to the clipboard, a file's MD5, and saving a bitmap to the
 * media store. Several methods are aliases that delegate to another one. Meta-data lookup and
 * image saving catch and log their failures, returning null or false, while getFileMD5 lets its
 * exceptions reach the caller.
 */
package appinfo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.MessageFormat;

/**
 * 应用信息、字符串资源格式化、输入法、剪切板、相册等与系统交互的工具方法。
 */
public abstract class AppInfo
{
	private final static String TAG = AppInfo.class.getSimpleName();

	/**
	 * 应用名称（清单中application的label）.
	 */
	public static String getAppName(Context context)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * 读取清单中application下的meta-data值，不存在时返回null.
	 */
	public static String getMetaValue(Context context, String key)
	{
		try
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no entries; getString gives null for a
			// missing key or a non-string value.
			return ai.metaData == null ? null : ai.metaData.getString(key);
		}
		catch (Exception e)
		{
			// Any lookup failure, such as the package not being found, is logged and reported as
			// null.
			Log.w(TAG, e);
			return null;
		}
	}

	/**
	 * 用参数填充字符串资源中的{0}、{1}等占位符.
	 */
	public static String formatString(Context context, int resId, Object... args)
	{
		// MessageFormat syntax applies: "Hi {0}" with "x" gives "Hi x". A single quote starts
		// quoted text, so a literal apostrophe in the resource must be written as two.
		return MessageFormat.format(context.getString(resId), args);
	}

	/**
	 * 是否是合法的邮箱地址.
	 */
	public static boolean isValidEmail(String str)
	{
		// A null string is rejected here rather than passed to the matcher.
		return str != null && Patterns.EMAIL_ADDRESS.matcher(str).matches();
	}

	/** 同 {@link #isValidEmail(String)}. */
	public static boolean isEmail(String str)
	{
		return isValidEmail(str);
	}

	/**
	 * 弹出输入法（输入焦点给view）.
	 */
	public static void showSoftInput(Context context, View view)
	{
		// Focus comes first so the input method attaches to this view; SHOW_IMPLICIT asks for the
		// keyboard without forcing it.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null)
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 隐藏输入法.
	 */
	public static void hideSoftInput(Context context, View view)
	{
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** 同 {@link #hideSoftInput(Context, View)}. */
	public static void hideKeyboard(Context context, View view)
	{
		hideSoftInput(context, view);
	}

	/**
	 * 把文字复制到系统剪切板.
	 */
	public static void copyToClipboard(Context context, String text)
	{
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if(cm != null)
			cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/**
	 * 文件内容的MD5（32位小写十六进制）.
	 */
	public static String getFileMD5(String filePath) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(filePath))
		{
			// Reading in 8 KB chunks keeps memory use flat for large files; the stream closes even
			// if a read throws.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1)
				md.update(buffer, 0, len);
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest())
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/**
	 * 把图片保存到系统相册.
	 *
	 * @return true表示保存成功
	 */
	public static boolean saveBitmapToAlbum(Activity activity, Bitmap bitmap)
	{
		try
		{
			// insertImage returns the new image's URI string, or null when the insert fails; the
			// title is "IMG_" plus the current milliseconds.
			return MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap
					, "IMG_" + System.currentTimeMillis(), null) != null;
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return false;
		}
	}

	/** 同 {@link #saveBitmapToAlbum(Activity, Bitmap)}. */
	public static boolean saveToGallery(Activity activity, Bitmap bitmap)
	{
		return saveBitmapToAlbum(activity, bitmap);
	}
}
