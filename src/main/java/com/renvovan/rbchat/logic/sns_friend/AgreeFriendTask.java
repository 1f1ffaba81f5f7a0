/*
 * Accepts a friend request off the UI thread. The background step sends the command body from
 * FriendReqProcessActivity.buildProcessRequest through MessageSender. The post-execute step gets
 * back an Integer code: 0 returns the requester uid to the caller and closes the screen, and any
 * other value shows a warning toast and leaves the screen open.
 */
package com.renvovan.rbchat.logic.sns_friend;

import com.eva.android.widget.WidgetUtils;
import com.renvovan.rbchat.R;

import task.BackgroundTask;

import app.chat2.MessageSender;

class AgreeFriendTask extends BackgroundTask
{
	final FriendReqProcessActivity owner;

	AgreeFriendTask(FriendReqProcessActivity owner)
	{
		this.owner = owner;
	}

	@Override
	protected Integer doInBackgroundImpl(Object... params)
	{
		return MessageSender.acceptFriendRequest(this.owner, owner.buildProcessRequest());
	}
	
	@Override
	protected void onPostExecuteImpl(Object result)
	{
    	onAgreeResult((Integer)result);
	}
	
	protected void onAgreeResult(Integer result)
    {
    	if(result == 0)
    	{
    		// setResultAndFinish only stores the result intent, so the finish call after it is
    		// what actually closes the screen.
    		owner.setResultAndFinish();
    		owner.finish();
    	}
    	else
    	{
    		WidgetUtils.showToast(this.owner
    				, this.owner.getResString(R.string.sns_friend_request_process_form_send_request_failure_tip)
    				, WidgetUtils.ToastType.WARN);
    	}
    }
}
