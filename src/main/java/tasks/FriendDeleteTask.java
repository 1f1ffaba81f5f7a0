/*
 * Deletes a friend on the server in the background and then updates local state. startDelete hands
 * the targets to BackgroundTask.start, and the background step receives them in
 * doInBackgroundImpl. deleteFriendInBackground keeps only the first entry, in targetRoster, and
 * submits the delete request for the local user. onDeleteFriendResult then removes the friend's
 * alarm entry and roster cache entry and reopens the main screen. Because targetRoster is shared
 * between the two phases, one instance serves one deletion.
 */
package tasks;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.WidgetUtils.ToastType;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.cache.RosterCache;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.text.MessageFormat;

import task.BackgroundTask;

/**
 * 在后台异步执行好友删除 Task。
 */
public class FriendDeleteTask extends BackgroundTask
{
	private final static String TAG = "a";

	private final Context context;
	private RosterElementEntity targetRoster = null;
	
	public FriendDeleteTask(Context context)
	{
		this.context = context;
	}

	/**
	 * 开始在后台删除好友（只删除第一个）。
	 */
	public void startDelete(RosterElementEntity... targets)
	{
		// The cast to Object[] passes the array as the varargs list itself, rather than wrapping
		// it as a single element.
		start((Object[]) targets);
	}

	/**
	 * 执行好友删除请求，targetRoster为null时返回null。
	 */
	private DataFromServer requestDeleteFriend(RosterElementEntity targetRoster)
	{
		DataFromServer dfs = null;

		// A null target skips the request, and the resulting null is reported as a failure by
		// onDeleteFriendResult.
		if (targetRoster != null)
		{
			IMClientManager imCManager = MyApplication.from(context).getImManager();
			RosterElementEntity localRosterElement = imCManager.getLocalUserInfo();
			dfs = HttpRestHelper.submitDeleteFriend(localRosterElement.getUser_uid(), targetRoster.getUser_uid());
		}

		return dfs;
	}

	@Override
	protected Object doInBackgroundImpl(Object[] params)
	{
		return this.deleteFriendInBackground((RosterElementEntity[])params);
	}

	@Override
	protected void onPostExecuteImpl(Object value)
	{
		this.onDeleteFriendResult((DataFromServer)value);
	}


	////////////////////////////////////////////////////////// 以下为具体的业务相关方法 //////////////////////////////////////////////////
	
	protected DataFromServer deleteFriendInBackground(RosterElementEntity... attentions)
	{
		DataFromServer R = null;
		if (attentions != null && attentions.length > 0)
		{
			// The target is stored in a field so that onDeleteFriendResult can read its uid and
			// nickname after the background step; entries beyond the first are ignored.
			this.targetRoster = attentions[0];

			R = this.requestDeleteFriend(this.targetRoster);
		}
		
		return R;
	}
	
	protected void onDeleteFriendResult(DataFromServer dfs)
	{
		try
		{
			// A null result (no target or no response) and an unsuccessful result both lead to the
			// failure toast.
			if (dfs != null && dfs.isSuccess())
			{
				AlarmsProvider prd = MyApplication.from(this.context).getImManager().getAlarmsProvider();
				int indexOfAlarm = prd.indexOfAlarm(4, targetRoster.getUser_uid());
				prd.removeAlarmAt(context, indexOfAlarm, true, true, true);
				//// 从缓存中移除
				RosterCache cache = MyApplication.from(context).getImManager().getCacheProvider();
				// The success toast appears only when the cache actually removed the entry; the
				// main screen is reopened either way.
				if(cache != null && cache.removeRosterElement(targetRoster.getUser_uid()))
				{
					WidgetUtils.showToast(context, MessageFormat.format(context.getString(R.string.roster_list_delete_return_success), targetRoster.getNickNameWithRemark()), ToastType.OK);
				}
				//// 让好友列表页面刷新
				Intent intent = new Intent(context.getPackageName()+".main");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // 清除主界面之上的界面（含已删好友的资料页）
				context.startActivity(intent);
			}
			else
			{
				// A null targetRoster or dfs is replaced by an empty string, so both format
				// arguments are non-null.
				WidgetUtils.showToast(context, MessageFormat.format(context.getString(R.string.roster_list_delete_return_failure)
						, targetRoster == null ? "" : targetRoster.getNickNameWithRemark(), dfs == null ? "" : dfs.getReturnValue()), ToastType.WARN);
			}
		}
		catch (Exception e)
		{
			// Exceptions here are only logged, so a failure during cleanup shows the user no
			// message.
			Log.w(TAG, e);
		}
	}
}
