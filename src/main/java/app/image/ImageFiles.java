/*
 * Builds paths for JPEG files in an image folder under the directory UiHelper.getCacheDir returns,
 * and turns files into Uris for other apps. The create methods make only the folder; the file
 * itself is not created, so the returned File may not exist yet. When getImageDirectory returns
 * null, new File(null) throws a NullPointerException, which the create methods catch; they then
 * return null, and the Uri methods that use them return null as well. getFileUri and
 * getUriFromPath need a file that already exists.
 */
package app.image;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.StringUtils;
import com.renvovan.rbchat.MyApplication;

import java.io.File;

import app.util.FileOpenHelper;

/**
 * 与文件相关的帮助类。
 */
public abstract class ImageFiles {
	/**
	 * 创建指定前缀的文件（图片文件专用）
	 */
	public static File createTimestampedImageFile(String fileNamePrefix) {
		String filePath = null;
		try {
			String parentPath = getImageDirectory();
			File storageDir = new File(parentPath);
			// The result of mkdirs is not checked, so a path is returned even if the folder could
			// not be made.
			if (!storageDir.exists())
				storageDir.mkdirs();

			// A prefix of avatar gives /avatar_<current millis>.jpg; two calls within the same
			// millisecond give the same name.
			String fileName = "/" + fileNamePrefix + "_" + TimeUtils.getNowMills() + ".jpg";
			filePath = storageDir.getAbsolutePath() + fileName;
		} catch (Exception e) {
			// do nothing
		}

		return filePath == null ? null : new File(filePath);
	}

	/**
	 * 根据指定文件名前缀创建文件，通过FileProvider获取实际可用的Uri
	 */
	public static Uri getTimestampedImageUri(Context context, String fileNamePrefix) {
		File file = createTimestampedImageFile(fileNamePrefix);
		if (file != null) {
		    // FileOpenHelper is used for a file that does not exist yet, unlike getFileUri, which
		    // returns null in that case.
		    return FileOpenHelper.getUri(context, file);
		} else
			return null;
	}

	/**
	 * 获取应用的图片目录
	 */
	public static String getImageDirectory() {
		File file = UiHelper.getCacheDir();
		// A null cache directory, or one that does not exist, gives null here, and that null makes
		// the create methods return null.
		if (file != null && file.exists()) {
			return file.getAbsolutePath() + "/rainbowchatx_pro/img";
		} else
			return null;
	}

	/**
	 * 创建指定的文件（图片文件专用）
	 */
	public static File createImageFile(String fileName) {
		String filePath = null;
		try {
			String parentPath = getImageDirectory();
			File storageDir = new File(parentPath);
			if (!storageDir.exists())
				storageDir.mkdirs();

			// For example photo becomes /photo.jpg; the same name always maps to the same path, so
			// an existing file there would be reused.
			fileName = "/" + fileName + ".jpg";
			filePath = storageDir.getAbsolutePath() + fileName;
		} catch (Exception e) {
			// do nothing
		}

		return filePath == null ? null : new File(filePath);
	}

	/**
	 * 将 fileName + 拼接后缀名, 通过FileProvider获取实际可用的Uri
	 */
	public static Uri getImageUri(Context context, String fileName) {
		File file = createImageFile(fileName);
		if (file != null) {
		    return FileOpenHelper.getUri(context, file);
		} else
			return null;
	}


	/**
	 * 获取指定文件的Uri
	 */
	public static Uri getFileUri(File file) {
		if(file != null && file.exists()) {
			// From Android N on, a FileProvider content Uri is built; its authority must match a
			// provider declared for the app, and the file must lie under that provider's
			// configured paths. Older versions get a plain file Uri.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				return FileProvider.getUriForFile(MyApplication.getInstance(),
						"com.lanbevex.yzn_pro.provider", file);
			} else {
				return Uri.fromFile(file);
			}
		}
		else
			return null;
	}

	/**
	 * 获取指定路径文件的Uri
	 */
	public static Uri getUriFromPath(String path) {
		// Returns null without touching the file system when StringUtils.isTrimEmpty reports true for path.
		if(StringUtils.isTrimEmpty(path)) {
			return null;
		}

		// Returns null when nothing exists at this path.
		return ImageFiles.getFileUri(new File(path));
	}
	
}
