/*
 * Runs a popup that records one voice clip, caps it at 60 seconds and uploads it, passing the
 * result string to onUploaded. Subclasses supply findViewById, dismiss and onUploaded, and
 * findViewById must work during construction because the views are looked up before the
 * constructor returns. startRecording starts the recorder on a background AsyncTask; its
 * onPreExecute shows the recording layout and arms the countdown. The send button, the cancel
 * button, stopRecording and countdown expiry all end in stopRecorder. The recorder object is also
 * the lock that keeps a pending background start and a stop from overlapping.
 */
package com.renvovan.rbchat.logic.profile.voice;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs;
import com.renvovan.rbchat.R;

import media.CountdownTimer;
import media.VoiceRecorder;

import app.image.SoundEffects;
import app.chat.voice.VoiceFileUtils;
import app.chat.voice.VoiceRecordPanel;

import files.FileUtils;

public abstract class VoiceRecordingPopup
{
	private static final String logTag = "c";

	private Activity activity = null;
	private ViewGroup recordingLayout = null;
	private Animation lightRotateAnimation = null;
	private ImageView volumeView = null;
	private ImageView lightEffectView  = null;
	private TextView durationView = null;
	private View sendView = null;
	private Button cancelButton = null;

	/**
	 * Created once in initRecorder and reused for every recording. It is also the monitor that
	 * both startRecording's background work and stopRecording synchronize on, so replacing it
	 * while a start is pending would split that lock.
	 */
	private VoiceRecorder recorder = null;
	/** The background start of the latest recording; a stop before it has run cancels it. */
	private AsyncTask<Object, Void, Boolean> startTask = null;
	
	/**
	 * Non-null only while a 60-second limit is armed; cancelTimeLimit cancels it and sets it back
	 * to null.
	 */
	private CountdownTimer countdown = null;
	
	/**
	 * Subclass hooks: findViewById resolves the popup's views, onUploaded receives the upload
	 * result, and dismiss closes the popup.
	 */
	protected abstract View findViewById(int resId);
	protected abstract void onUploaded(String voiceID);
	public abstract void dismiss();

	/**
	 * findViews must fill sendView and cancelButton before bindListeners dereferences them, so
	 * these three calls can't be reordered freely.
	 */
	public VoiceRecordingPopup(Activity activity)
	{
		this.activity = activity;

		this.initRecorder();
		this.findViews();
		this.bindListeners();
		
		// 清理1小时前的临时录音文件
		VoiceRecordPanel.cleanOldTempFiles(activity, 1 * 3600 * 1000, "temp_");
	}
	
	/**
	 * @param needDeleteFile 停止录音时要不要付带删除录音文件哪？true表示删除，否则为不删除。
	 */
	private void closeRecording(boolean needDeleteFile)
	{
		// 停止录音
		if(needDeleteFile)
			this.stopRecording(true);
		// 关闭popupWindow
		this.dismiss();
	}
	
	/**
	 * A null path means stopRecorder found nothing recording or failed to stop, so a warning toast
	 * replaces the upload. The duration is read from the recorder when the task is created, before
	 * the next recording's reset.
	 */
	private void uploadVoice(String savePath)
	{
		if(savePath != null)
		{
			VoiceUploadTask vcut = new VoiceUploadTask(this.activity, savePath, this.recorder.getDuration())
			{
				@Override
				protected void onUploadFinished(String result)
				{
					// Forwards the upload task's result string unchanged to the subclass hook.
					onUploaded(result);
				}
			};
			vcut.start();
		}
		else
			WidgetUtils.showToast(this.activity, this.activity.getString(R.string.main_more_profile_pvoice_upload_validpath), WidgetUtils.ToastType.WARN);
	}
	
	/**
	 * 显示或隐藏录音提示布局。
	 * @param visible
	 */
	private void setRecordingVisible(boolean visible)
	{
		// Called with true from startRecording's onPreExecute, and with false from stopRecording
		// and from a failed start; the same loaded animation is restarted or cleared each time.
		if (visible)
		{
			// 开始播放录音动画
			this.lightEffectView.startAnimation(this.lightRotateAnimation);
			this.lightRotateAnimation.setInterpolator(new LinearInterpolator());
			this.recordingLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			this.recordingLayout.setVisibility(View.GONE);
			this.lightEffectView.clearAnimation();
			this.lightRotateAnimation.setInterpolator(null);
		}
	}
	
	/**
	 * 开始语音限时器。
	 */
	private void startTimeLimit()
	{
		// 先让可能存在的上一次的计时器停止
		this.cancelTimeLimit();
		// 初始化一个新的计时器（限时60秒）
		this.countdown = new CountdownTimer(60000)
		{
			// audioPath is final so both dialog buttons see the same path. If stopping failed it
			// is null, and choosing send then leads to uploadVoice's warning toast instead of an
			// upload.
			@Override
			protected void onFinish()
			{
				// 停止录音（注意：此处不是调用dismiss()，只是停止录音并隐藏提示布局，因为在确认发送语音前不能把整个浮动布局关闭掉！）
				final String audioPath = stopRecording(false);
				// 给提示用户“录音时间到了！”
				new AlertDialogs.AlertDialogBuilder(activity)
						.setTitle(R.string.general_prompt)
						.setMessage(activity.getString(R.string.main_more_profile_pvoice_upload_timesolong_hint))
						// 确定 -> 发送语音
						.setPositiveButton(activity.getString(R.string.main_more_profile_pvoice_upload_timesolong_send), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								// 关闭popwindow
								dismiss();
								// 发送语音
								uploadVoice(audioPath);
							}
						})
						// 取消 -> 关闭浮动窗口
						.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener()
						{
							// Recording was already stopped in onFinish, so closeRecording(false)
							// only dismisses. The file stays on disk until a later constructor's
							// cleanup removes temp files older than an hour.
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								// 关闭popwindow
								dismiss();
								// 关闭录音界面（不删除录音文件）
								closeRecording(false);
							}
						})
						.show();
			}
		};
	}
	
	/**
	 * 停止录音。
	 * @param needDeleteFile 停止录音时要不要付带删除录音文件哪？true表示删除，否则为不删除。
	 * @return 录音文件路径，未在录音或出错时返回null
	 */
	private String stopRecorder(boolean needDeleteFile)
	{
		// 取消可能存在的录音时间限时器
		this.cancelTimeLimit();
		// 停止录音
		if (this.recorder.isRecording())
		{
			try
			{
				// The path is returned even after needDeleteFile removed the file. A failed delete
				// is only logged and does not change the return value.
				String outPath = this.recorder.stopRecording();
				// 如果需要删除录音文件
				if (needDeleteFile)
				{
					// 删除录音文件（在确认取消录播的情况下）
					try
					{
						FileUtils.deleteFile(outPath);
					}
					catch (Exception e)
					{
						Log.e(logTag, e.getMessage(), e);
					}
				}
				return outPath;
			}
			catch (Exception e)
			{
				Log.e(logTag, "停止录音时出错了：" + e.getMessage(), e);
				// Any exception while stopping yields null, which uploadVoice turns into a warning
				// toast.
				return null;
			}
		}
		// Also the result when stopRecording cancelled a start before its background work began
		// recording.
		return null;
	}
	
	/**
	 * 取消语音限时器。
	 * 注意：调用本方法不会停止录音！因为本方法不一定是在停止录音是需要调用的哪。
	 */
	private void cancelTimeLimit()
	{
		// With no timer armed this does nothing. Clearing the field means a second call never
		// cancels the same timer twice.
		if (this.countdown != null)
		{
			this.countdown.cancel();
			this.countdown = null;
		}
	}
	
	protected void bindListeners()
	{
		// 停止录音并立即发送
		this.sendView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendRecording();
			}
		});
		// 取消录音
		this.cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeRecording(true);
			}
		});
	}

	protected void findViews()
	{
		// 录音音量显示的UI组件列表初始化
		this.recordingLayout = (ViewGroup) findViewById(R.id.main_more_profile_pvoice_recording_popup_llRecording);
		// Loaded once here and reused by setRecordingVisible for every recording.
		this.lightRotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.chatting_list_view_voice_recording_light_rotate);
		// 发送按钮
		this.sendView = findViewById(R.id.main_more_profile_pvoice_recording_popup_llSend);
		// 音量绘制
		this.volumeView = (ImageView) findViewById(R.id.main_more_profile_pvoice_recording_popup_viewVolumn);
		this.lightEffectView  = (ImageView) findViewById(R.id.main_more_profile_pvoice_recording_popup_viewLightEfect);
		this.durationView = (TextView) findViewById(R.id.main_more_profile_pvoice_recording_popup_viewDuration);
		// 取消按钮
		this.cancelButton = (Button) findViewById(R.id.main_more_profile_pvoice_recording_popup_btnCalcel);
	}
	
	protected void initRecorder()
	{
		// The anonymous subclass routes duration and volume updates to durationView and volumeView
		// through the VoiceRecordPanel helpers.
		this.recorder = new VoiceRecorder(this.activity)
		{
			@Override
			protected void onDurationUpdate(long duration)
			{
				// 设置显示录音时长的UI文本框
				VoiceRecordPanel.showDuration(VoiceRecordPanel.TIME_FORMAT, durationView, duration);
			}

			@Override
			protected void onVolumeUpdate(double volume)
			{
				VoiceRecordPanel.setVolumeLevelImage(volumeView, volume);
			}
		};
	}

	/**
	 * 此方法在用户在录音时点击“发送”按钮所调用。
	 *  注意：本方法不同于 stopRecording(boolean needDeleteFile) 方法之处在于：
	 *  本方法默认是类似“点击确定/发送按钮”的语意，此时默认最终是需要把录音文件发送出去的；
	 *  而后者是类似点击“取消”按钮的语意，默认需要删除录制出来的语音文件。
	 */
	public void sendRecording()
	{
		// 停止录音并隐藏提示布局
		String savePath = this.stopRecording(false);
		// 关闭浮动窗口
		this.dismiss();
		// 上传语音到服务器
		this.uploadVoice(savePath);
	}
	
	/**
	 * 此方法在用户在录音时点击“取消”按钮所调用。
	 * 注意：本方法不同于 sendRecording() 方法之处在于：
	 * 本方法默认是类似“点击取消按钮”的语意，此时默认全程是不需要把录音文件发送出去的；
	 * 而后者是类似点击“确定/发送”按钮的语意，默认需要保留录制出来的语音留作它用。
	 * 
	 * @param needDeleteFile true表示需要删除录制的文件，否则表示保留录制的文件
	 */
	public String stopRecording(boolean needDeleteFile)
	{
		String savePath;
		// A pending start is cancelled inside the recorder lock. Its background thread checks
		// isCancelled inside the same lock, so it can't begin recording after this stop. A start
		// already holding the lock finishes first, and stopRecorder then sees it recording and
		// stops it.
		synchronized (recorder) {
			if (startTask != null)
				startTask.cancel(false);
			savePath = this.stopRecorder(needDeleteFile);
		}
		// 关闭提示布局
		this.setRecordingVisible(false);
		// 重置显示时间
		VoiceRecordPanel.showDuration(VoiceRecordPanel.TIME_FORMAT, this.durationView, 0);
		
		return savePath;
	}
	
	/**
	 * 开始录音。
	 */
	public void startRecording()
	{
		// onPreExecute runs on the UI thread: it stops any earlier recording, resets the recorder,
		// shows the layout and arms the timer. Only then does doInBackground start the recorder
		// off the UI thread.
		AsyncTask<Object, Void, Boolean> t = new AsyncTask<Object, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Object... params)
			{
				try
				{
					// 文件完整保存路径=录音文件存储目录路径+当前时间戳
					String path = VoiceStorage.getDir(activity)+VoiceFileUtils.toVoiceFileName("temp_" + String.valueOf(System.currentTimeMillis()));
					synchronized (recorder) {
						if (!isCancelled())
							recorder.startRecording(path);
					}
					// Returns true even when the task was cancelled and startRecording was
					// skipped; handleResult treats that as success and does nothing.
					return true;
				}
				catch (Exception e)
				{
					Log.e(logTag, "开启录音时出错了：" + e.getMessage(), e);
				}
				return false;
			}

			protected void handleResult(Boolean result)
			{// 开始录音成功
				// Only an explicit false, from an exception while building the path or starting,
				// reaches the failure branch; null and true count as success.
				if(result == null || result)
				{}
				else
				{// 取消可能存在的录音时间限时器
					// The timer armed in onPreExecute is cancelled here, or onFinish would later
					// fire for a recording that never started.
					cancelTimeLimit();

					// 关闭提示布局
					setRecordingVisible(false);

					// 提示用户“开始失败了！”
					new AlertDialogs.AlertDialogBuilder(activity)
							.setTitle(R.string.general_prompt)
							.setMessage(activity.getString(R.string.main_more_profile_pvoice_upload_startfaild))
							.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
									// 停止录音并删除录音文件
									stopRecording(true);
									// 关闭浮动窗口
									dismiss();
								}
							}).show();
				}
			}

			// AsyncTask skips onPostExecute for a cancelled task, so a start cancelled by
			// stopRecording never reaches handleResult.
			@Override
			protected void onPostExecute(Boolean result)
			{
				this.handleResult(result);
			}

			@Override
			protected void onPreExecute()
			{
				// 停止可能存在的上一次录音
				stopRecorder(false);
				// 重置录音实例
				recorder.reset();
				// 设置显示录音时长的UI文本框
				VoiceRecordPanel.showDuration(VoiceRecordPanel.TIME_FORMAT, durationView, recorder.getDuration());
				// 显示音量布局
				setRecordingVisible(true);
				// 播放开启录音提示声音
				SoundEffects.playRecordingSound(activity);
				
				// 开始语音限时器
				startTimeLimit();
			}
		};

		// Only the latest task is kept, so stopRecording can cancel only the most recent start.
		startTask = t;
		t.execute();
	}

}
