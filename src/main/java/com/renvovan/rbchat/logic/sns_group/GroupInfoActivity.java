/*
 * Shows one group's settings page and carries out the group edits made from it. The group entity
 * comes from the launching intent and is the single source for every label; refreshToView redraws
 * from it, and refreshAll also re-checks ownership to pick the owner or member button bar. Rename,
 * own-nickname, notice, dismiss and leave requests run in GroupOperationTask, which stores its
 * parameters so that the finish step can patch the entity, update the local group cache and
 * redraw. Member list, invite and ownership transfer open pages for a result, and onActivityResult
 * copies back the new member count or a replacement entity.
 */
package com.renvovan.rbchat.logic.sns_group;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.IMClientManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.messaging.GroupMessageHelper;
import app.messaging.MessageSender;

import com.lanbevex.compose.ComposeActivityKt;
import com.lanbevex.compose.pages.create_group.CreateGroupActivity;
import com.lanbevex.compose.pages.group_notice.GroupNoticeListPage;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.ProgressDialogTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs.AlertDialogBuilder;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.cache.GroupCache;
import com.renvovan.rbchat.logic.search.group_files.GroupFilesActivity;
import com.renvovan.rbchat.logic.sns_friend.ChatInfoActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import app.image.IntentFactory;
import app.image.LoginInfoStore;
import app.image.UiHelper;

import tasks.UserSearchTask;

import util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * 群聊信息界面。
 */
public class GroupInfoActivity extends DataLoadableActivity
{
	/**
	 * Used only to log request codes that onActivityResult does not handle.
	 */
	private static String TAG = "GroupInfoActivity";
	
	/** 本次要显示群信息 */
	private GroupEntity groupEntity = null;

	// ui
	private Button groupNameButton;
	private TextView groupNameText;
	private Button qrCodeButton;
	private Button ownerButton;
	private TextView ownerNameText;
	private Button nicknameButton;
    private TextView nicknameText;
	private Button msgNoPromptButton;
	private CheckBox msgNoPromptSwitch;
	private Button topButton;
	private CheckBox topSwitch;
	private Button showNickButton;
	private CheckBox showNickSwitch;
	private ViewGroup noticeLayout;
	private TextView noticeText;
	private Button membersButton;
	private TextView membersCountText;
	private Button inviteButton;
	private ViewGroup ownerButtons;
	private ViewGroup memberButtons;
	private Button transferButton;
	private Button dismissButton;
	private Button exitButton;
	private Button searchHistoryButton;
    private Button searchFilesButton;
	private Button clearHistoryButton;
	private Button reportButton;

	/**
	 * Returns null because nothing is fetched here; every shown value comes from the group entity
	 * read in initDataFromIntent.
	 */
	@Override
	protected DataFromServer queryData(String... keys)
	{
		// 不需要从服务端加载数据
		return null;
	}
	
	@Override
	protected void refreshToView(Object retobj)
	{
		// Any null or non-GroupEntity argument skips the whole redraw and takes the error path
		// below: an alert is shown and the page closes.
		if(retobj != null && retobj instanceof GroupEntity)
		{
			GroupEntity incomeGRE = (GroupEntity)retobj;
			// 群名称显示
			this.groupNameText.setText(incomeGRE.getG_name());
			// 群主显示
			this.ownerNameText.setText(incomeGRE.getG_owner_name());
			// “我”在该群聊中的昵称
			this.nicknameText.setText(GroupCache.getNicknameOrDefault(this, incomeGRE.getNickname_ingroup()));
			
			// 是否屏蔽此群的消息
			boolean groupMsgShow = LoginInfoStore.isGroupMsgToneOpen(this, incomeGRE.getG_id());
			// The stored flag means message tone on, while the switch means do not disturb, so it
			// is inverted. For example, tone open = true leaves the switch unchecked.
			this.msgNoPromptSwitch.setChecked(!groupMsgShow);
			// 是否置顶该群的聊天信息
			boolean groupTop = getIMClientManager().getAlarmsProvider().isAlwaysTopAlarm(
					9, incomeGRE.getG_id());
			this.topSwitch.setChecked(groupTop);
			// 是否在群聊中显示自己的昵称
			boolean isShowNickname = LoginInfoStore.isShowGroupNickname(this, incomeGRE.getG_id());
			this.showNickSwitch.setChecked(isShowNickname);
			// 群公告显示
			boolean isShowNoticeSetting = StringUtils.isBlank(incomeGRE.getG_notice(), true);
			this.noticeText.setText(isShowNoticeSetting?"还没有设置公告，群主可点击进行设置！":incomeGRE.getG_notice());
			
			// xx人
			this.membersCountText.setText(incomeGRE.getG_member_count()+"人");

			// 群主可管理群员，其他人只能查看
			this.membersButton.setText(this.isOwner()?"管理群员":"查看群员");
			
			// Returning here keeps a valid entity from reaching the invalid-data dialog and
			// finish() below.
			return;
		}
		
		// 步骤1：以下代码是显示一个数据非法的提示
		new AlertDialogBuilder(this)
			.setTitle(getResString(R.string.general_error))
			.setMessage(getResString(R.string.general_invalid_data))
			.setPositiveButton(getResString(R.string.general_ok)
				, null)
			.show();
		// 步骤2：自动关闭本页
		finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Each request code matches the one passed to startActivityForResult: 1008 from the member
		// list, 1009 from invite, 1010 from ownership transfer.
		switch (requestCode)
		{
			// 群成员列表页或邀请入群页返回
			case 1008:
			case 1009:
				// A cancelled or failed result leaves the entity and screen as they were.
				if(resultCode == RESULT_OK)
				{
					// xx人
					String gcount = data.getStringExtra("__currentGroupMemberCount__");
					// The member or invite page returns the new count as a string extra. Storing
					// it on the entity and calling refreshAll makes the count label pick it up.
					groupEntity.setG_member_count(gcount);
					this.refreshAll();
				}
				break;
			// 转让群主页返回
			case 1010:
				if(resultCode == RESULT_OK)
				{
    				// The transfer page returns the whole updated group, and it replaces the
    				// current entity only when present. refreshAll then re-checks ownership, so
    				// the owner bar turns into the member bar after a handover.
    				GroupEntity retObj = (GroupEntity)data.getSerializableExtra("__updatedGroupInfo__");
    				if(retObj != null)
    				{
    					this.groupEntity = retObj;
    					this.refreshAll();
    				}
				}
				break;
			default:
				Log.d(TAG, "!!! onActivityResult-> requestCode=" + requestCode);
				break;
		}
	}
	
	private boolean isOwner()
	{
		// Ownership is decided by comparing the group's owner uid with the logged-in user through
		// GroupCache, so it changes whenever groupEntity is replaced.
		return GroupCache.isSelfUid(this.groupEntity.getG_owner_user_uid());
	}
	
	private void updateOwnerButtons()
	{
		// The owner bar and the member bar are exclusive: exactly one of them is visible.
		if(this.isOwner())
		{
			this.ownerButtons.setVisibility(View.VISIBLE);
			this.memberButtons.setVisibility(View.GONE);
		}
		else
		{
			this.ownerButtons.setVisibility(View.GONE);
			this.memberButtons.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.titleBarResId = R.id.groupchat_groupinfo_title_bar;

		setContentView(R.layout.groupchat_groupinfo);

		this.groupNameButton = (Button) findViewById(R.id.groupchat_groupinfo_groupNameBtn);
		this.groupNameText = (TextView) findViewById(R.id.groupchat_groupinfo_groupName_text);
		this.qrCodeButton = (Button) findViewById(R.id.groupchat_groupinfo_qrcodeBtn);

		this.ownerButton = (Button) findViewById(R.id.groupchat_groupinfo_ownerBtn);
		this.ownerNameText = (TextView) findViewById(R.id.groupchat_groupinfo_ownerName_text);

		this.nicknameButton = (Button) findViewById(R.id.groupchat_groupinfo_nickNameInGroupBtn);
		this.nicknameText = (TextView) findViewById(R.id.groupchat_groupinfo_nickNameInGroup_text);
		
		this.msgNoPromptButton = (Button) findViewById(R.id.groupchat_groupinfo_msgNoPromtBtn);
		this.msgNoPromptSwitch = (CheckBox) findViewById(R.id.groupchat_groupinfo_msgNoPromt_switch);

		this.topButton = (Button) findViewById(R.id.groupchat_groupinfo_topBtn);
		this.topSwitch = (CheckBox) findViewById(R.id.groupchat_groupinfo_top_switch);

		this.showNickButton = (Button) findViewById(R.id.groupchat_groupinfo_showNickBtn);
		this.showNickSwitch = (CheckBox) findViewById(R.id.groupchat_groupinfo_showNick_switch);
		
		this.noticeLayout = (ViewGroup) findViewById(R.id.groupchat_groupinfo_notice_LL);
		this.noticeText = (TextView) findViewById(R.id.groupchat_groupinfo_noticeView);
		this.membersButton = (Button) findViewById(R.id.groupchat_groupinfo_membersBtn);
		this.membersCountText = (TextView) findViewById(R.id.groupchat_groupinfo_members_count);
		this.inviteButton = (Button) findViewById(R.id.groupchat_groupinfo_inviteBtn);
		
		this.ownerButtons = (ViewGroup) findViewById(R.id.groupchat_groupinfo_ownerBtns_ll);
		this.memberButtons = (ViewGroup) findViewById(R.id.groupchat_groupinfo_memberBtns_ll);
		this.transferButton = (Button) findViewById(R.id.groupchat_groupinfo_invite_transferBtn);
		this.dismissButton = (Button) findViewById(R.id.groupchat_groupinfo_invite_dismissBtn);
		this.exitButton = (Button) findViewById(R.id.groupchat_groupinfo_invite_exitGroupBtn);
		
		this.searchHistoryButton = (Button) findViewById(R.id.groupchat_groupinfo_searhHistoryBtn);
        this.searchFilesButton = (Button) findViewById(R.id.groupchat_groupinfo_searhFilesBtn);
		this.clearHistoryButton = (Button) findViewById(R.id.groupchat_groupinfo_clearhHistoryBtn);
		this.reportButton = (Button) findViewById(R.id.groupchat_groupinfo_reportBtn);
		
		// Needs groupEntity to be set already, because isOwner dereferences it. initDataFromIntent
		// must therefore run before initViews.
		updateOwnerButtons();
		
		this.setTitle("群聊信息");
		
		this.loadData(false);
		
		// 初始化显示
		this.refreshToView(groupEntity);
	}
	
	/**
	 * Use this after the entity changes instead of refreshToView alone, so the owner and member
	 * button bars follow a change of owner too.
	 */
	private void refreshAll()
	{
		this.updateOwnerButtons();
		this.refreshToView(groupEntity);
	}

	/**
	 * Renaming is owner-only and is checked here before any dialog opens. When Save is pressed,
	 * the emptiness test uses the raw text, the unchanged test compares the trimmed text with the
	 * current name, and the raw text is sent as params[1]. It is followed by the group id, the
	 * user's uid and the user's group nickname as params[2..4] of updateGroupName.
	 */
	private void i0()
	{
		// 非群主
		if(!GroupCache.isSelfUid(groupEntity.getG_owner_user_uid()))
		{
			WidgetUtils.showToast(
					GroupInfoActivity.this, "只有群主可以修改群名称!", WidgetUtils.ToastType.WARN);
			return;
		}
		
		View view = getLayoutInflater()
			.inflate(R.layout.groupchat_groupinfo_edit_gname, (ViewGroup)findViewById(R.id.groupchat_groupinfo_edit_gname_LL));
		final EditText editText = ((EditText) view.findViewById(R.id.groupchat_groupinfo_edit_gnameView));
        // The edit box is prefilled with the current name, so pressing Save without editing sends
        // no request.
        editText.setText(groupEntity.getG_name());

        final GroupInfoActivity this_ = this;
        new AlertDialogBuilder(this)
		.setTitle("群聊名称").setView(view)
		.setPositiveButton(getResString(R.string.general_save), (dialog, which) -> {
			// 群名称不能为空
			if(!StringUtils.isEmpty(editText.getText().toString()))
			{
				// 群名称真有修改时
				if(!groupEntity.getG_name().equals(editText.getText().toString().trim()))
					new GroupOperationTask().start(
					GROUP_OPERATION_TYPE_UPDATE_GNAME
						, editText.getText().toString()
						, groupEntity.getG_id(), getLocalUser()
							.getUser_uid(), GroupCache.getGroupNickname(this_, groupEntity.getG_id()));
			}
			else
			{
				// Only an empty field is rejected here; a name that is unchanged is dropped
				// silently.
				Toast.makeText(this_
						, "群名称不能为空!", Toast.LENGTH_LONG).show();
			}
		})
		.setNegativeButton(getResString(R.string.general_cancel), null)
		.show();
	}
	
	/**
	 * 编辑本人在此群里的昵称。
	 */
	private void j0()
	{
		View view = getLayoutInflater()
				.inflate(R.layout.groupchat_groupinfo_edit_nickname_in_group, (ViewGroup)findViewById(R.id.groupchat_groupinfo_edit_nickname_in_group_LL));
		final EditText editText = ((EditText) view.findViewById(R.id.groupchat_groupinfo_edit_nickname_in_groupView));
		editText.setText(groupEntity.getNickname_ingroup());
		
		final GroupInfoActivity this_ = this;
		new AlertDialogBuilder(this).setTitle("\"我\"的群昵称")
				.setView(view)
				.setPositiveButton(getResString(R.string.general_save),
						(dialog, which) ->
                        {
                            String newNickName = editText.getText().toString().trim();
                            RosterElementEntity currentUser = this_.getIMClientManager().getLocalUserInfo();
                            // Nothing is sent when the local user is unknown or when the name is
                            // unchanged. Arguments map to params[1..3] of updateNicknameInGroup.
                            if (currentUser != null && !newNickName.equals(groupEntity.getNickname_ingroup()))
                            {
                                new GroupOperationTask().start(GROUP_OPERATION_TYPE_UPDATE_NICKNAME_INGROUP, editText.getText().toString(), groupEntity.getG_id(), currentUser.getUser_uid());
                            }
                        })
				.setNegativeButton(getResString(R.string.general_cancel), null)
				.show();
	}
	
	/** 操作类型：修改群名称 */
	private static final int GROUP_OPERATION_TYPE_UPDATE_GNAME = 0;
	/** 操作类型：修改自已在群中的群昵称 */
	private static final int GROUP_OPERATION_TYPE_UPDATE_NICKNAME_INGROUP = 1;
	/** 操作类型：修改群公告 */
	private static final int GROUP_OPERATION_TYPE_UPDATE_GNOTICE = 2;
	/** 操作类型：退出群 */
	private static final int GROUP_OPERATION_TYPE_DISMISS = 3;
	/** 操作类型：群主解散群 */
	private static final int GROUP_OPERATION_TYPE_DELETE = 4;
	
	/**
	 * 清空聊天记录前的确认对话框。
	 */
	private void k0() {
		// History is cleared only after the user confirms. The group id picks which conversation
		// is cleared.
		new AlertDialogBuilder(self())
			.setTitle(getResString(R.string.general_are_u_sure))
			.setMessage("确定清空本群的聊天记录吗？")
			.setPositiveButton(getResString(R.string.general_clear)
				, (dialog, which) ->
                {
                    ChatInfoActivity.clearChatHistory(self(), 9, groupEntity.getG_id());
                })
			.setNegativeButton(getResString(R.string.general_cancel), null)
			.show();
	}

	/**
	 * 执行“解散群”时被调用.
	 */
	private void l0() {
		// 非群主
		if(!isOwner()) {
			// This owner check runs before the dialog. runInBackground checks ownership again, so
			// a request is still blocked if ownership changed in between.
			WidgetUtils.showToast(self(), "只有群主才能解散群!", WidgetUtils.ToastType.WARN);
			return;
		}
		
		// 发起解散群请求前确认用户是否真要解散此群
		RosterElementEntity selfUserInfo = getLocalUser();
		// With no local user info, no dialog is shown and nothing happens.
		if(selfUserInfo != null) {
			// The task arguments are uid, the nickname shown in the group, and group id. They map
			// to params[1..3] of dismissGroup.
			new AlertDialogBuilder(self()).setTitle(getResString(R.string.general_prompt))
				.setMessage("一旦解散群，所有与此群有关的记录都会被删除，确认解散吗？")
				.setPositiveButton(getResString(R.string.general_ok), (dialog, which) -> {
						// 发起解散
                        new GroupOperationTask().start(
                                GROUP_OPERATION_TYPE_DELETE, getLocalUser().getUser_uid(),
                                GroupCache.getNicknameOrDefault(self(), groupEntity.getNickname_ingroup()), groupEntity.getG_id());
                })
			.setNegativeButton(getResString(R.string.general_cancel), null).show();
		}
	}

	/**
	 * 执行“退出此群”时被调用.
	 */
	private void m0() {
		// Ownership is checked when Confirm is pressed, not when the dialog opens. An owner gets a
		// toast pointing to dismiss instead of a request. The leave task takes no extra parameters
		// because runInBackground builds the request from the local user.
		new AlertDialogBuilder(self()).setTitle(getResString(R.string.general_prompt))
			.setMessage("一旦退群，与此群有关的聊天记录都会被删除，确认退群吗？")
			.setPositiveButton(getResString(R.string.general_ok), (dialog, which) -> {
					// 群主不能退群
					if(!isOwner())
					{
						// 发起退群
						new GroupOperationTask().start(GROUP_OPERATION_TYPE_DISMISS);
					}
					else
					{
						WidgetUtils.showToast(self(), "您是本群群主，请使用\"解散本群\"!", WidgetUtils.ToastType.WARN);
					}
            })
			.setNegativeButton(getResString(R.string.general_cancel), null).show();
	}
	
	@Override
	protected void initDataFromIntent()
	{
		// The first element of the intent extras list must be a GroupEntity. The cast fails for
		// anything else, and every later method assumes this entity is not null.
		ArrayList data = IntentFactory.readGroupInfoExtras(this.getIntent());
		// 本次要显示的群信息
		this.groupEntity = (GroupEntity)data.get(0);
	}
	
	@Override
	protected void initListeners()
	{
		this.ownerButton.setOnClickListener((v)->{onOwnerClick(v);});
		this.qrCodeButton.setOnClickListener((v)->{onQrCodeClick(v);});
		this.msgNoPromptButton.setOnClickListener((v)->{onMsgNoPromptRowClick(v);});
		// Each toggle setting has a row button that only flips its checkbox. The checkbox's change
		// listener does the saving, so the row and the checkbox both go through one save path.
		this.msgNoPromptSwitch.setOnCheckedChangeListener((v, is)->{onMsgNoPromptChanged(v, is);});
		this.topButton.setOnClickListener((v)->{onTopRowClick(v);});
		this.topSwitch.setOnCheckedChangeListener((v, is)->{onTopChanged(v, is);});
		this.showNickButton.setOnClickListener((v)->{onShowNickRowClick(v);});
		this.showNickSwitch.setOnCheckedChangeListener((v, is)->{onShowNickChanged(v, is);});
		this.groupNameButton.setOnClickListener((v)->{onGroupNameClick(v);});
		this.nicknameButton.setOnClickListener((v) -> {onNicknameClick(v);});
		this.noticeLayout.setOnClickListener((v)->{onNoticeClick(v);});
		this.membersButton.setOnClickListener((v)->{onMembersClick(v);});
		this.inviteButton.setOnClickListener((v)->{onInviteClick(v);});
		this.exitButton.setOnClickListener((v)->{onExitGroupClick(v);});
		this.dismissButton.setOnClickListener((v)->{onDismissClick(v);});
		this.transferButton.setOnClickListener((v)->{onTransferClick(v);});
		this.clearHistoryButton.setOnClickListener((v)->{onClearHistoryClick(v);});
		this.reportButton.setOnClickListener((v)->{onReportClick(v);});
		this.searchHistoryButton.setOnClickListener((v)->{onSearchHistoryClick(v);});
        this.searchFilesButton.setOnClickListener((v)->{onSearchFilesClick(v);});
	}

	private void onOwnerClick(View v){UserSearchTask.openUserProfile(self(), groupEntity.getG_owner_user_uid(), null);}
	private void onNicknameClick(View v){this.j0();}

	/**
	 * The result comes back to onActivityResult under 1010, carrying the updated group entity.
	 */
	private void onTransferClick(View v){
		// 以startActivityForResult启动，以便在onActivityResult中取得更新后的群信息
		ActivityCompat.startActivityForResult(self(), IntentFactory.newGroupMemberIntent(
				self(), 3, groupEntity.getG_id(),
				// 是否群主
				GroupCache.isSelfUid(groupEntity.getG_owner_user_uid()), null), 1010, null);
	}

	private void onDismissClick(View v){l0();}
	private void onExitGroupClick(View v){m0();}

	private void onClearHistoryClick(View v){k0();}
	private void onReportClick(View v){ UiHelper.startComplaint(self(), 2);}
	private void onSearchHistoryClick(View v){ ChatInfoActivity.startSearchHistory(self(), 1,
			groupEntity.getG_id(), groupEntity.getG_name());}
	private void onQrCodeClick(View v){ startActivity(  IntentFactory.newJoinGroupQrIntent(self(), groupEntity.getG_id()));}
    private void onSearchFilesClick(View v){
		startActivity(GroupFilesActivity.newIntent(self(), groupEntity.getG_id()));
	}


	/**
	 * Flipping the checkbox fires onMsgNoPromptChanged, which persists the change. A checked box
	 * stores tone open = false.
	 */
	private void onMsgNoPromptRowClick(View v) {msgNoPromptSwitch.setChecked(!msgNoPromptSwitch.isChecked());}
	private void onMsgNoPromptChanged(CompoundButton v, boolean isChecked){
		LoginInfoStore.setGroupMsgToneOpen(GroupInfoActivity.this, !isChecked, this.groupEntity.getG_id());
	}
	private void onTopRowClick(View v) {topSwitch.setChecked(!topSwitch.isChecked());}
	private void onTopChanged(CompoundButton v, boolean isChecked){
		// Marks the group's conversation as always on top, or clears that mark. The group name is
		// passed along with the id.
		AlarmsProvider.setAlwaysTopNow(self(),
				isChecked
				, 9, groupEntity.getG_id(), groupEntity.getG_name());
	}
	private void onShowNickRowClick(View v) {showNickSwitch.setChecked(!showNickSwitch.isChecked());}
	private void onShowNickChanged(CompoundButton v, boolean isChecked){
		LoginInfoStore.setShowGroupNickname(GroupInfoActivity.this, isChecked, this.groupEntity.getG_id());
	}
	private void onGroupNameClick(View v){this.i0();}

	private void onNoticeClick(View v){
		// 构造intent参数用于传给群公告列表页
		Intent intent = GroupNoticeListPage.Companion.createIntent(self(), groupEntity.getG_id());
		// 打开compose里的GroupNoticeListPage
    	ComposeActivityKt.launchWithPath(self(), intent, "groupNoticeList");
	}
	/**
	 * Only the owner sees the label "manage" instead of "view" (set in refreshToView). The same
	 * ownership flag goes to the member page, and the returned count arrives under 1008.
	 */
	private void onMembersClick(View v){
		Intent intent = IntentFactory.newGroupMemberIntent(
				self(), 1, groupEntity.getG_id(),
				// 是否群主
				GroupCache.isSelfUid(groupEntity.getG_owner_user_uid()), null);
		// 以startActivityForResult启动，以便在onActivityResult中取得最新的群成员数
		ActivityCompat.startActivityForResult(self(),intent, 1008,null);
	}
	/**
	 * The returned member count arrives under 1009 and is handled the same way as the member list
	 * result.
	 */
	private void onInviteClick(View v){
		Intent intent = CreateGroupActivity.Companion.createIntentWithGid(
				self(), groupEntity.getG_id(),
				// 是否群主
				GroupCache.isSelfUid(groupEntity.getG_owner_user_uid())
		);
		// 以startActivityForResult启动，以便在onActivityResult中取得最新的群成员数
		ActivityCompat.startActivityForResult(self(),intent, 1009,null);
	}

	/**
	 * One instance runs one operation. runInBackground saves the operation type and all parameters
	 * so that onTaskFinished, which sees only the return value, can read the submitted values back
	 * from args.
	 */
	protected class GroupOperationTask extends ProgressDialogTask
	{
		/** 执行的操作类型（保存起来，供onTaskFinished()中使用）. */
		private int operationType = 0;
		/** 请求服务端时的请求参数（保存起来，供onTaskFinished()中使用）.*/
		private Object[] args = null;

		/** 当前登录用户的信息 */
		private RosterElementEntity selfRosterElement = null;

		/**
		 * The local user is captured once, when the task is created. It can be null, and the leave
		 * branch of runInBackground checks for that.
		 */
		public GroupOperationTask() {
			super(GroupInfoActivity.this, GroupInfoActivity.this.getResString(R.string.general_submitting));
			selfRosterElement = GroupInfoActivity.this.getIMClientManager().getLocalUserInfo();
		}

		@Override
		protected void onTaskFinished(Object returnValue) {
			// The return value is treated as a state code string: "1" means success, and "2" is
			// given a special message for the notice and dismiss operations.
			String stateCode = (String) returnValue;
			boolean opSuccess = "1".equals(stateCode);// 是否操作成功
			// 提示字符串
			String toastStr = opSuccess ? getResString(R.string.user_info_update_success) : getResString(R.string.general_faild);

			// On success the entity is patched first, then the group cache is updated and the
			// screen redrawn. Dismiss and leave then close the page with result code 2001 or 2002
			// for the caller.
			if (opSuccess) {
				if (operationType == GROUP_OPERATION_TYPE_UPDATE_GNAME)
				{
					// 使本地对群名称设置的修改，立即有效
					groupEntity.setG_name((String) args[1]);
					// 群名称修改成功时，通知群各成员
					GroupMessageHelper.sendGroupRenamedNotice(GroupInfoActivity.this, groupEntity.getG_id(), groupEntity.getG_name());
				}
				else if (operationType == GROUP_OPERATION_TYPE_UPDATE_NICKNAME_INGROUP)
				{
					// 使本地对本人在群聊里的群昵称设置的修改，立即有效
					groupEntity.setNickname_ingroup((String) args[1]);
				}
				else if (operationType == GROUP_OPERATION_TYPE_UPDATE_GNOTICE)
				{
					// 使本地对群公告设置的修改，立即有效						
					groupEntity.setG_notice((String) this.args[1]);
					// The notice author and time are filled in locally, using the local clock
					// formatted as year-month-day hour:minute, so the page can show them without
					// fetching from the server.
					groupEntity.setG_notice_updateuid(this.selfRosterElement.getUser_uid());
					groupEntity.setG_notice_updatenick(GroupCache.getGroupNickname(context, groupEntity.getG_id()));
					groupEntity.setG_notice_updatetime(
							new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
				}
				else if (operationType == GROUP_OPERATION_TYPE_DELETE)
				{
					// 移除此群的本地消息提醒
					getIMClientManager().getAlarmsProvider().removeGroupAlarm(groupEntity.getG_id());
					// 从本地群列表中移除
					getIMClientManager().getGroupsProvider().removeGroupById(
							groupEntity.getG_id()
							, true);
				}
				else if (operationType == GROUP_OPERATION_TYPE_DISMISS)
				{
					// 移除此群的本地消息提醒
					getIMClientManager().getAlarmsProvider().removeGroupAlarm(groupEntity.getG_id());
					// 从本地群列表中移除
					getIMClientManager().getGroupsProvider().removeGroupById(
							groupEntity.getG_id()
							, true);
				}

				// 更新本地缓存的群信息
				getIMClientManager().getGroupsProvider().updateGroup(groupEntity);
				
				// 刷新界面
				refreshAll();
				
				// 操作成功时的提示
				if (operationType == GROUP_OPERATION_TYPE_DELETE)
				{
					// 设置返回结果
					setResult(2001);
					// 自已也要退出
					finishHostActivity();
					// This replaces the generic success text, so the toast below reports the
					// dismissal even though the page is already finishing.
					toastStr = "此群已被您成功解散！";
				}
				else if (operationType == GROUP_OPERATION_TYPE_DISMISS)
				{
					// 设置返回结果
					setResult(2002);
					// 自已也要退出
					finishHostActivity();
					toastStr = "您已退出此群！";
				}
				else if (operationType == GROUP_OPERATION_TYPE_UPDATE_GNOTICE)
				{
					// A blank notice gets no prompt and keeps the normal toast. A non-blank one
					// asks whether to broadcast it, and the toast is suppressed so it does not
					// overlap the dialog.
					String gNotice = (String) this.args[1];
					// 询问是否发送群公告通知
					if (!StringUtils.isBlank(gNotice, true))
					{
						new AlertDialogBuilder(GroupInfoActivity.this).setTitle("通知确认")
							.setMessage("该公告已修改成功，是否通知全部群成员？").setPositiveButton("通知"
								, (dlg, which) -> { sendNoticeToAll(gNotice, dlg, which); })
							.setNegativeButton(getResString(R.string.general_no), null)
							.show();

						// 本次不再显示提示
						toastStr = null;
					}
				}
			}
			else
			{
				// Codes other than "2", and failures of the other operations, keep the generic
				// failure text.
				if (operationType == GROUP_OPERATION_TYPE_UPDATE_GNOTICE)
				{
					if ("2".equals(stateCode))
					{
						toastStr = "您已不是群主，本次修改失败！";
					}
				}
				else if (operationType == GROUP_OPERATION_TYPE_DELETE)
				{
					if ("2".equals(stateCode))
					{
						toastStr = "您已不是群主，本次解散群失败！";
					}
				}
			}
			
			// toastStr is null only after the broadcast prompt is shown.
			if(toastStr != null)
				WidgetUtils.showToast(GroupInfoActivity.this, toastStr,
						opSuccess?WidgetUtils.ToastType.OK:WidgetUtils.ToastType.WARN);
		}

		/**
		 * The notice is sent as quoted text headed by an at-everyone line and cut to 450
		 * characters by StringUtils.truncate. The page closes from the send callback.
		 */
		private void sendNoticeToAll(final String finalgNotice, DialogInterface dialog, int which) {
			MessageSender.sendQuotedText(
					GroupInfoActivity.this,
					groupEntity.getG_id(),
					"@所有人\n【群公告】" + StringUtils.truncate(finalgNotice, 450),
					Collections.singletonList("0"),
					null,
					(obs, obj) -> finishHostActivity());
		}

		/**
		 * Kept as a separate method so the close calls on the success and send paths share one
		 * entry point.
		 */
		protected void finishHostActivity() {
			GroupInfoActivity.this.finish();
		}

		/**
		 * params[0] must be an Integer operation type. The other parameters are cast to String and
		 * mapped by position to each HttpRestHelper call, so callers must pass them in that order.
		 */
		@Override
		protected DataFromServer runInBackground(Object... params) {// 第一个参数为操作类型
			// 本次请求服务端时的参数数据
			this.args = params;
			// 本次操作类型
			this.operationType = (Integer) params[0];
			
			DataFromServer dfs = null;
			if(this.operationType == GROUP_OPERATION_TYPE_UPDATE_GNAME)
			{
				// 提交到服务端
				dfs = HttpRestHelper.updateGroupName(
						(String)params[1], (String)params[2], (String)params[3], (String)params[4]);
			}
			else if(this.operationType  == GROUP_OPERATION_TYPE_UPDATE_NICKNAME_INGROUP)
			{
				// 提交到服务端
				dfs = HttpRestHelper.updateNicknameInGroup(
						(String)params[1], (String)params[2], (String)params[3]);
			}
			else if(this.operationType  == GROUP_OPERATION_TYPE_UPDATE_GNOTICE)
			{
				// 提交到服务端
				dfs = HttpRestHelper.updateGroupNotice(
						(String)params[1], (String)params[2], (String)params[3]);
			}
			else if(this.operationType  == GROUP_OPERATION_TYPE_DELETE)
			{
				// 非群主是无权解散群的
				if(GroupInfoActivity.this.isOwner())
				{
					// 提交到服务端
					dfs = HttpRestHelper.dismissGroup(
							(String)params[1], (String)params[2], (String)params[3]);
				}
			}
			else if(this.operationType  == GROUP_OPERATION_TYPE_DISMISS)
			{
				// 群主是无权退群的
				if(!GroupInfoActivity.this.isOwner())
				{
					// With no captured user, no request is made and the fallback failure result
					// below is returned.
					if(this.selfRosterElement != null)
					{
						// The removal list holds one entry, the caller themself, as a list of
						// group id, uid and group nickname.
						ArrayList list = new ArrayList<>();
						ArrayList<String> member = new ArrayList<>();
						member.add(groupEntity.getG_id());
						member.add(this.selfRosterElement.getUser_uid());
						member.add(GroupCache.getGroupNickname(
								context, groupEntity.getG_id()));
						list.add(member);
						// 提交到服务端
						dfs = HttpRestHelper.removeGroupMembers(
								selfRosterElement.getUser_uid(),
								GroupCache.getGroupNickname(
										context, groupEntity.getG_id()),
										groupEntity.getG_id(), list);
					}				
				}
			}

			// 未能发起请求时，返回一个失败的结果
			if(dfs == null)
			{
				// Blocked or skipped operations still return a result, with success set to false,
				// so the finish step always gets one.
				dfs = new DataFromServer();
				dfs.setSuccess(false);
			}
			
			return dfs;
		}
	}

	/**
	 * Every lookup goes through the application singleton's IM manager, so the local user and
	 * providers are fetched fresh on each call.
	 */
	private IMClientManager getIMClientManager() {
		return MyApplication.getInstance().getImManager();
	}

	private RosterElementEntity getLocalUser() {
		return getIMClientManager().getLocalUserInfo();
	}
}
