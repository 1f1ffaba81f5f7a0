/*
 * Resolves the one image directory that all the directory getters return, builds server download
 * URLs for chat images from the logged-in user's uid, and uploads an image from that directory.
 * processImageUpload reports processing at once. An ImageUploadTask then uploads in the background
 * and reports processOk or processFaild when it ends. Most public methods are aliases of
 * getImageDir or getImageDownloadUrl.
 */
package storage;

import android.content.Context;
import android.util.Log;

import com.eva.android.widget.ProgressTask;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.network.http.HttpUploader;

import java.util.HashMap;

import app.image.ImageFiles;

/**
 * 聊天图片的本地存储目录、下载地址及上传。
 * <p>
 * 图片消息的原图、缩略图（文件名加"th_"前缀）、下载的图片都存放在同一个图片目录中。
 */
public abstract class FileDirUtils
{
	private final static String TAG = FileDirUtils.class.getSimpleName();

	/**
	 * 图片目录，含文件分隔符"/"，目录不存在时返回null.
	 */
	public static String getImageDir()
	{
		String dir = ImageFiles.getImageDirectory();
		// The trailing slash lets callers append a bare file name, so "/data/img" becomes
		// "/data/img/"; a null directory stays null.
		return dir == null ? null : dir + "/";
	}

	/** 同 {@link #getImageDir()}. */
	public static String getDir()
	{
		return getImageDir();
	}

	/** 图片缩略图目录（同 {@link #getImageDir()}）. */
	public static String getThumbDir()
	{
		return getImageDir();
	}

	/** 图片下载的保存目录（同 {@link #getImageDir()}）. */
	public static String getDownloadDir()
	{
		return getImageDir();
	}

	/** 同 {@link #getDownloadDir()}. */
	public static String getImageDownloadDir()
	{
		return getDownloadDir();
	}

	/** 图片文件的默认MIME类型. */
	public static String getDefaultMimeType()
	{
		return "image/*";
	}

	/**
	 * 获得聊天图片的下载地址（含相应参数，可直接访问）.
	 *
	 * @param fileName 图片文件名（缩略图为"th_"前缀的文件名）
	 * @param needDump true表示下载后服务端删除该文件
	 * @return 下载地址，当前用户信息不存在时返回null
	 */
	public static String getImageDownloadUrl(Context context, String fileName, boolean needDump)
	{
		// Finds the user through the application reached from context; without a logged-in user
		// there is no uid to put in the query.
		RosterElementEntity localUser = MyApplication.from(context).getImManager().getLocalUserInfo();
		// Example: uid "10001", file "th_a.jpg" and needDump false give binaryDownloaderUrl +
		// "?action=image_d&user_uid=10001&file_name=th_a.jpg&need_dump=0", with the values
		// inserted as given.
		return localUser != null
				? AppConfig.binaryDownloaderUrl + "?action=image_d&user_uid=" + localUser.getUser_uid()
					+ "&file_name=" + fileName + "&need_dump=" + (needDump ? "1" : "0")
				: null;
	}

	/** 同 {@link #getImageDownloadUrl(Context, String, boolean)}. */
	public static String getImageDownloadURL(Context context, String fileName, boolean needDump)
	{
		return getImageDownloadUrl(context, fileName, needDump);
	}

	/** 同 {@link #getImageDownloadUrl(Context, String, boolean)}. */
	public static String getImageUrl(Context context, String fileName, boolean needDump)
	{
		return getImageDownloadUrl(context, fileName, needDump);
	}

	/** 同 {@link #getImageDownloadUrl(Context, String, boolean)}. */
	public static String getDownloadPath(Context context, String fileName, boolean needDump)
	{
		return getImageDownloadUrl(context, fileName, needDump);
	}

	/**
	 * 在后台把图片目录中的图片文件上传到服务端，过程及结果通过callback通知.
	 *
	 * @param fileName 图片目录中的图片文件名
	 * @param showProgress 上传时是否显示进度提示
	 */
	public static void processImageUpload(Context context, String fileName
			, Message.SendStatusSecondaryResult callback, boolean showProgress)
	{
		// processing is reported on the calling thread before the task starts. The two execute
		// arguments must stay in the order path, name, which is how doInBackground reads them.
		callback.processing();
		new ImageUploadTask(context, showProgress, callback).execute(getImageDir() + fileName, fileName);
	}

	/**
	 * 上传图片的后台任务：params[0]为文件路径，params[1]为文件名.
	 */
	private static class ImageUploadTask extends ProgressTask
	{
		private final Message.SendStatusSecondaryResult callback;
		/**
		 * Saved in doInBackground so the result log can name the file.
		 */
		private String filePath;

		ImageUploadTask(Context context, boolean showProgress, Message.SendStatusSecondaryResult callback)
		{
			super(context, showProgress);
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Object... params)
		{
			this.filePath = (String) params[0];
			String fileName = (String) params[1];
			RosterElementEntity localUser = MyApplication.getInstance().getImManager().getLocalUserInfo();
			HashMap params1 = new HashMap<>();
			// With no logged-in user, an empty uid is sent and the upload still goes ahead.
			params1.put("user_uid", localUser == null ? "" : localUser.getUser_uid());
			params1.put("file_name", fileName);
			return HttpUploader.upload(this.filePath, fileName, AppConfig.msgImageUploaderUrl, params1);
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// A null or false result from the uploader counts as failure.
			if (result != null && (Boolean) result)
			{
				Log.i(TAG, "【图片上传】图片文件上传成功（" + this.filePath + "）");
				callback.processOk();
			}
			else
			{
				Log.w(TAG, "【图片上传】图片文件上传失败（" + this.filePath + "）");
				callback.processFaild();
			}
		}
	}
}
