/*
 * Static helpers that decode resource and file images, scale a bitmap by a factor and write it out
 * as JPEG. Each failure is logged under TAG and turned into a null or false result. The alias
 * methods all forward to one of these helpers.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Bitmap的读取、缩放与保存。读取失败时返回null，不抛出异常。
 */
public abstract class BitmapLoader
{
	private final static String TAG = BitmapLoader.class.getSimpleName();

	/**
	 * 读取资源图片.
	 */
	public static Bitmap decodeResource(Context context, int resId)
	{
		try
		{
			return BitmapFactory.decodeResource(context.getResources(), resId);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return null;
		}
	}

	/** 同 {@link #decodeResource(Context, int)}. */
	public static Bitmap loadBitmap(Context context, int resId)
	{
		return decodeResource(context, resId);
	}

	/**
	 * 读取本地图片文件（按options解码，options可为null）.
	 */
	public static Bitmap loadLocalBitmap(String filePath, BitmapFactory.Options options)
	{
		// Missing files are screened out before decoding, so a bad path returns null without a log
		// entry.
		if(filePath == null || !new File(filePath).exists())
			return null;
		try
		{
			// decodeFile can also return null for data it cannot decode, and that null passes
			// straight to the caller.
			return BitmapFactory.decodeFile(filePath, options);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return null;
		}
	}

	/** 读取本地图片文件. */
	public static Bitmap loadLocalBitmap(String filePath)
	{
		return loadLocalBitmap(filePath, null);
	}

	/** 同 {@link #loadLocalBitmap(String)}. */
	public static Bitmap loadBitmap(String filePath)
	{
		return loadLocalBitmap(filePath, null);
	}

	/**
	 * 按比例缩放图片.
	 *
	 * @param scale 缩放比例，1.0表示原尺寸
	 * @param filter 缩放时是否做过滤（平滑）
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, float scale, boolean filter)
	{
		if(bitmap == null)
			return null;
		// Each side is rounded and kept at least 1. For example, a 100x3 bitmap at scale 0.1
		// becomes 10x1 instead of 10x0, which createScaledBitmap would reject.
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, filter);
	}

	/**
	 * 以JPEG格式把图片保存到文件（已存在则覆盖）.
	 *
	 * @param quality 压缩质量 0~100
	 * @return true表示保存成功
	 */
	public static boolean saveBitmapToFile(Bitmap bitmap, int quality, File file)
	{
		if(bitmap == null || file == null)
			return false;
		// try-with-resources closes the stream on both success and failure. FileOutputStream
		// truncates an existing file first.
		try (OutputStream out = new FileOutputStream(file))
		{
			// The result is compress's own success flag. A quality outside 0 to 100 makes compress
			// throw, and the catch turns that into false.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return false;
		}
	}

	/** 同 {@link #saveBitmapToFile(Bitmap, int, File)}. */
	public static boolean saveBitmap(Bitmap bitmap, int quality, File file)
	{
		return saveBitmapToFile(bitmap, quality, file);
	}
}
