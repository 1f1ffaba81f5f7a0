/*
 * Rejects a friend request in the background through MessageSender, using the command body built
 * by FriendReqProcessActivity. The Integer result is reported on the UI thread. Code 0 shows a
 * success toast naming the requester, hands the requester uid back to the caller and closes the
 * screen. Any other code shows a warning toast and leaves the screen open.
 */
package com.renvovan.rbchat.logic.sns_friend;

import com.eva.android.widget.WidgetUtils;
import com.renvovan.rbchat.R;

import java.text.MessageFormat;

import task.BackgroundTask;

import app.chat2.MessageSender;

class RejectFriendTask extends BackgroundTask
{
	final FriendReqProcessActivity owner;

	RejectFriendTask(FriendReqProcessActivity owner)
	{
		this.owner = owner;
	}

	@Override
	protected Integer doInBackgroundImpl(Object... params)
	{
		return MessageSender.rejectFriendRequest(this.owner, owner.buildProcessRequest());
	}
	
	@Override
	protected void onPostExecuteImpl(Object result)
	{
    	onRejectResult((Integer)result);
	}
	
	protected void onRejectResult(Integer result)
	{
		if(result == 0)
		{
			// Both the success and the failure strings are formatted with the nickname as {0} and
			// the uid as {1}.
			WidgetUtils.showToast(this.owner
					, MessageFormat.format(owner.getResString(R.string.sns_friend_request_process_form_refuse_friend_request)
							, owner.friendEntity.getNickname()
							, owner.friendEntity.getUser_uid())
					, WidgetUtils.ToastType.OK);

			// The uid is returned even for a rejection, so FriendsReqListActivity removes the row
			// as well. setResultAndFinish does not finish the screen itself, so finish is called
			// next.
			owner.setResultAndFinish();
			owner.finish();
		}
		else
		{
			WidgetUtils.showToast(this.owner
					, MessageFormat.format(owner.getResString(R.string.sns_friend_request_process_form_refuse_friend_request_failure)
							, owner.friendEntity.getNickname()
							, owner.friendEntity.getUser_uid())
					, WidgetUtils.ToastType.WARN);
		}
	}
}
