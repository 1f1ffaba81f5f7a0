/*
 * Lists a user's voice recordings from the server and streams one when it is tapped. With the
 * manage flag set, a title-bar button opens a bottom popup that records and uploads a new voice.
 * voiceNames and the adapter are filled together, so a list position indexes the server file name
 * while the adapter shows a numbered label with the rounded duration. A single MediaPlayer is kept
 * and released before each new play and on destroy. After a successful upload the activity reports
 * a new count to its caller and reloads the list.
 */
package com.renvovan.rbchat.logic.profile.voice;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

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
	/**
	 * Runs in parallel with the adapter: entry i is the server file name behind display row i.
	 */
	private final ArrayList<String> voiceNames = new ArrayList<>();
	private ArrayAdapter<String> adapter = null;
	/**
	 * Holds at most one player; it is null when nothing has been started or after it has been
	 * released.
	 */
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
		// The position indexes voiceNames directly because this list has no header rows.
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
				// Both lists are cleared together so that their indexes stay aligned across
				// reloads.
				voiceNames.clear();
				adapter.clear();
				for (ArrayList<String> row : voices)
				{
					voiceNames.add(row.get(0));
					// The second column is a duration in milliseconds, rounded to whole seconds.
					// For example, the row ["a", "2600"] added as the third entry shows 声音3（3秒）,
					// and a row with no duration shows only the number.
					adapter.add("声音" + voiceNames.size() + (row.size() > 1 ? "（" + Math.round(Double.parseDouble(row.get(1)) / 1000) + "秒）" : ""));
				}
			}
		}.execute();
	}

	private void play(String fileName)
	{
		// Releasing the previous player first stops any clip still playing, so two clips do not
		// play over each other.
		stopPlaying();
		player = new MediaPlayer();
		try
		{
			player.setDataSource(AppConfig.binaryDownloaderUrl + "?action=pvoice_d&file_name=" + fileName);
			// Playback starts only after asynchronous preparation finishes, which keeps network
			// buffering off the UI thread.
			player.setOnPreparedListener(MediaPlayer::start);
			player.prepareAsync();
		}
		catch (Exception e)
		{
			// An error raised while setting the source or preparing is reported to the user as a
			// warning toast.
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
		View content = createRecordingPopupView();
		// The last argument makes the window focusable, so the back key and touches outside it
		// dismiss it.
		PopupWindow window = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A one-element array lets the anonymous class set the flag and the dismiss lambda read
		// it; true means the popup closed the window itself.
		final boolean[] closedByPopup = {false};
		VoiceRecordingPopup popup = new VoiceRecordingPopup(this)
		{
			@Override
			protected View findViewById(int resId)
			{
				// The popup's widgets live in the view built here, not in the activity layout, so
				// its lookups are redirected there.
				return content.findViewById(resId);
			}

			@Override
			protected void onUploaded(String voiceID)
			{
				// A null id signals a failed upload, and nothing is reported or reloaded in that
				// case.
				if (voiceID == null)
				{
					WidgetUtils.showToast(PVoiceViewActivity.this, "声音上传失败！", WidgetUtils.ToastType.ERROR);
					return;
				}
				// 声音数有变，通知调用方刷新（新的声音数）
				setResult(RESULT_OK, new Intent().putExtra("__current_count_", voiceNames.size() + 1));
				// With 2 voices listed the caller receives 3, a count computed before this reload
				// replaces the list.
				loadData();
			}

			@Override
			public void dismiss()
			{
				// The flag is set before dismissing so that the dismiss listener can tell this
				// close apart from a back-key or outside dismissal.
				closedByPopup[0] = true;
				window.dismiss();
			}
		};
		// 用户按返回键或点击弹出框外部关闭时，按“取消”处理，结束录音
		window.setOnDismissListener(() -> {
			// Only a dismissal the popup did not start is turned into a click on the cancel
			// button, so a close the popup started itself is not cancelled a second time.
			if (!closedByPopup[0])
				content.findViewById(R.id.main_more_profile_pvoice_recording_popup_btnCalcel).performClick();
		});
		window.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		// Recording starts only after the window is on screen.
		popup.startRecording();
	}

	/**
	 * 录音弹出框：录音中（光效、音量、时长）、发送、取消，各部件的id是VoiceRecordingPopup查找的id.
	 */
	private View createRecordingPopupView()
	{
		// Everything is built in code, and only the ids matter, because the popup finds its parts
		// through the overridden findViewById.
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		root.setBackgroundColor(Color.WHITE);
		// 15 dp is converted to pixels for the current screen density.
		int pad = WidgetUtils.dip2px(this, 15);
		root.setPadding(pad, pad, pad, pad);

		LinearLayout recording = new LinearLayout(this);
		recording.setId(R.id.main_more_profile_pvoice_recording_popup_llRecording);
		recording.setGravity(Gravity.CENTER_VERTICAL);
		ImageView light = new ImageView(this);
		light.setId(R.id.main_more_profile_pvoice_recording_popup_viewLightEfect);
		ImageView volume = new ImageView(this);
		volume.setId(R.id.main_more_profile_pvoice_recording_popup_viewVolumn);
		TextView duration = new TextView(this);
		duration.setId(R.id.main_more_profile_pvoice_recording_popup_viewDuration);
		recording.addView(light);
		recording.addView(volume);
		recording.addView(duration);

		LinearLayout send = new LinearLayout(this);
		send.setId(R.id.main_more_profile_pvoice_recording_popup_llSend);
		TextView sendText = new TextView(this);
		sendText.setText("完成并上传");
		sendText.setPadding(pad, pad, pad, pad);
		send.addView(sendText);

		Button cancel = new Button(this);
		cancel.setId(R.id.main_more_profile_pvoice_recording_popup_btnCalcel);
		cancel.setText("取消");

		root.addView(recording);
		root.addView(send);
		root.addView(cancel);
		return root;
	}

	@Override
	protected void onDestroy()
	{
		// Releasing the player stops any playback when the screen is destroyed.
		stopPlaying();
		super.onDestroy();
	}
}
