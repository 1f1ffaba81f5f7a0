/*
 * Uploads a recorded voice file in the background, sending the current user's uid, the file's own
 * name and the duration as form fields. It then passes the stored name, or null on failure, to the
 * subclass on the UI thread. The callback is skipped once the activity is finishing, so subclasses
 * are not called for a screen that is closing.
 */
package com.renvovan.rbchat.logic.profile.voice;

import android.app.Activity;
import android.os.AsyncTask;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.network.http.HttpUploader;

import java.io.File;
import java.util.HashMap;

/**
 * 把录好的声音上传到当前用户的声音相册（MyVoiceUploader）。
 */
public abstract class VoiceUploadTask extends AsyncTask<Void, Void, String>
{
	private final Activity activity;
	private final String filePath;
	private final long duration;

	public VoiceUploadTask(Activity activity, String filePath, long duration)
	{
		this.activity = activity;
		this.filePath = filePath;
		this.duration = duration;
	}

	public void start()
	{
		execute();
	}

	/**
	 * @return 上传成功时为服务端的声音文件名，否则为null
	 */
	@Override
	protected String doInBackground(Void... params)
	{
		RosterElementEntity localUser = MyApplication.getInstance().getImManager().getLocalUserInfo();
		// The server file name is the local file's name: /a/pvoice/b.amr uploads as b.amr, and
		// that name is returned on success.
		String fileName = new File(filePath).getName();
		HashMap<String, String> p = new HashMap<>();
		p.put("user_uid", localUser == null ? "" : localUser.getUser_uid());
		p.put("file_name", fileName);
		p.put("duration", String.valueOf(duration));
		return HttpUploader.upload(filePath, fileName, AppConfig.myVoiceUploaderUrl, p) ? fileName : null;
	}

	@Override
	protected void onPostExecute(String result)
	{
		if (!activity.isFinishing())
			onUploadFinished(result);
	}

	protected abstract void onUploadFinished(String result);
}
