/*
 * Fetches the user's friend requests off the main thread and counts those newer than the stored
 * last-read time. When any exist, it posts an add-friend alarm for the newest request and sets the
 * badge to that count. loadRequests is static and can be called without the task.
 */
package tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.util.ArrayList;

import app.image.LoginInfoStore;
import util.StringUtils;

/**
 * 在后台加载发给本用户的加好友请求：有上次查看之后的新请求时，刷新首页的"验证消息"项和角标.
 */
public class FriendsRequestHttp extends AsyncTask<Object, Void, DataFromServer>
{
	private final Context context;

	public FriendsRequestHttp(Context context)
	{
		this.context = context;
	}

	/** 加载本用户收到的加好友请求（最新的在前），无登录用户时返回失败的结果. */
	public static DataFromServer loadRequests(Context context)
	{
		RosterElementEntity localUser = MyApplication.from(context).getImManager().getLocalUserInfo();
		if (localUser == null)
			return DataFromServer.createDefaultFailed();
		return HttpRestHelper.loadFriendRequests(localUser.getUser_uid());
	}

	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		return loadRequests(context);
	}

	@Override
	protected void onPostExecute(DataFromServer result)
	{
		if (result == null || !result.isSuccess())
			return;
		ArrayList<RosterElementEntity> requests = HttpRestHelper.parseFriendRequests((String) result.getReturnValue());
		long lastReadTime = LoginInfoStore.getLastReadTime(context);
		int newCount = 0;
		for (RosterElementEntity r : requests)
			if (StringUtils.parseLong(r.getEx10()) > lastReadTime)
				newCount++;
		if (newCount > 0)
		{
			// Index 0 is the newest because the list comes newest first. With no new requests, the
			// alarm and badge are left as they were.
			RosterElementEntity latest = requests.get(0);
			MyApplication.from(context).getImManager().getAlarmsProvider().addAddFriendCheckAlarm(latest.getUser_uid()
					, latest.getNickname(), StringUtils.parseLong(latest.getEx10()), newCount, true, false);
			MyApplication.from(context).getImManager().getBadgeProvider().setCount(newCount, true);
		}
	}
}
