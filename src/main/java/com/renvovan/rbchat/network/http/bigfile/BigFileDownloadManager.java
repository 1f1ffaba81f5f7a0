/*
 * Downloads one large file at a time on a background thread, resuming from a byte offset, and
 * reports events to one observer on the main thread. download, pauseDownload, stopDownload and
 * release end or replace the running job by clearing the worker field. The running thread compares
 * that field with itself under the object's lock before each write and before setting the final
 * status, so a replaced thread stops writing and reports nothing more. refreshStatus recomputes
 * the status from the local file's length when no job is active or paused.
 */
package com.renvovan.rbchat.network.http.bigfile;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.filetransfer.FilePaths;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 大文件的后台下载管理：同一时间只有一个当前下载任务（以文件MD5标识），支持暂停、停止和从本地已下载的长度
 * 续传（下载地址带skip_length）。下载事件在主线程中通知给当前设置的 {@link DownloadObserver}.
 */
public class BigFileDownloadManager
{
	private final static String TAG = BigFileDownloadManager.class.getSimpleName();

	public enum FileStatus
	{
		/** 文件已完整下载 */
		FILE_COMPLETE,
		/** 文件尚未下载完成（且没有在下载） */
		FILE_NOT_COMPLETE,
		/** 文件下载中 */
		FILE_DOWNLOADING,
		/** 文件下载已暂停 */
		FILE_DOWNLOAD_PAUSE
	}

	/** 下载事件的观察者，extra为文件MD5. */
	public static abstract class DownloadObserver
	{
		protected void onPreExecute(String extra) {}
		/** values[0]为下载进度百分比 */
		protected void onProgressUpdate(String extra, Integer... values) {}
		protected void onPause(String extra) {}
		protected void onCancel(String extra) {}
		protected void onPostExecuteSuccess(String extra, String response) {}
		protected void onPostExecuteException(String extra, Exception e) {}
	}

	private final Application application;
	private final OkHttpClient client = new OkHttpClient();
	private final Handler main = new Handler(Looper.getMainLooper());
	private DownloadObserver downloadObserver = null;

	private String fileMd5 = null;
	private String fileName = null;
	private File localFile = null;
	private long fileLength = 0;
	/**
	 * Volatile because the worker thread writes it while callers on other threads read it through
	 * getFileStatus, isDownloading and isPaused.
	 */
	private volatile FileStatus fileStatus = FileStatus.FILE_NOT_COMPLETE;
	/** 当前下载线程，暂停或停止时置null，线程据此结束 */
	private volatile Thread worker = null;

	public BigFileDownloadManager(Application application)
	{
		this.application = application;
	}

	public void setDownloadObserver(DownloadObserver downloadObserver)
	{
		this.downloadObserver = downloadObserver;
	}

	public boolean isCurrentFile(String md5)
	{
		return md5 != null && md5.equals(fileMd5);
	}

	public String getFileName()
	{
		return fileName;
	}

	public FileStatus getFileStatus()
	{
		return fileStatus;
	}

	public boolean isDownloading()
	{
		return fileStatus == FileStatus.FILE_DOWNLOADING;
	}

	public boolean isPaused()
	{
		return fileStatus == FileStatus.FILE_DOWNLOAD_PAUSE;
	}

	/** 不在下载中时，按本地文件的长度重新确定当前文件的状态. */
	public void refreshStatus()
	{
		// Compares exact byte counts: a file holding 1,000 of 1,000 bytes is FILE_COMPLETE, and
		// any other length, shorter or longer, is FILE_NOT_COMPLETE; a running or paused job keeps
		// its status.
		if (localFile != null && !isDownloading() && !isPaused())
			fileStatus = localFile.length() == fileLength ? FileStatus.FILE_COMPLETE : FileStatus.FILE_NOT_COMPLETE;
	}

	/**
	 * 开始下载（成为当前任务），从skipLength处续传到dir/fileName.
	 */
	public synchronized void download(String md5, long skipLength, String dir, String fileName, long fileLength)
	{
		// The previous worker is detached first, so its identity check fails from here on and it
		// neither writes nor reports anything more.
		stopWorker();
		this.fileMd5 = md5;
		this.fileName = fileName;
		this.fileLength = fileLength;
		this.localFile = new File(dir, fileName);
		this.fileStatus = FileStatus.FILE_DOWNLOADING;
		notifyObserver(o -> o.onPreExecute(md5));
		Thread t = new Thread(() -> run(md5, skipLength), "bigfile-download");
		worker = t;
		t.start();
	}

	public synchronized void pauseDownload()
	{
		if (isDownloading())
		{
			stopWorker();
			fileStatus = FileStatus.FILE_DOWNLOAD_PAUSE;
			String md5 = fileMd5;
			notifyObserver(o -> o.onPause(md5));
		}
	}

	/** 停止当前下载（已下载的部分保留，以后可续传），notify为true时通知观察者. */
	public synchronized void stopDownload(boolean notify)
	{
		stopWorker();
		// Only a running or paused job drops to FILE_NOT_COMPLETE; a FILE_COMPLETE status stays,
		// and onCancel is posted even when nothing was running.
		if (isDownloading() || isPaused())
			fileStatus = FileStatus.FILE_NOT_COMPLETE;
		String md5 = fileMd5;
		if (notify)
			notifyObserver(o -> o.onCancel(md5));
	}

	/** 退出登录时释放：停止下载并清除当前任务. */
	public synchronized void release()
	{
		stopDownload(false);
		downloadObserver = null;
		fileMd5 = null;
		fileName = null;
		localFile = null;
		fileStatus = FileStatus.FILE_NOT_COMPLETE;
	}

	/**
	 * The worker stops once it sees the field no longer equal to itself; the interrupt is sent in
	 * addition.
	 */
	private void stopWorker()
	{
		Thread t = worker;
		worker = null;
		if (t != null)
			t.interrupt();
	}

	private void run(String md5, long skipLength)
	{
		Thread self = Thread.currentThread();
		File file = localFile;
		long total = fileLength;
		// A null URL goes to the exception path like any other failure, so the observer gets
		// onPostExecuteException.
		String url = FilePaths.buildDownloadUrl(application, md5, skipLength);
		try
		{
			if (url == null)
				throw new IllegalStateException("no local user");
			file.getParentFile().mkdirs();
			try (Response response = client.newCall(new Request.Builder().url(url).build()).execute())
			{
				if (!response.isSuccessful())
					throw new IllegalStateException("HTTP " + response.code());
				try (InputStream in = response.body().byteStream();
					 OutputStream out = new FileOutputStream(file, skipLength > 0))
				{
					long done = skipLength;
					int lastProgress = -1;
					byte[] buf = new byte[8192];
					int n;
					// The check before the read skips reading once detached; the second check
					// under the lock matters because pauseDownload and stopDownload hold the same
					// lock, so once they return no further chunk reaches the file.
					while (worker == self && (n = in.read(buf)) != -1)
					{
						synchronized (this)
						{
							if (worker != self)
								break;
							out.write(buf, 0, n);
						}
						done += n;
						// Counts from the resume offset: with total 100,000, skipLength 20,000 and
						// one 8,192-byte chunk, done is 28,192 and progress is 2,819,200 / 100,000
						// = 28.
						int progress = total > 0 ? (int) (done * 100 / total) : 0;
						// Posts only when the whole-percent value changes, so the main thread gets
						// one event per percent step instead of one per chunk.
						if (progress != lastProgress)
						{
							lastProgress = progress;
							notifyObserver(o -> o.onProgressUpdate(md5, progress));
						}
					}
				}
			}
			synchronized (this)
			{
				// A job paused, stopped or replaced while finishing returns silently; the caller
				// that detached it has already set the status.
				if (worker != self)
					return;
				worker = null;
				// The end of the stream is reported as success either way; the status still
				// records whether the length matched total.
				fileStatus = file.length() == total ? FileStatus.FILE_COMPLETE : FileStatus.FILE_NOT_COMPLETE;
			}
			notifyObserver(o -> o.onPostExecuteSuccess(md5, file.getAbsolutePath()));
		}
		catch (Exception e)
		{
			synchronized (this)
			{
				if (worker != self)
					return;
				worker = null;
				fileStatus = FileStatus.FILE_NOT_COMPLETE;
			}
			Log.w(TAG, "【大文件下载】" + file + "下载出错：" + e.getMessage());
			notifyObserver(o -> o.onPostExecuteException(md5, e));
		}
	}

	private interface Event
	{
		void on(DownloadObserver o);
	}

	/**
	 * The observer is read when the posted task runs, not when it is posted, so events still
	 * queued after release or setDownloadObserver(null) are dropped.
	 */
	private void notifyObserver(Event event)
	{
		main.post(() -> {
			DownloadObserver o = downloadObserver;
			if (o != null)
				event.on(o);
		});
	}
}
