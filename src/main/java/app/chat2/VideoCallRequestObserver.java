/*
 * Handles an incoming video call request whose update argument is the caller's uid string. It
 * looks the caller up in the roster cache, then shows a busy prompt if a voice chat or a video
 * call is already running. Otherwise it opens the incoming-call screen only when the caller is
 * cached and online, and an offline or unknown caller is only logged.
 */
package app.chat2;

import android.app.Activity;
import android.util.Log;

import com.lanbevex.yzn_pro.R;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_friend.vv.VideoActivityNew;
import app.call.CallStatus;

import java.text.MessageFormat;
import java.util.Observable;

import app.observer.UpdateObserver;

import app.image.IntentFactory;

public class VideoCallRequestObserver extends UpdateObserver
{
	private final static String logTag = "v";
	/** 当前Activity引用 */
	private Activity activity;

	public VideoCallRequestObserver(Activity activity)
	{
		this.activity = activity;
	}
	@Override
	public void onUpdate(Observable o, Object arg)
	{
		final String A_UID = (String)arg;

		final RosterElementEntity chatFriendInfo = MyApplication.from(activity).getImManager().getCacheProvider().findRosterElement(A_UID);

		// Integer.parseInt throws NumberFormatException for a non-numeric uid, which ends the
		// handler before any prompt is shown.
		System.out.println(">>>>Integer.parseInt(A_UID)=" + Integer.parseInt(A_UID));

		// 【1】正在实时语音聊天中
		if(CallStatus.isVoiceChatting())
		{
			// The message is filled with the caller's nickname with remark plus a trailing space,
			// or an empty string for an unknown caller.
			new com.eva.android.widget.alert.a_2.a_3(activity).l(activity.getString(R.string.general_prompt))
					.e( MessageFormat.format(activity.getString(R.string.video_chat_request_at_real_time_chating), (chatFriendInfo!=null?chatFriendInfo.getNickNameWithRemark()+" ":"")) )
					.j(activity.getString(R.string.general_got_it), null)
					.n();
		}
		// 【2】正在视频聊天中
		else if(VideoActivityNew.isInCall())
		{
			new com.eva.android.widget.alert.a_2.a_3(activity).l(activity.getString(R.string.general_prompt))
					.e( MessageFormat.format(activity.getString(R.string.video_chat_request_at_video_chating), (chatFriendInfo!=null?chatFriendInfo.getNickNameWithRemark()+" ":"")) )
					.j(activity.getString(R.string.general_got_it), null)
					.n();
		}
		else
		{
			// 确保用户A此刻是在线的
			if(chatFriendInfo != null && chatFriendInfo.isOnline())
			{
				Log.i(logTag, "！接收到的视频请求用户的UID是："+A_UID+",user_id="+chatFriendInfo.getUser_uid());

				// The intent uses the roster entry's uid rather than the raw argument.
				activity.startActivity(IntentFactory.newVideoCallComeIntent(activity, chatFriendInfo.getUser_uid()));
			}
			else
			{
				Log.w(logTag, "！！！！！！！！！接收到的视频请求用户的UID是："+A_UID+"，但他现在不在线，视频聊天取消！");
			}
		}
	}
}
