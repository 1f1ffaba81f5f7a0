/*
 * Accepts an incoming call for VideoCallComeActivity. When the task starts, it stops the ring
 * player. In the background it looks up the caller in the roster cache and starts the video chat
 * session, named by the cached nickname or, if the lookup misses, by the raw account. When it
 * finishes, it shows a result hint and closes the incoming-call screen through finishQuietly, so
 * accepting never sends the reject instruction.
 */
package com.renvovan.rbchat.logic.chat_friend.vv;

import android.util.Log;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;

import task.BackgroundTask;

import session.ImSessionManager;

/**
 * 接听来电的后台任务。
 */
class AcceptCallTask extends BackgroundTask 
{
	final VideoCallComeActivity _vvca;
	
	AcceptCallTask(VideoCallComeActivity vvca) {
		this._vvca = vvca;
	}

	@Override
	protected void onTaskFinished(Object returnValue) {
		onAcceptResult((Integer) returnValue);
	}

	@Override
	protected void onTaskStarting() {
		// 停止来电铃声
		try {
			if (_vvca.ringPlayer != null)
				_vvca.ringPlayer.stop();
		} catch (Exception e) {
			Log.w(VideoCallComeActivity.TAG, e);
		}
	}

	@Override
	protected Integer doTask(Object... params) {
		RosterElementEntity fromFriend = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement(_vvca.friendAccount);

		ImSessionManager.startVideoChat(_vvca.self(), 2
				, Long.parseLong(_vvca.friendAccount)
				, fromFriend != null ? fromFriend.getNickname() : _vvca.friendAccount);

		return 0;// 0表示成功
	}

	protected void onAcceptResult(Integer returnValue)
	{
		if(returnValue == 0)
			_vvca.showHint(_vvca.getResString(R.string.video_call_come_received), false);
		else
			_vvca.showHint(_vvca.getResString(R.string.video_call_come_receive_failure), false);


        _vvca.finishQuietly();
	}
}
