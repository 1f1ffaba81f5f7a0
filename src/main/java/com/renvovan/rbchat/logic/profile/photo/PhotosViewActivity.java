/*
 * Shows a user's album as a list of photo file names loaded from the server, and opens the full
 * photo when a row is tapped. With the manage flag set, a title-bar button picks an image and
 * passes its Uri to the preview-and-upload screen. When that screen succeeds, this one reports a
 * new count to its caller and reloads the list. The request codes chain the two activity results:
 * REQUEST_PICK leads on to REQUEST_UPLOAD.
 */
package com.renvovan.rbchat.logic.profile.photo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rbchat.logic.profile.ProfileHelper;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.util.ArrayList;

import app.image.IntentFactory;

/**
 * 某用户的个人相册：照片列表，点击查看大图；本人（canMgr）可从手机选图上传。
 */
public class PhotosViewActivity extends ActivityRoot
{
	private static final int REQUEST_PICK = 1;
	private static final int REQUEST_UPLOAD = 2;

	private String photoOfUid = null;
	private boolean canMgr = false;
	private ArrayAdapter<String> adapter = null;

	@Override
	protected void initDataFromIntent()
	{
		// The extras list carries the owner's uid at index 0 and the manage flag at index 1.
		ArrayList extras = IntentFactory.readPhotoOwnerExtras(getIntent());
		photoOfUid = (String) extras.get(0);
		canMgr = (Boolean) extras.get(1);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		ListView listView = new ListView(this);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
		listView.setAdapter(adapter);
		// The adapter holds only file names, so the photo URL is rebuilt from the tapped name, and
		// the manage flag is passed on to the viewer.
		listView.setOnItemClickListener((parent, view, position, id) -> startActivity(IntentFactory.newViewPhotoIntent(this, 0
				, PhotoPathHelper.getPhotoUrl(this, adapter.getItem(position)), null, canMgr, null, null)));
		setContentView(listView);
		setTitle("相册");
		if (canMgr)
		{
			Button upload = getTitleBar().getRightGeneralButton();
			upload.setText("上传");
			upload.setVisibility(View.VISIBLE);
			upload.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK));
		}
	}

	@Override
	protected void loadData()
	{
		new AsyncTask<Void, Void, ArrayList<ArrayList<String>>>()
		{
			@Override
			protected ArrayList<ArrayList<String>> doInBackground(Void... params)
			{
				return ProfileHelper.parseFileList(HttpRestHelper.queryPreviewPhotos(photoOfUid));
			}

			@Override
			protected void onPostExecute(ArrayList<ArrayList<String>> photos)
			{
				// Clearing first makes a reload after an upload replace the rows instead of
				// appending to them; only the first column of each row, the file name, is shown.
				adapter.clear();
				for (ArrayList<String> row : photos)
					adapter.add(row.get(0));
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or upload leaves the list and the result unchanged.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQUEST_PICK && data != null && data.getData() != null)
			startActivityForResult(IntentFactory.newPreviewUploadIntent(this, 0, data.getData().toString(), null), REQUEST_UPLOAD);
		else if (requestCode == REQUEST_UPLOAD)
		{
			// 照片数有变，通知调用方刷新（新的照片数）
			setResult(RESULT_OK, new Intent().putExtra("__current_count_", adapter.getCount() + 1));
			// The count sent to the caller is computed from the list as it stood before this
			// reload, so 3 listed photos report 4.
			loadData();
		}
	}
}
