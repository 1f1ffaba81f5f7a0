/*
 * Runs the one-to-one call screen on top of the SDK's VideoActivity. onCreate reads the peer and
 * call type from the Intent and builds the views. It then either answers the call (receiveAction,
 * then audioStart) or places it (requestAction), and registers itself for peer events, which are
 * relayed through a Handler. The voice/video CheckBox and showVoiceChatting/showVideoChatting
 * share the ignoreCheck flag, so a switch made by program logic doesn't send an instruction back
 * to the peer. onResume/onPause pair the wake lock and the call-screen registration, and onDestroy
 * closes the session in the mode held by chatType and clears the static inCall flag.
 */
package com.renvovan.rbchat.logic.chat_friend.vv;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eva.android.widget.DurationTimer;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.VoipRecordMeta;

import helper.ActivityTracker;
import appinfo.AppInfo;
import task.BackgroundTask;

import app.image.SoundEffects;

import app.image2.WindowFlags;

import app.chat2.MessageSender;

import net.x52im.rainbowav.sdk.AccountManager;
import net.x52im.rainbowav.sdk.activity.VideoActivity;
import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;
import net.x52im.rainbowav.sdk.util.NetworkUtil;

import app.call.CallScreen;

/**
 * 1:1音视频通话界面。
 */
public class VideoActivityNew extends VideoActivity implements IReceiveEventListener, CallScreen
{
	
	private static final String TAG = "VideoActivityNew";
    
    /** 标志当前移动端是否正在通话中 */
    private static boolean inCall = false;

    /** 本次通话以哪种音/视频方式进行（1为语音，2为视频） */
    private int chatType = 0;

    /** 是否为接听方 */
    private boolean receive;

    /** 通话对方id */
    private long toAccount;
    
    /** 通话对方头像、昵称等信息 */
    private RosterElementEntity toFriend = null;
    /** 标志当前视频通话界面是否已处于不可见状态(如用户压入后台或手机锁屏时) */
    private boolean paused = false;
    /** 用于在通话时保持屏幕常亮 */
    private PowerManager powerManager = null;
    /**
     * Created in initViews with FULL_WAKE_LOCK but not acquired there; onResume acquires it and
     * onPause releases it, so the screen is kept on only while this activity is in front.
     */
    private PowerManager.WakeLock wakeLock = null;
    /** 视频与只语音的切换Btn */
    private CheckBox videoSwitchBox = null;
    /** 退出通话按钮 */
    private View exitBtn = null;
    
    /** 语音/视频切换或错误等提示信息展现TextView */
    private TextView hintView = null;
    
    /** 视频通话时主界面 */
    private ViewGroup videosContainer = null;
    /** 仅语音通话时的提示界面 */
    private ViewGroup voiceOnlyHint = null;
    /** 视频或语音通话的整体容器布局 */
    private ViewGroup voiceAndVideoLayout = null;
    
    /** 为true表示下次checked事件忽略不处理(此用于避免因本身逻辑处理触发了UI状态切换后引起事件处理反馈回来的死循环) */
    private boolean ignoreCheck = false;
    
    /** 通话计时信息 */
    private TextView timerView = null;
    /** 通话计时器 */
    private DurationTimer callTimer = null;
    
    /** 相机切换btn */
    private ImageView switchCameraBtn;
	
    // ------------------------------------------------------------- 事件监听
    /** 退出通话按钮被点击 */
	private void onExitClick(View v)
	{
		showExitConfirm();
	}
	
	/** 通话方式切换CheckBox的事件监听器 */
	private void onVideoSwitchChanged(CompoundButton buttonView, boolean isChecked) {
		// ignoreCheck is armed by showVoiceChatting/showVideoChatting(true) just before they call
		// setChecked; the callback that call produces lands here and only consumes the flag, so a
		// programmatic switch is not treated as a user toggle.
		if(ignoreCheck)
		{
			ignoreCheck = false;
			return;
		}
		
		// 到这里的处理，则属于用户手动切换时的监听处理
		if(isChecked) {
			// 切换到只语音时
			requestVoiceSwitch();
		} else {
			// Checked means voice only and unchecked means video, so a user uncheck asks the peer
			// to go back to video.
			requestVideoSwitch();
		}
	}
	
	/**
	 * 相机切换按钮被点击了的监听器。
	 * @param v
	 */
	private void onSwitchCameraClick(View v)
	{
		this.switchCamera();
	}
	
	// ------------------------------------------------------------- 通话切换相关处理
	/**
	 * 切换聊天模式。
	 * 
	 * @param b 如果为true表示切换到视频聊天模式，否则为语音聊天模式
	 */
	private void switchChatType(boolean b) {
		// chatType is kept in step with the controller because onDestroy passes it to closeAction;
		// after a switch to voice it is 1, so the session is closed as a voice call.
		if(b) {
			myController.switchVideoChat(toAccount);
			chatType = 2;
		} else {
			myController.switchAudioChat(toAccount);
			chatType = 1;
		}
	}
	
	private void requestVideoSwitch()
	{
		// The switch instruction is sent inside the background task, and handleResult receives its
		// return code.
		new BackgroundTask() {
			@Override
			protected void onTaskFinished(Object returnValue) {
				handleResult((Integer) returnValue);
			}
			@Override
			protected Integer doTask(Object... params) {
				// toFriend is set by readIntentExtras; the listeners that reach this are only
				// bound when onCreate gets past its isFinishing check.
				return MessageSender.sendFriendOp16(VideoActivityNew.this, toFriend.getUser_uid());
			}
			// Passes false to showVideoChatting because the user has already unchecked the box, so
			// no programmatic setChecked, and no flag to swallow it, is needed.
			protected void handleResult(Integer returnValue)
			{
				// 返回码非0，说明指令发送失败
				if(returnValue != 0)
				{
					WidgetUtils.showToast(VideoActivityNew.this
							, getFormattedString(R.string.video_call_send_voice_video_instruct_failure, toFriend.getNickNameWithRemark(), toFriend.getUser_uid(), toFriend.getUser_mail())
							, WidgetUtils.ToastType.WARN);
				}
				
				// 无论指令是否发送成功，都切换到视频界面
				showVideoChatting(false);
			}
		}.executeTask();
	}
	
	/**
	 * Mirror of requestVideoSwitch: sends the voice-only instruction, warns on a nonzero code,
	 * then moves the UI to voice only with ignoreCheck false.
	 */
	private void requestVoiceSwitch()
	{
		new BackgroundTask() {
			@Override
			protected void onTaskFinished(Object returnValue) {
				handleResult((Integer) returnValue);
			}
			@Override
			protected Integer doTask(Object... params) {
				return MessageSender.sendFriendOp15(VideoActivityNew.this, toFriend.getUser_uid());
			}
			protected void handleResult(Integer returnValue)
			{
				// 返回码非0，说明指令发送失败
				if(returnValue != 0)
				{
					WidgetUtils.showToast(VideoActivityNew.this
							, getFormattedString(R.string.video_call_send_voice_instruct_failure, toFriend.getNickNameWithRemark(), toFriend.getUser_uid(), toFriend.getUser_mail())
							, WidgetUtils.ToastType.WARN);
				}
				
				// 无论指令是否发送成功，都切换到只语音界面
				showVoiceChatting(false);
			}
		}.executeTask();
	}
    
    // ------------------------------------------------------------- 内部工具方法
    private String getFormattedString(int resId, Object... formatArgs)
    {
    	// Formats a string resource with the given arguments against this activity's context, for
    	// messages that embed the peer's nickname, uid or mail.
    	return AppInfo.formatString(VideoActivityNew.this, resId, formatArgs);
    }
	
    private void bindListeners()
    {
    	// The view fields are filled by findViewById in initViews, so this must run after those
    	// lookups or the setters hit null.
    	exitBtn.setOnClickListener((v) -> onExitClick(v));

		videoSwitchBox.setOnCheckedChangeListener(
				(buttonView, isChecked) -> onVideoSwitchChanged(buttonView, isChecked)
		);

		switchCameraBtn.setOnClickListener((v1) -> onSwitchCameraClick(v1));
    }
    
    /**
     * 界面初始化。
     */
	private void initViews()
	{
		setContentView(R.layout.video_chatting_activity);
		
		setTitle(getFormattedString(R.string.video_call_title, toFriend.getNickNameWithRemark()));
		
		// 通话计时信息
		timerView = (TextView)findViewById(R.id.video_room_timerView);
		// The timer starts as soon as the views are built, not when the peer connects; its text
		// goes to timerView, and hangUp reads its duration for the call record.
		callTimer = new DurationTimer(this) {
			@Override
			protected void onTimeUpdate(String timeString) {
				timerView.setText(timeString);
	        }
		};
		callTimer.startTiming();
	
		videoSwitchBox = (CheckBox)findViewById(R.id.video_room_videoOrOnlyVoiceSwitchBtn);
		exitBtn = (View)findViewById(R.id.video_room_exitChattingBtn);
		hintView = (TextView)findViewById(R.id.video_room_hintView);
		
		videosContainer = (ViewGroup)findViewById(R.id.video_room_videosAndSoOnMainLL);
		voiceOnlyHint = (ViewGroup)findViewById(R.id.video_room_voiceOnlyHintRL);
		voiceAndVideoLayout = (ViewGroup)findViewById(R.id.video_room_voiceAndVideoRL);
		
		switchCameraBtn = (ImageView)findViewById(R.id.image_switch_camera);
			
		bindListeners();
		
		// 通话进行时，保持屏幕常亮
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // Created here but not acquired; onResume does that.
	    wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,"RainbowChat:My Lock VideoActivityNew");
	    
	}
    
	/**
     * 是否正在通话中。
     * 
     * @return true表示当前正处于音视频通话界面中，否则表示不在通话中
     */
	public static boolean isInCall()
    {
		// Static, so it is shared by all instances: onCreate sets it true before any early finish
		// and onDestroy sets it false, which covers the failure paths too.
		return inCall;
    }
	
	// ------------------------------------------------------------- 事件以onXxx结尾 - UI事件处理
	private void onExitConfirmed(DialogInterface dialog, int which)
	{
		// hangUp sends the hang-up instruction and finishes the screen.
		hangUp();
	}
	
	// ------------------------------------------------------------- 以showXxx、hideXxx等形式结尾的处理
	/**
	 * 显示/更新UI状态提示文字。
	 * 
	 * @param hint 提示文字
	 * @param showToast 是否同时Toast方式显示提示
	 * @param playEndSound 是否同时播放结束提示音
	 */
	public void showHintText(String hint, boolean showToast, boolean playEndSound)
	{
		{
			// The hint text is always replaced; the toast and the end sound are optional.
			hintView.setText(hint);
			if(showToast)
				WidgetUtils.showToast(VideoActivityNew.this, hint, WidgetUtils.ToastType.INFO);
			if(playEndSound)
				 SoundEffects.playEndSound(this);
		}
	}
	
	
	// ------------------------------------------------------------- 通话API
	/**
	 * 切换摄像头API。
	 */
	public void switchCamera() {
		(new VideoActivity.SwitchCameraRunnable(R.id.surface_local)).run();
	}
	
	/**
	 * 切换到视频聊天。
	 */
	@Override
	public void showVideoChatting(boolean ignoreCheck)
	{
		// The flag is stored before setChecked(false) further down, so the listener swallows
		// exactly that one programmatic change; with false the flag is cleared and the box is left
		// as is.
		this.ignoreCheck = ignoreCheck;
		
		// 进入视频聊天时显示本地视频界面
		localSurfaceView.setVisibility(View.VISIBLE);
		
		// 切换到视频状态
		switchChatType(true);
		
		showHint(getString(R.string.video_call_common_hint), false);
		
		// The background colour is one of the visual markers of the mode; showVoiceChatting sets
		// the voice-only colour.
		videosContainer.setBackgroundColor(getResources().getColor(R.color.voip_video_chatting_main_bg));
		
		voiceOnlyHint.setVisibility(View.GONE);
		voiceAndVideoLayout.setVisibility(View.VISIBLE);
		
		// Only a programmatic call moves the box; a user-driven call comes from the listener,
		// where the box already shows the new state.
		if(ignoreCheck)
			videoSwitchBox.setChecked(false);
	}
	
	@Override
	public void showHint(String hint, boolean playEndSound)
	{
		this.showHintText(hint, false, playEndSound);
	}
	
	/**
	 * 切换到只语音聊天API。
	 * @param ignoreCheck true表示由程序逻辑切换（同时同步切换控件的check状态并忽略其事件）
	 */
	@Override
	public void showVoiceChatting(boolean ignoreCheck)
	{
		// Same pattern as showVideoChatting, mirrored: the flag is stored first, and with true the
		// box is then checked.
		this.ignoreCheck = ignoreCheck;
		
		// 切换到只语音时隐藏本地视频界面
		localSurfaceView.setVisibility(View.GONE);
		
		// 切换到只语音状态
		switchChatType(false);
		
		// With ignoreCheck true (program logic) the hint reports that video was closed; otherwise
		// it reports that the user is in a voice-only call.
		showHint(ignoreCheck?getString(R.string.video_call_voice_video_close):getString(R.string.video_call_voice_running), false);
		
		videosContainer.setBackgroundColor(getResources().getColor(R.color.voip_video_chatting_onlyvoice_bg));
		
		voiceOnlyHint.setVisibility(View.VISIBLE);
		voiceAndVideoLayout.setVisibility(View.GONE);
		
		if(ignoreCheck)
			videoSwitchBox.setChecked(true);
	}
	
	// ------------------------------------------------------------- Activity的基本API
	@Override
	public void onBackPressed() {
		// Back does not leave directly; it goes through the same confirmation as the exit button,
		// so leaving always passes through hangUp.
		showExitConfirm();
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		// The window flags are set before super.onCreate so they apply before the SDK activity
		// builds its window.
		WindowFlags.setTranslucentStatusBar(this, true);
		WindowFlags.setTranslucentNavigation(this, true);
		
        super.onCreate(savedInstanceState);
        
		// Registered with the tracker here and removed at the very end of onDestroy.
		ActivityTracker.getInstance().addActivity(VideoActivityNew.this);
        
        inCall = true;

        // 开启硬件加速（FLAG_HARDWARE_ACCELERATED）
        getWindow().setFlags(16777216 ,16777216);
        
        // 从Intent中取得本地账号及好友账号等参数
        readIntentExtras();
        // An invalid call type or friend has already finished the screen.
        if (isFinishing())
        	return;
        
        // 从UI的XML布局文件中收集要操作的各控件
        initViews();
        // 初始化SurfaceView控件
        initGLSurfaceView(R.id.surface_remote);
        // 初始化前置view
        initLocalSurfaceView(R.id.surface_local);

        // 如果当前设备不止一个摄像头，才显示切换摄像头按钮
        if(android.hardware.Camera.getNumberOfCameras() > 1)
        	switchCameraBtn.setVisibility(View.VISIBLE);
        
        // 严格来说这里应该是非空的（如果为空可能是音视频控制器初始化时有问题）
        if(myController == null)
        {
        	// Without a controller there is no camera or audio to drive, so the screen closes
        	// before any call action.
        	Log.e(TAG, "【VV】myController is null");
        	finish();
        	return;
        }
        
        myCamera = myController.getVcCamera();
        if (null == myCamera) 
        {
            Log.e(TAG, "【VV】Create video failed because camera open failed.");
            finish();
            return;
        }
        
        // The -1 default is overwritten by either branch; any nonzero result from receiveAction or
        // requestAction closes the screen below.
        int r = -1;
        if (receive) 
        {// 作为接听者
            // The answering side starts audio right away, while the calling side waits for events
            // 7 or 8 in the handler to start it.
            r = p2pController.receiveAction(AccountManager.myAccount, toAccount, NetworkUtil.getApn(this), chatType, 0);
            if (!audioStart()) {
                Toast.makeText(this,"audioStart fail!",Toast.LENGTH_LONG).show();
                finish();
            }
        } 
        else 
        {
            // 作为发起者
            r = p2pController.requestAction(AccountManager.myAccount, toAccount, NetworkUtil.getApn(this), chatType);
            // The caller sets both flags to true here; the handler's 7/8 branches later start
            // audio and set them back to false.
            myController.mMicphone = true;
            myController.mSound = true;
        }
        
        if (r != 0) 
        {
            Toast.makeText(this, "request or receive fail,errorCode=" + r,Toast.LENGTH_LONG).show();
            Log.e(TAG, "action fail, chatType=" + chatType);
            finish();
            return;
        }
        // Reached only when r is 0, so a failed request or answer never registers for peer events.
        p2pController.registryRequestEventListener(this);
        registerOrientationListener();
        Log.d(TAG, "VideoChatActivity.onCreate...");
    }
	
    @Override
    protected void onDestroy()
    {
    	Log.d(TAG, "VideoChatActivity.onDestroy begin");
    	
        // Unregisters first, then closes the session by chatType; with chatType 0 (an invalid
        // Intent that finished the screen early) neither close branch runs.
        if (this.p2pController != null)
        {
            p2pController.unRegistryRequestEventListener(this);
            if (chatType == 2) 
            {
                p2pController.closeAction(AccountManager.myAccount, toAccount, 2);//关闭双方通话
            }
            else if(chatType == 1) 
            {
                p2pController.closeAction(AccountManager.myAccount, toAccount, 1);//关闭双方通话
            }
        }
        this.release();
        
        inCall = false;
        
        // callTimer is still null when onCreate returned before initViews.
        if (callTimer != null)
        	callTimer.stopTiming();
        
        super.onDestroy();
        Log.d(TAG, "VideoChatActivity.onDestroy end");
        
        ActivityTracker.getInstance().removeActivity(VideoActivityNew.this);
    }
  	
    @Override
    protected void onPause()
    {
    	// Set before super.onPause so onReceiveEvent starts dropping events at once; the current
    	// call screen is then cleared so call events are not routed here while hidden.
    	paused = true;
        super.onPause();
        
        // 停止通话事件监控
        MyApplication.getInstance().getImManager().setCurrentCallScreen(null);
        
        // Pairs with the acquire in onResume.
        wakeLock.release();
    }
    
    /**
     * Called by the p2p controller for each peer event. While paused the event is dropped;
     * otherwise it is packed into a Message (what = event code, with fromAccount and the raw
     * detail bytes in a Bundle) and handed to the handler.
     */
    @Override
	public void onReceiveEvent(int evt, long fromAccount, byte[] data) 
	{
        // 如果UI不可见则不处理
		if(!paused)
		{
			// 转到UI线程中处理
			Message msg = new Message();
			msg.what = evt;
			
			Bundle b = new Bundle();
			b.putLong("fromAccount", fromAccount);
			b.putByteArray("detail", data);
			msg.setData(b);
			
			this.handler.sendMessage(msg);
		}
	}
    
    /**
     * Built with no Looper argument at field initialisation, so it binds to the thread that
     * constructs the activity, and handleMessage runs there.
     */
    private final Handler handler = new Handler()
    {
    	@Override
		public void handleMessage(Message msg) 
    	{
    		Log.d(TAG, "handler.handleMessage|current thread="+Thread.currentThread());
    		
    		// 0 if the bundle has no account; it is only used in log lines.
    		long fromAccount = msg.getData().getLong("fromAccount", 0);
    		
    		// msg.what为onReceiveEvent()收到的事件码
        	switch (msg.what) 
        	{
        		// A failed connection is only logged, and the screen stays open.
        		case -2:
        			Log.d(TAG, "【VV】与对方连接建立失败，通话结束...");
        			break;
        		// Events 7 and 8 both start audio and clear the two controller flags that the
        		// caller branch of onCreate set; only 7 checks for a null controller first.
        		case 7:
        			if(VideoActivityNew.this.myController == null)
        			{
        				Log.e(TAG, "》myController为Null？？");
        				return;
        			}
        			
        			audioStart();
        			myController.mMicphone = false;
                    myController.mSound = false;
        			break;
        		case 8:
        			audioStart();
        			myController.mMicphone = false;
                    myController.mSound = false;
        			break;
        		// The peer rejected a video (10) or voice (11) request; finishing triggers
        		// onDestroy, which closes the session.
        		case 10:
        			Log.d(TAG, fromAccount+"拒绝了视频请求！");
        			VideoActivityNew.this.finish();
        			break;
        		case 11:
        			Log.d(TAG, fromAccount+"拒绝了语音请求！");
        			VideoActivityNew.this.finish();
        			break;
        		// Events 13 to 30 only log what the peer did; the local mode and UI are not
        		// changed here.
        		case 13:
        			Log.d(TAG, fromAccount+"暂停了视频！");
        			break;
        		case 14: 
        			Log.d(TAG, fromAccount+"已继续视频！");
        			break;
        		case 15:
        			Log.d(TAG, fromAccount+"关闭了视频通话！");
        			break;
        		case 18:
        			Log.d(TAG, fromAccount+"关闭了语音通话！");
        			break;
        		case 29:
        			Log.d(TAG, fromAccount+"已切换到语音通话！");
        			break;
        		case 30:
        			Log.d(TAG, fromAccount+"已切换到视频通话！");
        			break;
        		default:
        			break;
            }

    	}
    };
    
	@Override
    protected void onResume()
	{
		// paused is cleared before super.onResume so events are processed again once the screen is
		// visible.
		paused = false;
		{
			startOrientationListener();
		}
		
        super.onResume();
        
        // 启动通话事件监控
        MyApplication.getInstance().getImManager().setCurrentCallScreen(this);

        // Pairs with the release in onPause; the screen is registered as the current call screen
        // just before.
        wakeLock.acquire();
	}
	
    @Override
	protected void onStop() 
    {
		super.onStop();
	}
	
	// ------------------------------------------------------------- 退出通话
	public void showExitConfirm()
	{
		// The positive button leads to hangUp; the negative button has no listener and only
		// dismisses the dialog.
		new AlertDialogs.Builder(this).withTitle(getResources().getString(R.string.general_prompt))
        .withMessage(getResources().getString(R.string.video_call_exit_talking_confirm))
        .withPositiveButton(getResources().getString(R.string.general_ok),
                (dialog, which) -> onExitConfirmed(dialog, which))
        .withNegativeButton(getResources().getString(R.string.general_cancel), null)
        .display();
	}
	
	  // 退出通话
    public void hangUp()
    {
    	try
    	{
    		// 向对方发送挂断指令
    		int code = MessageSender.sendFriendOp14(this, toFriend.getUser_uid(), MyApplication.getInstance().getImManager().getLocalUserInfo().getUser_uid());
    		// A call record and the end sound are only produced when the hang-up instruction was
    		// sent, that is, when the code is 0.
    		if(code == 0)
    		{
    	    	// 发送一条话单信息到本地的聊天记录中
    	    	VoipRecordMeta vrm = new VoipRecordMeta(1, 3, callTimer.getDuration());
    			// The record carries the timer's duration and is written to the local chat history
    			// for this peer.
    			MessageSender.sendVoipRecord(MyApplication.getInstance(), toFriend.getUser_uid(), vrm, null);
    			
    			WidgetUtils.showToast(this, getFormattedString(R.string.video_call_send_exit_instruct, toFriend.getNickNameWithRemark()), WidgetUtils.ToastType.OK);

    			SoundEffects.playEndSound(VideoActivityNew.this);
    		}
    		else
    		{
    			WidgetUtils.showToast(this, getFormattedString(R.string.video_call_send_exit_instruct_failure, toFriend.getNickNameWithRemark(), toFriend.getUser_uid(), toFriend.getUser_mail()), WidgetUtils.ToastType.WARN);
    		}
    		
			// The screen closes whether or not the instruction was sent; only an exception keeps
			// it open, showing the exception message as a toast.
			this.finish();
    	}
    	catch (Exception e) 
    	{
    		WidgetUtils.showToast(this, e.getMessage(), WidgetUtils.ToastType.WARN);
		}
    }
    
    /**
     * 从Intent中读取本次通话的参数，参数无效时结束界面。
     */
    protected void readIntentExtras() 
    {
    	// The defaults are receive true, account 0 and type 0; type 0 fails the check below.
    	receive = super.getIntent().getBooleanExtra("receive", true);				// 是否接听方
        toAccount = super.getIntent().getLongExtra("toAccount", 0);					// 通话对方
        chatType = super.getIntent().getIntExtra("type", 0);	// 通话方式
        
        Log.d(TAG, "【VV】@@@ myAccount=" + AccountManager.myAccount + ",toAccount=" + toAccount + ",mReceive=" + receive + ",chatType=" + chatType);
    	// 通话方式只能是视频（2）或语音（1）
    	if(chatType != 2 && chatType != 1)
    	{
    		// finish() does not stop this method, so the roster lookup still runs; onCreate checks
    		// isFinishing afterwards.
    		WidgetUtils.showLongToast(this, "无效的通话方式！", WidgetUtils.ToastType.ERROR);
    		Log.e(TAG, "无效的通话方式，chatType="+chatType);
    		this.finish();
    	}
    	
    	// The roster is keyed by the account as a decimal string, e.g. toAccount 10001 looks up
    	// "10001".
    	toFriend = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("" + toAccount);
		if(toFriend == null)
		{
    		WidgetUtils.showLongToast(this, "无效的好友信息！", WidgetUtils.ToastType.ERROR);
    		Log.e(TAG, "无效的好友信息，toFriend="+toFriend);
    		this.finish();
		}
    }
}
