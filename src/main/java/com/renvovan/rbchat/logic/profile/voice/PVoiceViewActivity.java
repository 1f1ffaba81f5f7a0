package com.renvovan.rbchat.logic.profile.voice;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.profile.ProfileHelper;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.util.ArrayList;

import app.image.IntentFactory;

/**
 * 某用户的声音相册：声音列表，点击播放；本人（canMgr）可录制并上传新的声音。
 */
public class PVoiceViewActivity extends ActivityRoot
{
	private String voiceOfUid = null;
	private boolean canMgr = false;
	private final ArrayList<String> voiceNames = new ArrayList<>();
	private ArrayAdapter<String> adapter = null;
	private MediaPlayer player = null;

	@Override
	protected void initDataFromIntent()
	{
		ArrayList extras = IntentFactory.readPhotoPermissionExtras(getIntent());
		voiceOfUid = (String) extras.get(0);
		canMgr = (Boolean) extras.get(1);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		ListView listView = new ListView(this);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) -> play(voiceNames.get(position)));
		setContentView(listView);
		setTitle("声音");
		if (canMgr)
		{
			Button record = getTitleBar().getRightGeneralButton();
			record.setText("录音");
			record.setVisibility(View.VISIBLE);
			record.setOnClickListener(v -> showRecordingPopup());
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
				return ProfileHelper.parseFileList(HttpRestHelper.queryPVoices(voiceOfUid));
			}

			@Override
			protected void onPostExecute(ArrayList<ArrayList<String>> voices)
			{
				voiceNames.clear();
				adapter.clear();
				for (ArrayList<String> row : voices)
				{
					voiceNames.add(row.get(0));
					adapter.add("声音" + voiceNames.size() + (row.size() > 1 ? "（" + Math.round(Double.parseDouble(row.get(1)) / 1000) + "秒）" : ""));
				}
			}
		}.execute();
	}

	private void play(String fileName)
	{
		stopPlaying();
		player = new MediaPlayer();
		try
		{
			player.setDataSource(AppConfig.binaryDownloaderUrl + "?action=pvoice_d&file_name=" + fileName);
			player.setOnPreparedListener(MediaPlayer::start);
			player.prepareAsync();
		}
		catch (Exception e)
		{
			WidgetUtils.showToast(this, "无法播放此声音！", WidgetUtils.ToastType.WARN);
		}
	}

	private void stopPlaying()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void showRecordingPopup()
	{
		View content = getLayoutInflater().inflate(R.layout.main_more_profile_pvoice_recording_popup, null);
		PopupWindow window = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		VoiceRecordingPopup popup = new VoiceRecordingPopup(this)
		{
			@Override
			protected View findViewById(int resId)
			{
				return content.findViewById(resId);
			}

			@Override
			protected void onUploaded(String voiceID)
			{
				if (voiceID == null)
				{
					WidgetUtils.showToast(PVoiceViewActivity.this, "声音上传失败！", WidgetUtils.ToastType.ERROR);
					return;
				}
				// 声音数有变，通知调用方刷新
				setResult(RESULT_OK);
				loadData();
			}

			@Override
			public void dismiss()
			{
				window.dismiss();
			}
		};
		window.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		popup.startRecording();
	}

	@Override
	protected void onDestroy()
	{
		stopPlaying();
		super.onDestroy();
	}
}
