/*
 * Shows the info screen for a one-to-one chat with the user whose uid and nickname come from the
 * intent. From this screen the user can mute or pin the chat, search or clear its history, report,
 * open the peer's profile or start a group chat. initDataFromIntent fills uid and nickname,
 * initViews binds the widgets and bindListeners wires them. onResume calls refreshInfo on every
 * resume, which reloads the roster entry, avatar and switch states. Whether the uid is in the
 * roster cache decides the chat type (4 or 8) used for pinning and clearing, and whether a group
 * can be created. Clearing history runs in a background ProgressDialogTask and reports the result
 * with a toast.
 */
package com.renvovan.rbchat.logic.sns_friend;

import com.renvovan.rbchat.IMClientManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.ProgressDialogTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.cache.AvatarLoader;
import com.renvovan.rbchat.logic.search.content.MsgSummaryContent;
import com.renvovan.rbchat.logic.search.model.MsgSummaryContentDTO;
import com.renvovan.rbchat.logic.sns_group.GroupsFragment;

import tasks.UserSearchTask;

import java.util.ArrayList;

import app.image.IntentFactory;
import app.image.LoginInfoStore;
import app.image.UiHelper;
import util.StringUtils;

/**
 * 单聊的聊天信息界面.
 */
public class ChatInfoActivity extends ActivityRoot
{
	private static String logTag = ChatInfoActivity.class.getSimpleName();

	private TextView nickNameView = null;
	private ImageView avatarImageView = null;
	private TextView guestFlagView = null;
	private ImageView createGroupImageView = null;
	private Button searchMsgHistoryBtn = null;
	private Button clearMsgHistoryBtn = null;
	private Button reportBtn = null;
	private Button msgNoPromptBtn = null;

	private CheckBox msgNoPromptSwitch = null;
	private Button topBtn = null;
	private CheckBox topSwitch = null;
	
	private String uid = null;
	private String nickname = null;

 	@Override
 	protected void initDataFromIntent() {
 		// The extras list holds the uid at index 0 and the nickname at index 1; a missing value
 		// leaves a field null, which refreshInfo treats as invalid data.
 		ArrayList infos = IntentFactory.readChatInfoExtras(getIntent());
		uid = (String) infos.get(0);
		nickname = (String) infos.get(1);
 	}
 	
	@Override
	protected void bindListeners()
	{
		this.avatarImageView.setOnClickListener((view) -> {
			UserSearchTask.openUserProfile(self(), uid, null);
		});

		// The row button only flips the switch, so the switch listener below is the one place that
		// stores the setting.
		this.msgNoPromptBtn.setOnClickListener((view) -> {
			msgNoPromptSwitch.setChecked(!msgNoPromptSwitch.isChecked());
		});

		// A checked switch means muted, so the stored "tone open" flag is the inverse of
		// isChecked.
		this.msgNoPromptSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			LoginInfoStore.setMsgToneOpen(self(), !isChecked, uid);
		});

		this.topBtn.setOnClickListener((view) -> {
			topSwitch.setChecked(!topSwitch.isChecked());
		});

		this.topSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// The chat type is recomputed on every toggle: 4 while the uid is in the roster cache,
			// otherwise 8. The name currently shown on screen is passed along with it.
			AlarmsProvider.setAlwaysTopNow(self(), isChecked, isFriend() ? 4 : 8, uid, nickNameView.getText().toString());
		});

		this.createGroupImageView.setOnClickListener((view)-> {
			startGroupChat();
		});

		this.clearMsgHistoryBtn.setOnClickListener((view) -> {
			showClearConfirmDialog();
		});

		this.reportBtn.setOnClickListener( (view) -> {
			UiHelper.startComplaint(self(), 1);
		});

		this.searchMsgHistoryBtn.setOnClickListener((view) -> {
			startSearchHistory(self(), 0, uid, nickname);
		});

	}

	/** 以下是可覆盖实现的方法 */
	protected void refreshInfo()
	{
		// Both extras are required; if either is null the screen shows an alert, logs the values
		// and closes itself.
		if (uid != null && nickname != null)
		{
			// ========================
			// ** 好友资料 Part BEGIN
			// ========================
			//  该好友的信息
			RosterElementEntity userInfo = this.getRosterElement();
					
			// A roster lookup that throws also returns null, so such a peer is handled as a
			// non-friend: cached avatar name and guest check.
			boolean friendFlag = userInfo != null;
			String avatarName = null;
			String nickNameStr = this.nickname;
			if (friendFlag)
			{
				avatarName = userInfo.getUserAvatarFileName();
				nickNameStr = userInfo.getNickNameWithRemark();
				// 好友不会是游客，不显示游客标识
				guestFlagView.setVisibility(View.GONE);
			}
			else
			{
				// 从本地缓存中读取头像文件名（未找到时为null）
				avatarName = imManager().getAlarmsProvider().getAvatarFileName(8, this.uid);
				
				// 是游客
				if(!UiHelper.isSuccessCode(this.uid))
					guestFlagView.setVisibility(View.VISIBLE);
				// 正式用户
				else
					guestFlagView.setVisibility(View.GONE);
			}
			
			nickNameView.setText(nickNameStr);
			
			// “消息免打扰”开关按钮的勾选状态
			msgNoPromptSwitch.setChecked(!LoginInfoStore.isMsgToneOpen(this, this.uid));
			// “置顶”开关按钮的勾选状态
			topSwitch.setChecked(imManager().getAlarmsProvider().isChatAlwaysTop(uid));

			// Only a friend with no avatar name skips loading. A non-friend still goes to the
			// loader even when the cached avatar name is null.
			if(StringUtils.isEmpty(avatarName) && friendFlag)
			{
				// 未设置过头像的好友无需再加载默认头像
			}
			else
			{
				// 加载头像
				AvatarLoader.loadAvatarWithContext(this, uid, avatarName, avatarImageView, 30, R.drawable.default_avatar_yuan_60_3x, true, false);
			}
			
			// ========================
			// ** 好友资料 Part END
			// ========================
		}
		else
		{
			WidgetUtils.showAlert(this, this.str(R.string.general_error), this.str(R.string.general_invalid_data));
			Log.w(logTag, "无效的数据：uidFromIntent="+this.uid+", nicknameFromIntent="+this.nickname);
			finish();
		}
	}
	
	/**
	 * Returns null both when the uid is not found and when the cache lookup throws.
	 */
	private RosterElementEntity getRosterElement()
	{
		try {
			return imManager().getCacheProvider()
					.findRosterElement(this.uid);
		} catch (Exception e) {
			Log.w(logTag, e);
		}
		return null;
	}

	/**
	 * Returns false when the cache lookup throws, so callers fall back to the non-friend path.
	 */
	private boolean isFriend()
	{
		try {
			return imManager().getCacheProvider().containsUid(this.uid);
		} catch (Exception e) {
			Log.w(logTag, e);
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only request 1015 is handled. When it returns RESULT_OK, this screen sets result 2002
		// and finishes, passing the outcome back to its own caller.
		if(requestCode == 1015)
		{
	        if (resultCode == android.app.Activity.RESULT_OK)
	        {
    			setResult(2002);
    			finish();
	    	}
		}
		else
		{
			Log.d(logTag, "!!! onActivityResult-> requestCode="+requestCode);
		}
	}
	
	private void startGroupChat() {
		if (isFriend()) {
			GroupsFragment.gotoCreateGroup(self(), uid);
		} else {
			// A non-friend cannot start a group. The confirm button opens their profile, where
			// they can be added, and cancel does nothing.
			WidgetUtils.showConfirmDialog(self(), "对方还不是你的好友，无法创建群聊。点击\""
					+ str(R.string.general_ok) + "\"按钮进入用户资料页面，可进行加好友操作！", str(R.string.general_prompt),
					ChatInfoActivity.this::openProfile,
					ChatInfoActivity::ignoreResult);
		}
	}

	/**
	 * No-op callback for the cancel button of the confirm dialog.
	 */
	private static void ignoreResult(Object ret) {
	}

	private void openProfile(Object ret) {
		UserSearchTask.openUserProfile(self(), uid, null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshInfo();
	}

	/**
	 * 清空聊天记录前的确认对话框.
	 */
	private void showClearConfirmDialog()
	{
		new AlertDialogs.Builder(self())
				.setTitle(this.str(R.string.general_are_u_sure))
				.setMessage("确定清空和\""+nickname+"\"的所有聊天记录吗？")
				.setPositiveButton(this.str(R.string.general_clear),
					(dialog, i) -> onClearConfirmed(dialog, i)
				)
				.setNegativeButton(
						this.str(R.string.general_cancel), null)
				.show();
	}

	/**
	 * 清空聊天记录.
	 */
	private void onClearConfirmed(DialogInterface d, int w) {

		boolean isFriend = isFriend();
		// The chat type is decided when the user confirms, not when the dialog opened, so a roster
		// change in between is picked up.
		int chatType = isFriend? 4 : 8;

		clearChatHistory(self(), chatType, uid);
	}
	/**
	 * Static, so it needs only a context, a chat type and an id; it does not depend on this
	 * screen's state.
	 */
	public static void clearChatHistory(Context context, int chatType, String dataId)
	{
		new ProgressDialogTask(context, "处理中，请稍候..")
		{
			@Override
			protected void onPostExecuteImpl(Object result)
			{
				// Comparing with Boolean.TRUE by identity works because doInBackgroundImpl returns
				// only the Boolean.TRUE and Boolean.FALSE constants.
				if(result != null && result == Boolean.TRUE)
					WidgetUtils.showToast(context, "聊天记录清空成功！", WidgetUtils.ToastType.OK);
				else
					WidgetUtils.showToast(context, "清空失败，请稍后再试！", WidgetUtils.ToastType.ERROR);
			}

			@Override
			protected Boolean doInBackgroundImpl(Object... params)
			{
				try
				{
					final AlarmsProvider provider = MyApplication.getInstance().getImManager().getAlarmsProvider();
					// With no provider nothing is touched and the task reports failure. Any
					// exception from either step also reports failure, even if the first step
					// already ran.
					if(provider != null)
					{
						AlarmsProvider.removeRemoteAlarm(context, chatType, dataId, true, true);
						provider.updateAlarmContent(chatType, dataId, null, -1L, true);
						return Boolean.TRUE;
					}
				}
				catch (Exception e) {
					Log.w(logTag, e);
				}
				return Boolean.FALSE;
			}
		}.start();
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.titleBarResId = R.id.sns_chat_info_activity_titleBar;
		this.setContentView(R.layout.sns_chat_info_activity);
		
		this.nickNameView = (TextView) this.findViewById(R.id.sns_chat_info_activity_nickNameView);
		this.avatarImageView = (ImageView) this.findViewById(R.id.sns_chat_info_activity_adavarImageView);
		this.guestFlagView = (TextView) this.findViewById(R.id.sns_chat_info_activity_guestFlagView);
		this.searchMsgHistoryBtn = (Button) this.findViewById(R.id.sns_chat_info_activity_searhMsgHistoryBtn);
		this.clearMsgHistoryBtn = (Button) this.findViewById(R.id.sns_chat_info_activity_clearMsgHistoryBtn);
		this.reportBtn = (Button) this.findViewById(R.id.sns_chat_info_activity_reportBtn);
		this.createGroupImageView = (ImageView) this.findViewById(R.id.sns_chat_info_activity_createGroupImageView);

		this.msgNoPromptBtn = (Button)this.findViewById(R.id.sns_chat_info_activity_msgNoPromtBtn);
		this.msgNoPromptSwitch = (CheckBox)this.findViewById(R.id.sns_chat_info_activity_msgNoPromt_switch);

		this.topBtn = (Button)this.findViewById(R.id.sns_chat_info_activity_topBtn);
		this.topSwitch = (CheckBox)this.findViewById(R.id.sns_chat_info_activity_top_switch);

		this.setTitle("聊天信息");
	}
	/**
	 * Wraps the chat type, id and name in a DTO and opens the message-search detail screen for it.
	 * This screen's search button passes chat type 0.
	 */
	public static void startSearchHistory(Context context, int chatType, String dataId, String dataName) {
		MsgSummaryContentDTO dto = new MsgSummaryContentDTO();
		dto.setChatType(chatType);
		dto.setDataId(dataId);
		dto.setDataName(dataName);
		context.startActivity(MsgSummaryContent.createDetailIntent(context, null, dto));
	}

	private IMClientManager imManager() {
		return MyApplication.getInstance().getImManager();
	}
}
