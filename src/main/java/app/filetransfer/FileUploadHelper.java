/*
 * Uploads a large file in chunks and mirrors its state on a file Message. The listener built first
 * sets the message's secondary send status and progress, then tells the UploadManager's observer.
 * An AsyncTask then asks the server for breakpoint info off the main thread. In onPostExecute it
 * either reports success at once or queues an UploadTask with the chunk to start from. The
 * caller's observer is told only on success, with null arguments.
 */
package app.filetransfer;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.util.Observer;

import upload.UploadListener;
import upload.UploadManager;
import upload.UploadTask;
import util.StringUtils;

/**
 * 大文件的上传：先向服务端查询断点续传信息，已完整存在的不再上传，否则从服务端已有的块续传（分块上传见
 * {@link UploadManager}）。上传进度和结果反映在文件消息的发送状态上，上传成功后由observer发出文件消息.
 */
public abstract class FileUploadHelper
{
	private static final String TAG = FileUploadHelper.class.getSimpleName();

	public static void upload(final Context context, final String fileName, final String filePath, final String fileMd5
			, final Message message, final Observer observer)
	{
		final UploadManager manager = MyApplication.from(context).getImManager().getUploadTaskManager();
		final RosterElementEntity localUser = MyApplication.from(context).getImManager().getLocalUserInfo();
		final UploadListener listener = new UploadListener()
		{
			@Override
			public void onUploading(String n, String md5, String path, int progress, int cc, int tc)
			{
				// Each progress callback sets secondary status 2 and the percentage on the
				// message; status 3 marks success and 4 marks failure.
				message.setSendStatusSecondary(2);
				message.setSendStatusSecondaryProgress(progress);
				notifyManagerObserver(manager, n, md5, path);
			}

			@Override
			public void onUploadSuccess(String n, String md5, String path, int cc, int tc)
			{
				// Progress is forced to 100 first, because a file already on the server succeeds
				// without any progress callback.
				message.setSendStatusSecondaryProgress(100);
				message.setSendStatusSecondary(3);
				notifyManagerObserver(manager, n, md5, path);
				if(observer != null)
					observer.update(null, null);
			}

			@Override
			public void onPause(String n, String md5, String path, int cc, int tc)
			{
				Log.i(TAG, "【大文件上传】" + n + "已暂停，chunk/chunks=" + (cc - 1) + "/" + tc);
			}

			@Override
			public void onError(String n, String md5, String path, int code, int cc, int tc)
			{
				Log.w(TAG, "【大文件上传】" + n + "上传失败，errorCode=" + code + ", chunk/chunks=" + (cc - 1) + "/" + tc);
				// Besides secondary status 4, the message's main send status becomes 2.
				message.setSendStatusSecondary(4);
				message.setSendStatus(2);
				notifyManagerObserver(manager, n, md5, path);
			}
		};
		// Failure goes through the same listener, so the message shows the error;
		// notifyManagerObserver copes with a null manager.
		if(manager == null || localUser == null)
		{
			listener.onError(fileName, fileMd5, filePath, -1, -1, -1);
			return;
		}
		new AsyncTask<Object, Void, DataFromServer>()
		{
			@Override
			protected DataFromServer doInBackground(Object... params)
			{
				return HttpRestHelper.queryBreakpointInfo(fileMd5, localUser.getUser_uid(), 0);
			}

			@Override
			protected void onPostExecute(DataFromServer result)
			{
				// A null, unsuccessful or empty reply fails the upload, and nothing is retried
				// here.
				if(result == null || !result.isSuccess() || result.getReturnValue() == null)
				{
					listener.onError(fileName, fileMd5, filePath, -1, -1, -1);
					return;
				}
				JSONObject info = HttpRestHelper.parseJsonObject((String) result.getReturnValue());
				String retCode = info.getString("retCode");
				// retCode "1" means the whole file is already stored, so success is reported with
				// -1 chunk counts and nothing is uploaded.
				if("1".equals(retCode))
				{
					listener.onUploadSuccess(fileName, fileMd5, filePath, -1, -1);
					return;
				}
				// Any other code queues a task keyed by the MD5. Only retCode "2" resumes, from
				// chunkCount, with 1 as the fallback passed to parseIntOrDefault: "2" with
				// chunkCount "5" starts at chunk 5, and every other code starts at 1.
				manager.addTask(new UploadTask.Builder()
						.setKey(fileMd5)
						.setFileName(fileName)
						.setFileMd5(fileMd5)
						.setFilePath(filePath)
						.setUploadUrl(AppConfig.bigFileUploaderUrl)
						.setStartChunk("2".equals(retCode) ? StringUtils.parseIntOrDefault(info.getString("chunkCount"), 1) : 1)
						.setListener(listener)
						.build());
			}
		}.execute();
	}

	/**
	 * Passes name, MD5 and path as an Object array, so the manager's observer learns which file
	 * changed; it does nothing without a manager or an observer.
	 */
	private static void notifyManagerObserver(UploadManager manager, String fileName, String fileMd5, String filePath)
	{
		Observer o = manager == null ? null : manager.getObserver();
		if(o != null)
			o.update(null, new Object[]{fileName, fileMd5, filePath});
	}
}
