/*
 * Runs each added UploadTask on one worker thread, in the order added, reading the file chunk by
 * chunk from startChunk and posting each chunk to the task's URL with OkHttp. Listener callbacks
 * are posted to the main thread. A task's key stays in the map from addTask until finish, so a
 * duplicate key is ignored only while that upload is queued or running.
 */
package upload;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.RandomAccessFile;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 分块上传（大文件、短视频）的任务管理：任务按key去重，在后台逐个执行。每块以POST提交到任务的上传地址
 * （参数file_md5、file_name、chunk、chunk_count在地址中，块内容为请求体），服务端据此拼出完整文件，
 * 中断后可从服务端已收到的块数续传.
 */
public class UploadManager
{
	private static final String TAG = UploadManager.class.getSimpleName();
	/** 每块的大小：512KB */
	public static final int CHUNK_SIZE = 512 * 1024;

	private static final MediaType OCTET = MediaType.get("application/octet-stream");
	private final OkHttpClient client = new OkHttpClient();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Map<String, UploadTask> tasks = new ConcurrentHashMap<>();
	/** 上传进度的界面观察者（聊天界面刷新消息的上传状态） */
	private Observer observer = null;

	public UploadManager(Application application)
	{
	}

	public boolean containsTask(String key)
	{
		return key != null && tasks.containsKey(key);
	}

	public void addTask(UploadTask task)
	{
		if (containsTask(task.key))
			return;
		tasks.put(task.key, task);
		worker.execute(() -> run(task));
	}

	public Observer getObserver()
	{
		return observer;
	}

	public void setObserver(Observer observer)
	{
		this.observer = observer;
	}

	private void run(UploadTask task)
	{
		// Declared outside the try so the catch can report the chunk that failed, which is where a
		// resume should start.
		int chunk = task.startChunk;
		// Stays 1 if the file cannot be opened or measured.
		int total = 1;
		try (RandomAccessFile file = new RandomAccessFile(task.filePath, "r"))
		{
			long length = file.length();
			// Rounds up: 1,300,000 bytes gives 3 chunks, the last one 251,424 bytes long, and an
			// empty file still counts as one empty chunk.
			total = (int) Math.max(1, (length + CHUNK_SIZE - 1) / CHUNK_SIZE);
			for (; chunk <= total; chunk++)
			{
				long offset = (long) (chunk - 1) * CHUNK_SIZE;
				byte[] bytes = new byte[(int) Math.min(CHUNK_SIZE, length - offset)];
				file.seek(offset);
				file.readFully(bytes);
				String url = Uri.parse(task.uploadUrl).buildUpon()
						.appendQueryParameter("file_md5", task.fileMd5)
						.appendQueryParameter("file_name", task.fileName)
						.appendQueryParameter("chunk", String.valueOf(chunk))
						.appendQueryParameter("chunk_count", String.valueOf(total))
						.build().toString();
				Request request = new Request.Builder().url(url).post(RequestBody.create(bytes, OCTET)).build();
				try (Response response = client.newCall(request).execute())
				{
					if (!response.isSuccessful())
					{
						// A non-2xx reply stops the upload and reports the HTTP code together with
						// the rejected chunk number.
						finish(task, response.code(), chunk, total);
						return;
					}
				}
				final int done = chunk, t = total;
				main.post(() -> task.listener.onUploading(task.fileName, task.fileMd5, task.filePath, done * 100 / t, done + 1, t));
			}
			// currentChunk total + 1 tells the listener no chunk is left. A startChunk past total
			// skips the loop and succeeds at once.
			finish(task, 0, total + 1, total);
		}
		catch (Exception e)
		{
			Log.w(TAG, "【分块上传】" + task.filePath + "上传出错：" + e.getMessage());
			finish(task, -1, chunk, total);
		}
	}

	/** 任务结束：code为0表示成功，否则为错误码. */
	private void finish(UploadTask task, int code, int chunk, int total)
	{
		// Removed before the callback is posted, so the listener can re-add the same key right
		// away.
		tasks.remove(task.key);
		main.post(() -> {
			if (code == 0)
				task.listener.onUploadSuccess(task.fileName, task.fileMd5, task.filePath, chunk, total);
			else
				task.listener.onError(task.fileName, task.fileMd5, task.filePath, code, chunk, total);
		});
	}
}
