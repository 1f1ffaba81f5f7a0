/*
 * Previews an image chosen by Uri and, once the user confirms, uploads it to the current user's
 * album. The upload copies the content into a cache file named from the user's uid and the current
 * time, posts that file with the uid and file name, and then deletes the copy. On the UI thread
 * the screen either finishes with RESULT_OK or shows a toast and re-enables the button.
 */
package com.renvovan.rbchat.logic.profile.photo;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.network.http.HttpUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * 预览选中的图片，确认后上传到当前用户的相册（MyPhotoUploder）。__imageData__为图片的Uri。
 */
public class PreviewAndUploadActivity extends ActivityRoot
{
	private Uri imageUri = null;
	private Button uploadButton = null;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// The Uri arrives as a string extra, and Uri.parse needs a non-null string, so the extra
		// is required.
		imageUri = Uri.parse(getIntent().getStringExtra("__imageData__"));
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageURI(imageUri);
		setContentView(imageView);
		setTitle("上传照片");
		uploadButton = getTitleBar().getRightGeneralButton();
		uploadButton.setText("上传");
		uploadButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initListeners()
	{
		uploadButton.setOnClickListener(v -> upload());
	}

	private void upload()
	{
		// Disabling the button blocks a second concurrent upload until this one reports back.
		uploadButton.setEnabled(false);
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				RosterElementEntity localUser = MyApplication.getInstance().getImManager().getLocalUserInfo();
				// For example, uid 1001 at time 123456 ms gives 1001_123456.jpg; with no local
				// user the uid prefix is dropped.
				String fileName = (localUser == null ? "" : localUser.getUser_uid() + "_") + System.currentTimeMillis() + ".jpg";
				File tmp = new File(getCacheDir(), fileName);
				// The picked content is copied into a real file because the uploader takes a file
				// path; any read or write error returns false before a request is sent.
				try (InputStream in = getContentResolver().openInputStream(imageUri); OutputStream out = new FileOutputStream(tmp))
				{
					byte[] buf = new byte[8192];
					// Copies in 8 KB blocks until read returns 0 or -1 at the end of the stream.
					for (int n; (n = in.read(buf)) > 0; )
						out.write(buf, 0, n);
				}
				catch (Exception e)
				{
					return false;
				}
				HashMap<String, String> p = new HashMap<>();
				p.put("user_uid", localUser == null ? "" : localUser.getUser_uid());
				p.put("file_name", fileName);
				boolean ok = HttpUploader.upload(tmp.getAbsolutePath(), fileName, AppConfig.myPhotoUploaderUrl, p);
				// The temporary copy is removed whether or not the upload succeeded.
				tmp.delete();
				return ok;
			}

			@Override
			protected void onPostExecute(Boolean ok)
			{
				if (ok)
				{
					setResult(RESULT_OK);
					finish();
				}
				else
				{
					WidgetUtils.showToast(PreviewAndUploadActivity.this, "照片上传失败！", WidgetUtils.ToastType.ERROR);
					uploadButton.setEnabled(true);
				}
			}
		}.execute();
	}
}
