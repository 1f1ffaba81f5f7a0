/*
 * Downloads an update package behind a non-cancelable progress dialog. start must run on the UI
 * thread, where it builds the dialog and the target file. A worker thread then streams the HTTP
 * body to disk and posts progress. A final main-thread post closes the dialog and either launches
 * the installer or shows a failure toast.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eva.android.widget.WidgetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 新版本安装包的下载：带进度对话框在后台下载到应用的下载目录，完成后打开系统的安装界面.
 */
public class UpdateDownloader
{
	private static final String TAG = UpdateDownloader.class.getSimpleName();

	private final Activity activity;
	private final String versionCode;
	/** 安装包的大小（服务端未给出时为0，以应答的长度为准） */
	private final long fileLength;
	private final String url;
	/**
	 * Every dialog change goes through this main-looper handler, because the worker thread must
	 * not touch views.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());

	public UpdateDownloader(Activity activity, String versionCode, long fileLength, String url)
	{
		this.activity = activity;
		this.versionCode = versionCode;
		this.fileLength = fileLength;
		this.url = url;
	}

	public void start()
	{
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage("正在下载新版本，请稍候...");
		dialog.setCancelable(false);
		dialog.setMax(100);
		dialog.show();
		// Falls back to internal storage when no external files dir is available. The name
		// includes versionCode, so downloading the same version again overwrites the file.
		final File apk = new File(activity.getExternalFilesDir(null) != null ? activity.getExternalFilesDir(null) : activity.getFilesDir()
				, "update_" + versionCode + ".apk");
		new Thread(() -> {
			boolean ok = false;
			try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute())
			{
				if (response.isSuccessful())
				{
					try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(apk))
					{
						// For example, with fileLength 0 and a Content-Length of 2000000, progress
						// is 25 after 500000 bytes. If the length is unknown (-1), the bar stays
						// at 0.
						long total = fileLength > 0 ? fileLength : response.body().contentLength();
						long done = 0;
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) != -1)
						{
							out.write(buf, 0, n);
							done += n;
							if (total > 0)
							{
								int progress = (int) (done * 100 / total);
								// progress is a fresh local for each chunk, so each posted lambda
								// captures its own value.
								main.post(() -> dialog.setProgress(progress));
							}
						}
					}
					// This is reached only after the stream ends normally. A non-success HTTP
					// status skips it and counts as a failure.
					ok = true;
				}
			}
			catch (Exception e)
			{
				Log.w(TAG, "【版本更新】安装包下载失败：" + e.getMessage());
			}
			final boolean success = ok;
			main.post(() -> {
				dialog.dismiss();
				if (success)
					install(apk);
				else
					WidgetUtils.showToast(activity, "新版本下载失败，请稍后再试！", WidgetUtils.ToastType.ERROR);
			});
		}, "update-download").start();
	}

	private void install(File apk)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileOpenHelper.getUri(activity, apk), "application/vnd.android.package-archive");
		// NEW_TASK plus the read grant let the installer activity read the FileProvider Uri.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
