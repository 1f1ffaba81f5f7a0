/*
 * Opens the group info screen, loading the group from the server when needed. openGroupInfo tries
 * these sources in order: a GroupEntity supplied by the caller, a background GroupInfoTask query
 * when the user is logged in, and the local group cache. If none of them applies, it shows a
 * warning toast. The task fetches the group for groupId and the local uid. When the user is still
 * a member, it refreshes the cache and opens the screen; otherwise it removes the group from the
 * cache and shows an alert, and it also shows the alert when nothing could be parsed.
 */
package tasks;

import android.app.Activity;
import android.util.Log;

import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.WidgetUtils.ToastType;
import com.eva.android.widget.ProgressDialogTask;
import com.eva.android.widget.alert.AlertDialogs;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.GroupCache;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import app.image.IntentFactory;

import connection.ConnectionManager;

/**
 * 后台异步查询群信息的线程。
 */
public class GroupInfoTask extends ProgressDialogTask
{
	private static final String TAG = "d";
	
	/**
	 * Set in doInBackgroundImpl and read later in onPostExecuteImpl for logging.
	 */
	private String groupId = null;
	private String myUserId = null;
	
	public GroupInfoTask(Activity context)
	{
		super(context, context.getString(R.string.general_loading));
	}
	
	/**
	 * 打开群信息界面。
	 * 
	 * @param context
	 * @param groupId 群ID
	 * @param groupEntity 群实体对象，可用于直接显示，有时可避免网络异步加载
	 */
	public static void openGroupInfo(Activity context, String groupId, GroupEntity groupEntity)
	{
		if(groupEntity != null)
		{
			// All three screen-opening paths in this class pass the same request code, 1007.
			context.startActivityForResult(IntentFactory.newGroupInfoIntent(context, groupEntity), 1007);
			return;
		}

		// 只有当前用户已成功登录时才向服务器查询
		if(ConnectionManager.getInstance().isLoggedIn())
		{
			RosterElementEntity localUser = MyApplication.getInstance().getImManager().getLocalUserInfo();
			if(localUser != null)
			{
				// 没有群信息时就异步加载之
				new GroupInfoTask(context).startTask(groupId, localUser.getUser_uid());
				return;
			}
		}

		// 否则尝试从本地找缓存看看，如果有就拿了去显示
		GroupCache cache = MyApplication.getInstance().getImManager().getGroupsProvider();
		if(cache != null)
		{
			GroupEntity ge = cache.findGroup(groupId);
			if(ge != null)
			{
				context.startActivityForResult(IntentFactory.newGroupInfoIntent(context, ge), 1007);
				return;
			}
		}

		// Reached when no entity was given, no task was started, and the cache held no matching
		// group.
		WidgetUtils.showActivityToast(context, context.getResources().getString(R.string.chat_message_send_error), ToastType.WARN);
	}
	
	@Override
	protected DataFromServer doInBackgroundImpl(Object... attentions)
	{
		// attentions[0] must be the group id and attentions[1] the local uid, the order in which
		// openGroupInfo passes them to startTask.
		this.groupId = (String)attentions[0];
		this.myUserId = (String)attentions[1];
		return HttpRestHelper.submitGetGroupInfo(groupId, myUserId);
	}

	@Override
	protected void onPostExecuteImpl(Object result)
	{
		if(result != null)
		{
			// The result is cast to String and parsed; a null parse falls through to the alert at
			// the end.
			GroupEntity groupEntity = HttpRestHelper.parseGroupEntity((String)result);
			if(groupEntity != null)
			{
				if(groupEntity.myselfIsInGroup())
				{
					Log.i(TAG, "\u3010\u67e5\u8be2\u7fa4\u4fe1\u606f\u3011gid="+this.groupId+", myUserId="+this.myUserId+" \u3010\u7ed3\u679c\uff1aYES-\u6211\u5728\u6b64\u7fa4\u5185\u3011(\u5c1d\u8bd5\u66f4\u65b0\u7fa4\u5217\u8868\u7f13\u5b58\u4e2d\u7684\u4fe1\u606f\u4e3a\u6700\u65b0\uff09");

					// The cached copy is replaced with the server's data before the screen opens.
					MyApplication.from(this.context).getImManager().getGroupsProvider().updateGroup(groupEntity);

					((Activity)this.context).startActivityForResult(IntentFactory.newGroupInfoIntent(this.context, groupEntity), 1007);
					// Returning here is what stops the alert below from showing on success.
					return;
				}
				else
				{
					Log.i(TAG, "\u3010\u67e5\u8be2\u7fa4\u4fe1\u606f\u3011gid="+this.groupId+", myUserId="+this.myUserId+" \u3010\u7ed3\u679c\uff1aNO-\u6211\u5df2\u4e0d\u5728\u6b64\u7fa4\u5185\uff01\u3011(\u5c1d\u8bd5\u6e05\u9664\u7fa4\u5217\u8868\u7f13\u5b58\u4e2d\u7684\u8bb0\u5f55\uff09");

					// The group is removed using the id from the server response, and the code
					// then falls through to the alert.
					MyApplication.from(this.context).getImManager().getGroupsProvider().removeGroup(groupEntity.getG_id());
				}
			}
		}

		// 后续的提示代码只有在群信息未处理完才执行
		new AlertDialogs.Builder(this.context).setTitle(R.string.general_tip)
		.setMessageText("\u6ca1\u6709\u67e5\u5230\u8be5\u7fa4\u4fe1\u606f\uff0c\u8be5\u7fa4\u5df2\u89e3\u6563\u6216\u60a8\u5df2\u4e0d\u5728\u7fa4\u5185\uff01")
		.setNegativeButton(R.string.general_ok, null)
		.show();
	}
}
