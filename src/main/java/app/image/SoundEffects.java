/*
 * Plays the app's short alert sounds through SoundManager, each from a fixed raw resource. Every
 * method first checks AppForegroundChecker.isForeground and does nothing while the app is in the
 * background. playMsgSound also requires the message tone setting from LoginInfoStore to be on.
 * The two calling-tone methods return a started, looping MediaPlayer, or null when the app is in
 * the background. The other methods play once and return nothing.
 */
package app.image;

import android.content.Context;
import android.media.MediaPlayer;

import com.lanbevex.yzn_pro.R;

import app.util.SoundManager;

public abstract class SoundEffects {

	/**
	 * The player loops until stopped. The returned instance is the caller's only handle to stop
	 * and release it, and the caller has to handle a null result.
	 */
	public static MediaPlayer playCallingTone2(Context context, String url){
		
		// 可以提示的前提是APP当前不能处于在后台
		if(!AppForegroundChecker.isForeground(context))
			return null;
		
		MediaPlayer resultMP = SoundManager.getInstance(context).createPlayer(R.raw.audio_calling2);
		resultMP.setLooping(true);
		resultMP.start();
		return resultMP;
	}
	/**
	 * Same as playCallingTone2 but uses the other calling resource. A null return means the app
	 * was not in the foreground and no sound started.
	 */
	public static MediaPlayer playCallingTone(Context context, String url){
		
		// 可以提示的前提是APP当前不能处于在后台
		if(!AppForegroundChecker.isForeground(context)) {
			return null;
		}

		MediaPlayer resultMP = SoundManager.getInstance(context).createPlayer(R.raw.audio_calling);
		resultMP.setLooping(true);
		resultMP.start();
		return resultMP;
	}
	
	/**
	 * Both conditions are checked, so muting the message tone silences this sound even in the
	 * foreground.
	 */
	public static void playMsgSound(Context context){
		// 可以提示的前提是APP当前不能处于在后台，且“我”页的消息提示音已打开
		if(!AppForegroundChecker.isForeground(context) || !LoginInfoStore.isMsgToneOpen(context))
			return;
		
		SoundManager.getInstance(context).play(R.raw.audio_msg);
	}
	
	public static void playFriendAddedSound(Context context){
		// 可以提示的前提是APP当前不能处于在后台
		if(!AppForegroundChecker.isForeground(context))
			return;
		
		SoundManager.getInstance(context).play(R.raw.audio_new_friend_add_sucess);
	}

	public static void playEndSound(Context context){
		// 可以提示的前提是APP当前不能处于在后台
		if(!AppForegroundChecker.isForeground(context))
			return;
		
		SoundManager.getInstance(context).play(R.raw.audio_playend);
	}

	public static void playPromptSound(Context context){
		// 可以提示的前提是APP当前不能处于在后台
		if(!AppForegroundChecker.isForeground(context))
			return;
		
		SoundManager.getInstance(context).play(R.raw.audio_prompt);
	}
	
	public static void playPointsSound(Context context){
		// 可以提示的前提是APP当前不能处于在后台
		if(!AppForegroundChecker.isForeground(context))
			return;

		SoundManager.getInstance(context).play(R.raw.audio_tojifen);
	}
	
	public static void playRecordingSound(Context context){
		// 可以提示的前提是APP当前不能处于在后台
		if(!AppForegroundChecker.isForeground(context))
			return;
		
		SoundManager.getInstance(context).play(R.raw.audio_voice_recording);
	}

	public static void playVoiceSendSound(Context context){
		// 可以提示的前提是APP当前不能处于在后台
		if(!AppForegroundChecker.isForeground(context))
			return;
		
		SoundManager.getInstance(context).play(R.raw.audio_voice_send);
	}
	
	public static void playVoiceStoppedSound(Context context){
		// 可以提示的前提是APP当前不能处于在后台
		if(!AppForegroundChecker.isForeground(context))
			return;
		
		SoundManager.getInstance(context).play(R.raw.audio_voice_stoped);
	}
}
