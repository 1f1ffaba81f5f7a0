/*
 * Opens a user's profile screen, querying the server when no local data is available.
 * openUserProfile uses the first case that applies: the current user's own screen, a
 * RosterElementEntity passed by the caller, a background UserSearchTask when logged in, or the
 * roster cache when offline. If none applies, it ends with a warning toast. The task looks the
 * user up by mail or uid, refreshes either the roster cache or the recent-chat entry with the
 * loaded data, and opens the profile. If nothing is found it shows an alert; in mail mode the
 * alert offers to send an invitation.
 */
package tasks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.WidgetUtils.ToastType;
import com.eva.android.widget.ProgressDialogTask;
import com.eva.android.widget.alert.AlertDialogs;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.cache.RosterCache;
import com.renvovan.rbchat.logic.more.UserActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import app.image.IntentFactory;

import connection.ConnectionManager;

/**
 * 后台异步加载用户信息的线程。
 */
public class UserSearchTask extends ProgressDialogTask
{
	// 当前查询模式是否是查询邮箱
	private boolean searchByMail = false;
	// 要查询的关键字
	private String searchKeyword = null;
	// 要查询的用户UID
	private String searchExtra = null;
	
	public UserSearchTask(Activity context)
	{
		super(context, context.getString(R.string.general_loading));
	}
	
	/**
	 * 显示用户信息界面。
	 * 
	 * @param context
	 * @param result_user_uid 要显示信息的用户UID
	 * @param result_rosterElement 用户的RosterElementEntity对象（为null时
	 * 			本方法内会起一个异步线程进行向服务器查询）
	 */
	public static void openUserProfile(Activity context, String result_user_uid, RosterElementEntity result_rosterElement)
	{
		// This check comes first, so the user's own profile opens with request code 1 even when a
		// roster entity is also passed.
		if(MyApplication.getInstance().getImManager().isCurrentUser(result_user_uid))
		{
			// 显示的好友是当前用户自己
			context.startActivityForResult(new Intent(context, UserActivity.class), 1);
			return;
		}

		// 显示的是自己的好友信息
		if(result_rosterElement != null)
		{
			context.startActivity(IntentFactory.newFriendInfoIntent(context, result_rosterElement));
			return;
		}
		
		// 只有当前用户已成功登录时才向服务器查询，否则尝试使用本地缓存
		if(!ConnectionManager.getInstance().isLoggedIn())
		{
			// 尝试从本地通讯录好友列表找缓存看看，如果有就拿了去显示
			RosterCache rosterCache = MyApplication.getInstance().getImManager().getCacheProvider();
			// The cache is consulted only when the user is not logged in; when logged in, the
			// server is always queried instead.
			if(rosterCache.hasCachedElement(result_user_uid))
			{
				RosterElementEntity cachedRosterElement = rosterCache.getCachedElement(result_user_uid);
				if(cachedRosterElement != null)
				{
					context.startActivity(IntentFactory.newFriendInfoIntent(context, cachedRosterElement));
					return;
				}
			}
		}
		else
		{
			// 没有好友信息时就异步加载之
			new UserSearchTask(context).startTask(false, null, result_user_uid);
			return;
		}

		WidgetUtils.showActivityToast(context, context.getResources().getString(R.string.chat_message_send_error), ToastType.WARN);
	}
	
	@Override
	protected DataFromServer doInBackgroundImpl(Object... attentions)
	{
		// Arguments are read by position: the mail-mode flag, the keyword, then the uid.
		// openUserProfile passes false, null and the uid, so that path searches by uid only.
		searchByMail = (Boolean)attentions[0];
		searchKeyword = (String)attentions[1];
		searchExtra = (String)attentions[2];
		DataFromServer resultData = HttpRestHelper.submitGetUserInfo(searchByMail, searchKeyword
				, searchExtra);
		return resultData;
	}
	
	@Override
	protected void onPostExecuteImpl(Object result)
	{
		if(result != null)
		{
			// The result is cast to String and parsed; a null parse falls through to the not-found
			// alert.
			String strResult = (String)result;
			RosterElementEntity freshlyLoadedRosterElement = HttpRestHelper.parseRosterElement(strResult);
			if(freshlyLoadedRosterElement != null)
			{
				// 本地通讯录中已有该好友时，用刚从服务器加载的信息更新之
				RosterCache rosterCache = MyApplication.getInstance().getImManager().getCacheProvider();
				// An existing roster entry is replaced with the fresh data. For users not in the
				// roster, only the recent-chat entry's title and avatar file name are refreshed,
				// matched by type 8 and uid.
				if(rosterCache != null && rosterCache.hasCachedElement(freshlyLoadedRosterElement.getUser_uid()))
				{
					rosterCache.addRosterElement(freshlyLoadedRosterElement);
				}
				else
				{
					// 更新最近聊天列表里相应用户的最新信息
					AlarmsProvider alarmsProvider = MyApplication.getInstance().getImManager().getAlarmsProvider();
					if(alarmsProvider != null)
					{
						alarmsProvider.updateAlarmTitleSubtitle(8, freshlyLoadedRosterElement.getUser_uid(), freshlyLoadedRosterElement.getNickname(), freshlyLoadedRosterElement.getUserAvatarFileName(), true);
					}
				}
				
				// 打开该用户的信息界面
				if(this.context != null)
				{
					// The profile opens with the freshly loaded entity even when the user was not
					// stored in the roster.
					this.context.startActivity(IntentFactory.newFriendInfoIntent(this.context, freshlyLoadedRosterElement));
				}
				
				// 处理完毕，接下来就不需要执行总结提示的代码了
				return;
			}
		}
			
		// 未查到用户时给出提示
		if(this.context != null)
		{
			// searchByMail was saved in doInBackgroundImpl, so the alert variant matches the mode
			// of the search that just ran.
			if(searchByMail)
			{
				new AlertDialogs.Builder(this.context).setTitle(R.string.sns_find_firend_form_mail_not_exist)
				.setMessage(R.string.sns_find_firend_form_mail_not_exist_tip)
				.setPositiveButton(R.string.sns_find_firend_form_invite_uid, (dialog, which) ->onInviteClicked(dialog, which))
				.setNegativeButton(R.string.general_back, null)
				.show();
			}
			else
			{
				new AlertDialogs.Builder(this.context).setTitle(R.string.general_tip)
				.setMessage(R.string.sns_find_firend_form_uid_not_exist_tip)
				.setNegativeButton(R.string.general_ok, null)
				.show();
			}
		}
	}

	/**
	 * Opens the mail-invite screen with searchKeyword, the keyword of the mail-mode search that
	 * found nothing.
	 */
	private void onInviteClicked(DialogInterface dialog, int which)
	{
		((Activity)this.context).startActivity(IntentFactory.newInviteFriendByMailIntent((Activity)this.context, searchKeyword));
	}
}
