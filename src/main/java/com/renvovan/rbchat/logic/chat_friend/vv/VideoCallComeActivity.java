/*
 * Shows the incoming-call screen with the caller's avatar and nickname, plays a ringtone and
 * requests the call permissions. Accepting runs AcceptCallTask. Tapping reject or denying a
 * permission goes through finish(), which sends a reject instruction to the caller and writes a
 * call record when the send succeeds. finishQuietly, used after accepting, on a caller cancel and
 * on the answer timeout, only stops the ringing. The cancel observer sits on the chat connector
 * only while the screen is resumed.
 */
package com.renvovan.rbchat.logic.chat_friend.vv;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AvatarLoader;
import com.renvovan.rbchat.logic.chat_root.model.VoipRecordMeta;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.permission.PermissionHelper;

import media.CountdownTimer;
import task.BackgroundTask;

import app.image.IntentFactory;
import app.image.SoundEffects;

import app.image2.WindowFlags;

import app.chat2.MessageSender;

/**
 * 视频通话来电等待界面。
 */
public class VideoCallComeActivity extends DataLoadableActivity
{
	/**
	 * Package-visible so AcceptCallTask can log under the same tag.
	 */
	static final String TAG = "VideoCallComeActivity";

    private TextView nickNameView=null;
    private TextView hintView=null;
    private View acceptBtn=null;
    private View rejectBtn=null;
    private ImageView avatarView = null;
    
    /** 来电铃声播放器 */
    MediaPlayer ringPlayer = null;
    
    /** 发送呼叫指令方的好友账号 */
    String friendAccount = null;
    
    // **************************************************************** 通话事件监听
    /** 呼叫方取消呼叫时的通知观察者 */
 	private Observer cancelObserver = (o, arg) -> onCallCanceled(o, arg);
 	
 	/** 来电应答超时计时器：超时未接听则自动结束 */
 	private CountdownTimer askTimer = new CountdownTimer(30000) {
 		// On timeout the screen closes through finishQuietly, so no reject instruction is sent to
 		// the caller.
 		@Override
 		protected void onFinish() {
 			WidgetUtils.showLongToast(VideoCallComeActivity.this.self()
 					, VideoCallComeActivity.this.getResString(R.string.video_call_come_ask_time_out), WidgetUtils.ToastType.WARN);
 			VideoCallComeActivity.this.finishQuietly();
 		}
 	};
    
    // **************************************************************** 实现DataLoadableActivity的父类方法
   	@Override
	protected void initOthers() {
		// do nothing
	}
    
   	/**
   	 * 从Intent中读取呼叫方的好友账号。
   	 */
	@Override
	protected void initDataFromIntent() {
		// initViews and rejectCall both look up friendAccount, so this has to run before them.
		friendAccount = IntentFactory.readFriendUidForInit(getIntent());
	}

	@Override
	protected void initListeners() {
		acceptBtn.setOnClickListener((v) -> onAcceptClick(v));
		rejectBtn.setOnClickListener((v) -> onRejectClick(v));
	}
	
	@Override
	protected DataFromServer queryData(String... params) {
		// Nothing is fetched from a server for this screen.
		return null;
	}

	@Override
	protected void refreshToView(Object dataObject) {

	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.video_call_come_activity_v9);
		setTitle(getResString(R.string.video_call_come_asking));
		
		nickNameView = (TextView)findViewById(R.id.video_call_come_friendNickNameView);
		hintView = (TextView)findViewById(R.id.video_call_come_hintView);

		acceptBtn = findViewById(R.id.video_call_come_acceptBtn);
		rejectBtn = findViewById(R.id.video_call_come_rejectBtn);

		avatarView = (ImageView)this.findViewById(R.id.voipcall_avatarView);
		
		// If the caller is not in the roster cache, the avatar and nickname keep their layout
		// defaults, but the ringtone and permission request still run.
		RosterElementEntity friendInfo = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement(friendAccount);
		if(friendInfo != null)
		{
			// 加载用户的头像
			AvatarLoader.loadAvatarWithContext(VideoCallComeActivity.this, friendInfo.getUser_uid(), friendInfo.getUserAvatarFileName(), this.avatarView
					, 60, R.drawable.default_avatar_yuan_50_3x, true, false);

			nickNameView.setText(friendInfo.getNickname());
		}
		
		showHint(getResString(R.string.video_call_come_invite_to), false);
		
		// 播放来电铃声
		ringPlayer = SoundEffects.playCallingTone(VideoCallComeActivity.this, friendAccount);
		
		this.loadData(false);
		
		// 申请音视频功能所需权限
		requestPermissions();
	}

	
	// **************************************************************** 权限申请
	/**
	 * 申请音视频通话所需的各权限。
	 */
	private void requestPermissions()
	{
		// A grant needs no action; a denial rejects the call automatically.
		PermissionHelper.requestVoipPermissions(self()
				, (o, arg) -> VideoCallComeActivity.onPermissionGranted(o, arg)
				, (o, arg) -> onPermissionDenied(o, arg));
	}

	private static void onPermissionGranted(Observable observable, Object arg)
    {
		// do nothing
    }
	
	/** 动态权限被拒绝时的回调：提示后自动拒绝来电 */
	private void onPermissionDenied(Observable observable, Object arg)
	{
		// arg is expected to be the list of denied permissions, which MessageFormat writes into
		// the localized message.
		List<String> denyPermissions = (List<String>)arg;
		
		String errMsg = MessageFormat.format(getResString(R.string.rb_permission_fail_to_cancel), denyPermissions);
		Log.w(TAG, "[动态权限onDenied]"+errMsg);
		
		WidgetUtils.showLongToast(self(), errMsg, WidgetUtils.ToastType.WARN);
		
		// 自动执行"拒绝"
		rejectBtn.performClick();
	}
	
	// **************************************************************** 事件监听处理（以onXxx命名的方法）
	/** 接听按钮点击事件 */
	private void onAcceptClick(View v) {
		new AcceptCallTask(this).executeTask();
	}

	private void onRejectClick(View v) {
		// Goes through the overridden finish(), so rejecting sends the reject instruction.
		finish();
	}
	
	/** 呼叫方取消呼叫时的回调 */
	private void onCallCanceled(Observable observable, Object extra) {
		// The caller already ended the call, so the screen closes quietly without sending a
		// reject.
		showHint(getResString(R.string.video_call_come_cancle_ask), false);
		finishQuietly();
	}
	
	// **************************************************************** 辅助方法
	/** 结束界面（停止响铃，但不发送拒绝指令）。 */
	public void finishQuietly() {
		// stopRinging(true) skips rejectCall.
		this.stopRinging(true);
		super.finish();
	}

	/** 结束界面（停止响铃并向呼叫方发送拒绝指令）。 */
	@Override
	public void finish() {
		// stopRinging(false) sends the reject instruction in the background before the screen
		// closes.
		this.stopRinging(false);
		super.finish();
	}

	/** 停止超时计时和来电铃声 */
	public void stopRinging(boolean playEndTip) {
		// The timer is cancelled and nulled so a repeated call skips it; when playEndTip is true
		// the method stops only the timer and ringtone and sends nothing.
		if (askTimer != null) {
			askTimer.cancel();
			askTimer = null;
		}
		// 停止来电铃声
		try {
			// A failure to stop the player is only logged, so the rest of the method still runs.
			if (ringPlayer != null)
				ringPlayer.stop();
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		
		// 非静默结束时，向呼叫方发送拒绝指令
		if(!playEndTip)
			this.rejectCall();
	}
	
	/** 向呼叫方发送拒绝指令，成功时同时记录一条话单 */
	private void rejectCall() {
		new BackgroundTask() {
			@Override
			protected void onTaskFinished(Object returnValue) {
				handleResult((Integer) returnValue);
			}

			@Override
			protected Integer doTask(Object... params) {
				// Uses the roster's uid when the caller is cached and falls back to the raw
				// friendAccount otherwise.
				RosterElementEntity fromFriend = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement(friendAccount);
				return MessageSender.sendFriendOp20(self(), fromFriend != null ? fromFriend.getUser_uid() : friendAccount, MyApplication.getInstance().getImManager().getLocalUserInfo().getUser_uid());
			}

			protected void handleResult(Integer returnValue) {
				// The call record is only written when the reject instruction was sent; on failure
				// only the hint changes.
				if (returnValue == 0)
				{
					showHint(getResString(R.string.video_call_come_refuse_invite), false);

					// 发送一条话单信息到本地的聊天记录中
					VoipRecordMeta vrm = new VoipRecordMeta(1, 1);
					MessageSender.sendVoipRecord(MyApplication.getInstance(), friendAccount, vrm, null);
				}
				else
					showHint(getResString(R.string.video_call_come_send_refuse_failure), false);
			}
		}.executeTask();
	}

	/** 更新显示提示文字。 */
	public void showHint(String hint, boolean playEndTip) {
		if (playEndTip)
			SoundEffects.playEndSound(self());

		hintView.setText(hint);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The translucent flags are set before super.onCreate, matching the call screen.
		WindowFlags.setTranslucentStatusBar(this, true);
		WindowFlags.setTranslucentNavigation(this, true);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		// Clearing the observer while paused means a cancel arriving then is not delivered to this
		// screen.
		super.onPause();

		// 注销呼叫取消通知的观察者
		MyApplication.getInstance().getImManager().getChatConnector().setCallCancelObserver(null);
	}

	@Override
	protected void onResume() {
		// The observer is set again on each resume, which replaces the null left by onPause.
		super.onResume();
		
		// 注册呼叫取消通知的观察者：一旦呼叫方主动取消，立即结束本界面
		MyApplication.getInstance().getImManager().getChatConnector().setCallCancelObserver(cancelObserver);
	}
}
