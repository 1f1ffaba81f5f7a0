/*
 * Builds a selectable list of people for several group flows, chosen by an integer mode from the
 * launching intent: creating a group from local friends, viewing or removing members, inviting
 * friends not yet in the group, transferring ownership, and returning picked friends or @-targets
 * to the caller as JSON. The DataLoadableActivity hooks split the work: initDataFromIntent sets
 * mode, which initViews and every later step read; queryData builds the candidate list from the
 * cached roster or fetches members over HTTP; refreshToView parses and filters that result into
 * the shared members field and hands it to MemberAdapter. Row taps flip the selected flag on the
 * entities themselves, and each adapter refresh recounts the selection to restyle the title-bar
 * confirm button. That button then returns results, runs CreateGroupTask, or runs GroupActionTask,
 * whose success path updates the cached group and finishes the screen.
 */
package com.renvovan.rbchat.logic.sns_group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import com.eva.android.ArrayListObservable;
import com.eva.android.widget.ArrayListAdapter;
import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.ProgressTask;
import com.eva.android.widget.SearchInputView;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AvatarLoader;
import com.renvovan.rbchat.cache.GroupCache;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import app.image.IntentFactory;
import app.messaging.GroupMessageHelper;
import tasks.UserSearchTask;
import util.StringUtils;

import java.util.ArrayList;

public class GroupMemberActivity extends DataLoadableActivity
{
	private static final String logTag = GroupMemberActivity.class.getSimpleName();
	
	// ### Main Layout Widgets
	/** 标题栏右侧的确定按钮。 */
	private Button confirmButton = null;
	private SearchInputView searchView;
	private ListView listView;
	/**
	 * Holds the rows currently on screen, which may be a search-filtered subset of members; every
	 * selection helper below walks this list, so rows hidden by a filter are not counted as
	 * selected.
	 */
	private com.renvovan.rbchat.logic.sns_group.GroupMemberActivity.MemberAdapter adapter;
	/**
	 * Placeholder shown in place of the list whenever the adapter has no rows.
	 */
	private ViewGroup groupMemberViewLL;
	
	/**
	 * Full, unfiltered list from the last refreshToView; filterMembers searches it, and the
	 * adapter's createListData returns this field.
	 */
	private ArrayList<GroupMemberEntity> members = null;
	
	/** 0：创建群聊，1：查看/管理群员，2：邀请入群，3：转让群主，4：选择好友并返回，5：选择@成员并返回，6：选择邀请对象并返回 */
	private int mode = -1;
	private String groupId = null;
	/**
	 * Owner flag from the intent: it enables the delete action in mode 1 and locks the owner's own
	 * row, and it is cleared after a successful ownership transfer.
	 */
	private boolean _isGroupOwnerForInit = false;
	/**
	 * In the create modes, the uid of the friend who is preselected and cannot be unticked.
	 */
	private String usedForForSelectAtMembers = null;
	
	/**
	 * Read when a row is first inflated to decide whether tapping the row toggles selection or
	 * opens the profile; the default true covers modes 2, 3, 4 and 6.
	 */
	private boolean useSelect = true;
	/**
	 * Only mode 3 sets this; a tap then clears every other selection before selecting the tapped
	 * row.
	 */
	private boolean isSingleSelect = false;
	
	/**
	 * Resets the button to its greyed, disabled state with the idle label; "删除" appears only when
	 * an owner is managing members.
	 */
	private void refreshConfirmButton() {
		setConfirmButtonStyle(this, confirmButton, false);
		if (mode == 1 && _isGroupOwnerForInit) {
			confirmButton.setText("删除");
		} else {
			confirmButton.setText("确定");
		}
	}
	
	/** 设置确定按钮的可用/灰显样式。 */
	public static void setConfirmButtonStyle(android.content.Context context, Button btn, boolean enabled)
	{
		if(btn == null)
			return;
		if(enabled)
		{
			btn.setBackgroundResource(com.renvovan.rbchat.R.drawable.common_btn_red_2018);
			btn.setTextColor(context.getResources().getColor(com.renvovan.rbchat.R.color.white));
			btn.setEnabled(true);
		}
		else
		{
			btn.setBackgroundResource(com.renvovan.rbchat.R.drawable.common_btn_red_2018_transparent);
			btn.setTextColor(context.getResources().getColor(com.renvovan.rbchat.R.color.white_50transparent));
			btn.setEnabled(false);
		}
	}
	
	/**
	 * Forces the button visible, gives it a 15dp right margin and a 32dp height; initViews may
	 * hide it again for a non-owner viewing members.
	 */
	public static void styleHeaderButton(android.content.Context context, Button btn)
	{
		if(btn == null)
			return;
		btn.setVisibility(android.view.View.VISIBLE);
		WidgetUtils.setMargins(btn, 0, 0, WidgetUtils.dip2px(context, 15f), 0);
		WidgetUtils.setHeight(btn, WidgetUtils.dip2px(context, 32f));
	}
	
	/**
	 * Mode 2 sends invitations to the server; mode 6 only returns the chosen friends.
	 */
	private boolean isInviteMode() {
		return mode == 2 || mode == 6;
	}
	
	/**
	 * Mode 0 creates the group here; mode 4 only returns the chosen friends.
	 */
	private boolean isCreateMode() {
		return mode == 0 || mode == 4;
	}
	
	/**
	 * Copies uid, nickname and avatar from a roster entry into an unselected member tagged with
	 * the current groupId; a null friend yields null.
	 */
	private GroupMemberEntity toGroupMember(RosterElementEntity friend) {
		if(friend != null) {
			GroupMemberEntity member = new GroupMemberEntity();
			member.setG_id(groupId);
			member.setUser_uid(friend.getUser_uid());
			member.setNickname(friend.getNickname());
			member.setSelected(false);
			member.setUserAvatarFileName(friend.getUserAvatarFileName());
			return member;
		}
		return null;
	}
	
	private ArrayList<GroupMemberEntity> getSelectedMembers() {
		ArrayList<GroupMemberEntity> selectedMembers = new ArrayList<>();
		for(GroupMemberEntity eachMember : (ArrayList<GroupMemberEntity>) adapter.getListData()) {
			if(eachMember.isSelected()) {
				selectedMembers.add(eachMember);
			}
		}
		return selectedMembers;
	}
	
	/**
	 * Each entry is a three-string list of group id, uid and nickname, the shape passed to the
	 * remove and invite requests.
	 */
	private ArrayList<ArrayList<String>> getSelectedMemberInfos() {
		ArrayList<ArrayList<String>> selectedMemberInfos = new ArrayList<>();
		for(GroupMemberEntity eachMember : (ArrayList<GroupMemberEntity>) adapter.getListData()) {
			if(eachMember.isSelected()) {
				ArrayList<String> aMember = new ArrayList<>();
				aMember.add(eachMember.getG_id());
				aMember.add(eachMember.getUser_uid());
				aMember.add(eachMember.getNickname());
				selectedMemberInfos.add(aMember);
			}
		}
		return selectedMemberInfos;
	}
	
	public int countSelected() {
		int c = 0;
		for(GroupMemberEntity eachMember : (ArrayList<GroupMemberEntity>) adapter.getListData()) {
			if(eachMember.isSelected()) {
				c++;
			}
		}
		return c;
	}
	
	/**
	 * 返回当前勾选的第一个群成员。
	 * */
	private GroupMemberEntity getFirstSelectedMember()
	{
		for(GroupMemberEntity eachMember : (ArrayList<GroupMemberEntity>) adapter.getListData())
		{
			if(eachMember.isSelected())
				return eachMember;
		}
		return null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-notifies on return, for example from a profile opened by an avatar tap, so the
		// placeholder and the confirm button match the current selection.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void initDataFromIntent()
	{
		// The extras must hold mode, group id, owner flag and preselect uid in this order; the
		// Integer and Boolean values are unboxed into primitive fields.
		ArrayList params = IntentFactory.readGroupMemberExtras(this.getIntent());
		this.mode = (Integer)params.get(0);
		this.groupId = (String)params.get(1);
		this._isGroupOwnerForInit = (Boolean)params.get(2);
		this.usedForForSelectAtMembers = (String)params.get(3);
		
		Log.w(logTag, "【群成员查看】Intent传进来的参数：usedForForInit="+mode+", gidForInit="+groupId+", isGroupOwnerForInit="+_isGroupOwnerForInit);
	}
	
	@Override
	protected void initListeners()
	{	
		confirmButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				// Dispatches on mode. Because the button is disabled while nothing is selected,
				// modes 2 and 3 rely on that state rather than on an explicit empty check.
				if(mode == 0)
				{
					ArrayList<GroupMemberEntity> selectedMembers = getSelectedMembers();
					if(selectedMembers.size() > 0) {
						// CreateGroupTask reads the selection again itself; this size check is the
						// only guard before the request.
						CreateGroupTask submitTask = new CreateGroupTask();
						submitTask.execute(new String[0]);
					} else {
						WidgetUtils.showToast(GroupMemberActivity.this, "请选择要加入群聊的好友！", WidgetUtils.ToastType.WARN);
					}
				}
				else if(mode == 4
						|| mode == 5
						|| mode == 6)
				{
					if(getSelectedMembers().size() > 0)
					{
						Intent data = new Intent();
						// The selected entities are serialised with fastjson; in mode 5 this can
						// include the prepended "全体人员" entry whose uid is "0".
						String jsonStr = JSON.toJSONString(getSelectedMembers());
						if(mode == 5)
							data.putExtra("selectedAtMembersJson", jsonStr);
						else
							data.putExtra("selectedItemsJson", jsonStr);
						GroupMemberActivity.this.setResult(Activity.RESULT_OK, data);
						GroupMemberActivity.this.finish();
					}
					else
					{
						if(mode == 5)
							WidgetUtils.showToast(GroupMemberActivity.this, "请选择要@的群成员！", WidgetUtils.ToastType.WARN);
						else
							WidgetUtils.showToast(GroupMemberActivity.this, "请选择要加入群聊的好友！", WidgetUtils.ToastType.WARN);
					}
				}
				else if(mode == 1)
				{
					// Non-owners have the button hidden in mode 1; with an empty selection nothing
					// is sent and no toast is shown.
					if(_isGroupOwnerForInit)
					{
						ArrayList<ArrayList<String>> selectedMembers = getSelectedMemberInfos();
						if(selectedMembers != null && selectedMembers.size() > 0)
						{
							GroupActionTask task = new GroupActionTask();
							// The first array element becomes GroupActionTask's own mode code (1
							// remove, 2 invite, 3 transfer); the second carries the member info
							// lists.
							task.execute(new Object[] {1, selectedMembers});
						}
					}
				}
				else if(mode == 2)
				{
					GroupActionTask task = new GroupActionTask();
					task.execute(new Object[] {2, getSelectedMemberInfos()});
				}
				else if(mode == 3)
				{
					GroupActionTask task = new GroupActionTask();
					// Transfer sends no list; the task looks up the target with
					// getFirstSelectedMember in the background.
					task.execute(new Object[] {3});
				}
			}
		});
		
		// Re-filters on every text change.
		searchView.setOnQueryTextListener(newText -> filterMembers(newText));
	}
	
	/**
	 * A blank or whitespace-only key restores the members list itself rather than a copy.
	 * Otherwise it keeps rows whose nickname contains the key, case-sensitively, so "an" matches
	 * "Dan" but not "AN"; members with a null nickname never match.
	 */
	private void filterMembers(String key)
	{
		ArrayList<GroupMemberEntity> filteredMembers = new ArrayList<>();
		
		if(com.blankj.utilcode.util.StringUtils.isTrimEmpty(key))
			filteredMembers = members;		
		else
		{
			for(GroupMemberEntity ge : members)
			{
				String searchableName = ge.getNickname();
				if(searchableName != null && searchableName.contains(key))
					filteredMembers.add(ge);
			}
		}
		
		adapter.setListData(filteredMembers);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		titleBarResId = R.id.groupchat_groupmember_list_view_titleBar;
		
		setContentView(R.layout.groupchat_groupmember_list);
		
		this.groupMemberViewLL = (ViewGroup)findViewById(R.id.groupchat_groupmember_list_view_addGroupLL);
		// 使用通用的右侧文字按钮
		confirmButton = getTitleBar().getRightGeneralButton();
		confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
		styleHeaderButton(this, confirmButton);
		refreshConfirmButton();
			
		searchView = (SearchInputView)findViewById(R.id.groupmember_search_input_view);
		listView = (ListView)findViewById(R.id.groupchat_groupmember_list_listView);
		
		// Must be non-null before the adapter is created, because createListData returns this
		// field.
		if(members == null)
			members = new ArrayList<>();
		adapter = new MemberAdapter(this);
		listView.setAdapter(adapter);
		
		// Modes 2, 3 and 6 keep the default useSelect and the button made visible by
		// styleHeaderButton, and change only the title.
		if(isCreateMode())
		{
			setTitle("创建群聊");
			confirmButton.setVisibility(View.VISIBLE);
			useSelect = true;
		}
		else if(mode == 1)
		{
			if(_isGroupOwnerForInit)
			{
				setTitle("管理群员");
				confirmButton.setVisibility(View.VISIBLE);
				useSelect = true;
			}
			else
			{
				// Read-only view: no checkboxes, and tapping a row opens the member's profile.
				setTitle("查看群员");
				confirmButton.setVisibility(View.GONE);
				useSelect = false;
			}
		}
		else if(mode == 5)
		{
			setTitle("选择群成员");
			confirmButton.setVisibility(View.VISIBLE);
			useSelect = true;
			isSingleSelect = false;
		}
		else if(isInviteMode())
		{
			setTitle("邀请入群");
		}
		else if(mode == 3)
		{
			setTitle("选择新群主");
			isSingleSelect = true;
		}
	}
	
	@Override
	protected DataFromServer queryData(String... params) 
	{
		// In the create modes the return value is a ready-made list, which refreshToView casts
		// back; in the other modes it is the server response, which refreshToView parses as a
		// string.
		DataFromServer dfs = new DataFromServer();
		// ### 创建群聊时，候选成员来自本地好友列表
		if(isCreateMode())
		{
			dfs.setSuccess(true);
			
			ArrayList<GroupMemberEntity> members = new ArrayList<>();
			ArrayListObservable inlist = MyApplication.getInstance().getImManager().getCacheProvider().getRosterList(GroupMemberActivity.this, false);
			if(inlist != null && inlist.getDataList().size() > 0)
			{
				for(RosterElementEntity friend : (ArrayList<RosterElementEntity>) inlist.getDataList())
				{
					GroupMemberEntity member = toGroupMember(friend);
					if(member != null)
					{
						// 预选并锁定指定的成员
						if(this.usedForForSelectAtMembers != null
								&& this.usedForForSelectAtMembers.equals(member.getUser_uid()))
						{
							member.setSelected(true);
							member.setEditable(false);
						}
						
						members.add(member);
					}
				}
			}
			
			dfs.setReturnValue(members);
		}
		// 被@选择、管理群成员、邀请入群模式：从服务端获取
		else if(mode == 5
				|| mode == 1
				|| isInviteMode())
			dfs = HttpRestHelper.queryGroupMembers(groupId);
		else if(mode == 3)
			dfs = HttpRestHelper.queryGroupMembers(groupId);
		
		return dfs;
	}
	
	@Override
	protected void refreshToView(Object returnValue)
	{
		// 新建群聊
		if(isCreateMode())
		{
			members = (ArrayList<GroupMemberEntity>)returnValue;
		}
		// 被@选择、管理群员模式：服务器返回的群成员
		else if(mode == 5
				|| mode == 1)
		{
			if(returnValue != null)
			{
				String dto = (String)returnValue;
				members = HttpRestHelper.parseGroupMembers(dto);
				// 被@选择模式下，额外增加一个【全体人员】的选项
				if(this.mode == 5
						&& members != null
						&& !members.isEmpty())
				{
					GroupMemberEntity gme = new GroupMemberEntity();
					gme.setNickname("全体人员");
					gme.setUser_uid("0");
					members.add(0, gme);
				}
			}
		}
		// 邀请好友进群
		else if(isInviteMode())
		{
			// Starts empty, so a null response leaves an empty list and shows the placeholder.
			ArrayList<GroupMemberEntity> membersFiltered = new ArrayList<GroupMemberEntity>();
			if(returnValue != null) {
				
				String dto = (String)returnValue;

				ArrayList<GroupMemberEntity> membersFromServer = HttpRestHelper.parseGroupMembers(dto);
				
				// Step 1、取得当前用户的好友列表
				ArrayList<RosterElementEntity> friends = (ArrayList<RosterElementEntity>) MyApplication.from(this).getImManager().getCacheProvider().getRosterList(GroupMemberActivity.this, false).getDataList();
				
				// Step 2、过滤掉已在群内的好友，剩下的即为可邀请的对象
				for(RosterElementEntity friend : friends){
					
					for(int i = 0 ; i < membersFromServer.size() ; i++) {
						
						GroupMemberEntity member = membersFromServer.get(i);
						
						boolean f = friend.getUser_uid().equals(member.getUser_uid());
						
						if(f) {
							Log.i(logTag, "[i="+i+"]A正在匹配friend.getUser_uid()="+friend.getUser_uid()+"，member.getUser_uid()="+member.getUser_uid()+"， 匹配了吗？"+f);
							break;
						} else {
							Log.i(logTag, "[i="+i+"]B正在匹配friend.getUser_uid()="+friend.getUser_uid()+"，member.getUser_uid()="+member.getUser_uid()+"， 匹配了吗？"+f);
						}
						
						if(i == membersFromServer.size() -1) {
							// Step 3、走到这里说明此好友不在群内，将其加入显示结果
							GroupMemberEntity member2 = toGroupMember(friend);
							if(member2 != null)
								membersFiltered.add(member2);
							break;
						}
					}
				}
			}

			this.members = membersFiltered;
		}
		// 转让群
		else if(this.mode == 3)
		{
			// 取得当前登录用户信息，用于从列表中排除自己
			RosterElementEntity currentFriend = MyApplication.from(this).getImManager().getLocalUserInfo();
			
			if(currentFriend != null) {
				
				String dto = (String)returnValue;

				ArrayList<GroupMemberEntity> membersFromServer = HttpRestHelper.parseGroupMembers(dto);
				
				// Removes the current user's own entry by uid so they cannot transfer ownership to
				// themselves; an empty server list leaves members unchanged.
				if(membersFromServer.size() > 0) {
					int meIndex = -1;
					
					for(int i = 0; i < membersFromServer.size(); i++) {
						String t = membersFromServer.get(i).getUser_uid();
						
						if(currentFriend.getUser_uid().equals(t)) {
							meIndex = i;
							break;
						}
					}
					
					if(meIndex != -1) {
						membersFromServer.remove(meIndex);
					}
						
					this.members = membersFromServer;
				}
			}
		}
		
		// The full list replaces whatever search filter was showing.
		adapter.setListData(this.members);
		adapter.notifyDataSetChanged();
	}
	
	//=================================================================================================== Adapter-start

	private class MemberAdapter extends ArrayListAdapter
	{
		public MemberAdapter(Activity context)
		{
			super(context, R.layout.groupchat_groupmember_list_item);
		}
		
		/**
		 * Returns the activity's members field as the adapter's list.
		 */
		@Override
		protected ArrayList createListData()
		{
			return GroupMemberActivity.this.members;
		}
		
		/**
		 * Every refresh toggles list versus placeholder and recounts the selection. Click
		 * handlers, filtering, refreshToView and onResume all end here, so the confirm button
		 * always tracks the selection.
		 */
		@Override
		public void notifyDataSetChanged()
		{ 
			super.notifyDataSetChanged();
			
			if(getListData().size() > 0) 
			{
				groupMemberViewLL.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			} 
			else
			{
				groupMemberViewLL.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} 
			
			updateConfirmText(countSelected());
		} 
		
		/**
		 * Rows are recycled through convertView. Listeners are created once per inflated row and
		 * stored as view tags, then rebound to the current member on each call, which is why the
		 * setEntity calls at the end are required.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{ 
			View rowView = convertView;
			boolean rowViewFirstInit = false;
			
			if(rowView == null)
				rowViewFirstInit = true;
			
			final GroupMemberEntity member = (GroupMemberEntity)items.get(position);
			if(rowViewFirstInit) {
				rowView = inflater.inflate(itemResId, null);
			}
			
			ViewGroup contentLL = (ViewGroup)rowView
					.findViewById(R.id.groupchat_groupmember_list_item_contentLL);
			TextView nameView = (TextView)rowView
					.findViewById(R.id.groupchat_groupmember_list_item_nameView);
			TextView idView = (TextView)rowView
					.findViewById(R.id.groupchat_groupmember_list_item_idView);
			CheckBox checkbox = (CheckBox)rowView
					.findViewById(R.id.groupchat_groupmember_list_item_selectCb);
			ImageView portraitIV = (ImageView)rowView
					.findViewById(R.id.groupchat_groupmember_list_item_imageView);
			TextView ownerFlagView = (TextView)rowView.findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView);
			TextView myselfFlagView = (TextView)rowView.findViewById(R.id.groupchat_groupmember_list_item_myselfFlagView);
			
			///////////////////////////////////////// 优化处理：条目控件事件仅在第一次初始化的时候设置一次即可，无需在每次getView()时都设置
			if(rowViewFirstInit)
			{
				// useSelect is read only when a row is inflated, so changing it later would leave
				// recycled rows wired to the old listener type.
				if(useSelect) 
				{
					SelectClickListener l = new SelectClickListener();
					contentLL.setOnClickListener(l);
					contentLL.setTag(l);
				}
				else
				{
					AvatarClickListener l = new AvatarClickListener();
					contentLL.setOnClickListener(l);
					contentLL.setTag(l);
				}
				// Tapping the avatar opens the profile in every mode.
				AvatarClickListener l = new AvatarClickListener();
				portraitIV.setOnClickListener(l);
				portraitIV.setTag(l);
			}
			//////////////////////////////////////////
			
			// 可选择模式下才显示勾选框
			if(useSelect) 
			{
				// In owner management mode the owner's own row shows no checkbox, so the owner
				// cannot pick themselves for removal.
				if(isLockOwnerSelect(member))
					checkbox.setVisibility(View.GONE);
				else
					checkbox.setVisibility(View.VISIBLE);
			} 
			else 
			{
				checkbox.setVisibility(View.GONE);
			}
			
			// Locked preselected rows show a disabled box.
			checkbox.setEnabled(member.isEditable());
			
			GroupEntity ge = MyApplication.from(context).getImManager().getGroupsProvider().findGroup(groupId);
			// The owner badge compares the row uid with the owner uid of the cached group entity.
			if(ge != null && member.getUser_uid().equals(ge.getG_owner_user_uid()))
				ownerFlagView.setVisibility(View.VISIBLE);
			else
				ownerFlagView.setVisibility(View.GONE);
			
			if(isCurrentUser(member))
				myselfFlagView.setVisibility(View.VISIBLE);
			else
				myselfFlagView.setVisibility(View.GONE);
			
			nameView.setText(GroupCache.chooseNonEmpty(member.getNickname(), member.getNickname_ingroup()));
			idView.setText("ID："+member.getUser_uid());
			checkbox.setChecked(member.isSelected());
			
			// 目前采用Glide作为图片加载器
			com.bumptech.glide.Glide
			.with(context)            //指定context 
			       .clear(portraitIV);   //重置ImageView
			portraitIV.setImageResource(R.drawable.default_avatar_yuan_50_3x);    //重置image
			
			// 加载群成员头像
			if(!StringUtils.isStringEmpty(member.getUserAvatarFileName(), true))
				AvatarLoader.loadAvatarWithContext(context, member.getUser_uid(), member.getUserAvatarFileName(), 
				      portraitIV, 
				      25, 
				      R.drawable.default_avatar_yuan_50_3x, 
				      false,
				      false);

			// refresh listener data
			if(useSelect) 
				((SelectClickListener)contentLL.getTag()).setEntity(member);
			else
				((AvatarClickListener)contentLL.getTag()).setEntity(member);
			((AvatarClickListener)portraitIV.getTag()).setEntity(member);
			
			return rowView;
		}
		
		private boolean isCurrentUser(GroupMemberEntity member) {
			RosterElementEntity currentFriend = MyApplication.from(GroupMemberActivity.this).getImManager().getLocalUserInfo();
			return currentFriend != null
					&& member != null 
					&& member.getUser_uid().equals(currentFriend.getUser_uid());
		}
		
		/**
		 * True only for the owner's own row while managing members.
		 */
		private boolean isLockOwnerSelect(GroupMemberEntity member) {
			return mode == 1
					&& _isGroupOwnerForInit
					&& isCurrentUser(member);
		}
		
		/**
		 * Clears the full members list, not just the filtered rows, because the filtered rows are
		 * the same objects.
		 */
		private void clearSelection() {
			for(GroupMemberEntity eachMember : GroupMemberActivity.this.members)
				eachMember.setSelected(false);
		}
		
		/**
		 * Opens the bound member's profile when a uid is present.
		 */
		private class AvatarClickListener implements View.OnClickListener 
		{
			private GroupMemberEntity entity = null;
			
			public void setEntity(GroupMemberEntity entity) {
				this.entity = entity;
			}
			
			@Override
			public void onClick(View v) {
				if(entity != null && entity.getUser_uid() != null)
					UserSearchTask.openUserProfile(GroupMemberActivity.this.self(), entity.getUser_uid(), null);
			} 
		}
		
		/**
		 * Ignores locked rows and the owner's own row. In multi-select mode it toggles the flag;
		 * in single-select mode it clears all and selects this one. The notify call then updates
		 * the checkboxes and the button.
		 */
		private class SelectClickListener implements View.OnClickListener 
		{
			private GroupMemberEntity entity = null;
			
			public void setEntity(GroupMemberEntity entity) {
				this.entity = entity;
			}
			
			@Override
			public void onClick(View v) {
				if(entity != null) 
				{
					if(!entity.isEditable())
						return;
					
					if(isLockOwnerSelect(entity))
						return;
					
					if(!isSingleSelect)
						entity.setSelected(!entity.isSelected());
					else
					{
						clearSelection();
						entity.setSelected(true);
					}
					
					notifyDataSetChanged();
				}
			}
		}
	}
	
	//=================================================================================================== Adapter-end
	
	// 根据已选数量刷新确定按钮的状态和文字
	private void updateConfirmText(int selected) 
	{
		// Example: three selected while inviting gives "确定(3)"; an owner removing two members sees
		// "删除(2)"; mode 3 shows a plain "确定" because only one can be chosen. Zero falls back to
		// the disabled idle state.
		if(selected > 0)
		{
			setConfirmButtonStyle(this, confirmButton, true);
			if(mode == 1 && _isGroupOwnerForInit)
				confirmButton.setText("删除("+selected+")");
			else if(mode == 3)
				confirmButton.setText("确定");
			else
				confirmButton.setText("确定("+selected+")");
		}
		else
			refreshConfirmButton();
	}
	
	/**
	 * Captures the local user on construction, before the background work starts.
	 */
	private class CreateGroupTask extends ProgressTask {
		private RosterElementEntity currentFriend = null;
		
		public CreateGroupTask(){
			super(GroupMemberActivity.this, GroupMemberActivity.this.getResString(R.string.general_submitting));
			
			this.currentFriend = MyApplication.from(GroupMemberActivity.this).getImManager().getLocalUserInfo();
		}
		
		/**
		 * Appends the creator, named by the group nickname lookup, only when at least one friend
		 * is selected; onPostExecuteImpl calls this with false to get just the invitees for the
		 * notice.
		 */
		private ArrayList<GroupMemberEntity> collectMembers(boolean includeCurrentUser) {
			ArrayList<GroupMemberEntity> selectedMembers = getSelectedMembers();
			if(includeCurrentUser && currentFriend != null && selectedMembers.size() > 0)
			{
				GroupMemberEntity gme = new GroupMemberEntity();
				gme.setNickname(GroupCache.getGroupNickname(parentContext, groupId));
				gme.setUser_uid(currentFriend.getUser_uid());
				gme.setUserAvatarFileName(currentFriend.getUserAvatarFileName());
				selectedMembers.add(gme);
			}
			return selectedMembers;
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			return buildRequest((String[]) params);
		}
		
		/**
		 * Sends the creator uid, the nickname and the member list including the creator.
		 */
		protected DataFromServer buildRequest(String... params) 
		{
			return HttpRestHelper.submitCreateGroup(
				    currentFriend.getUser_uid(),
			        GroupCache.getGroupNickname(parentContext, groupId),
			        collectMembers(true));
		}
		
		@Override
		protected void onPostExecuteImpl(Object returnValue) {
			// A null response ends the task without any message.
			if(returnValue == null)
				return;
			
			String dto = (String)returnValue;
			GroupEntity group = HttpRestHelper.parseGroupEntity(dto);
			// If no group can be parsed from the response, an error dialog is shown and the screen
			// stays open for a retry.
			if(group == null)
			{
				new AlertDialogs.Builder(GroupMemberActivity.this)
				        .setTitle(R.string.general_error)
				        .setMessage("建群失败，请稍后再试！").setPositiveButton(R.string.general_ok, null)
				        .setNegativeButton(R.string.general_cancel, null)
				        .show();
				
				return;
			}
			// On success the group is cached, the invitees are notified, the new group chat is
			// opened, and this screen finishes with RESULT_OK.
			MyApplication.from(GroupMemberActivity.this).getImManager().getGroupsProvider().addGroup(group);
			
			WidgetUtils.showToast(GroupMemberActivity.this, "建群成功了！", WidgetUtils.ToastType.OK);
			
			ArrayList<GroupMemberEntity> members = collectMembers(false);
			GroupMessageHelper.sendMembersAddedNotice(com.renvovan.rbchat.logic.sns_group.GroupMemberActivity.this, members, group.getG_id(), group.getG_name());
			startActivity(IntentFactory.newGroupChattingIntent(com.renvovan.rbchat.logic.sns_group.GroupMemberActivity.this, group.getG_id(), group.getG_name()));
			
			GroupMemberActivity.this.setResult(Activity.RESULT_OK);
			GroupMemberActivity.this.finish();
		}
	}
	
	
	/**
	 * Inside this task, mode refers to the task's own field (the action code from params[0]), not
	 * to the activity's mode.
	 */
	protected class GroupActionTask extends ProgressTask
	{
		private RosterElementEntity me = null;
		private int mode = 0;
		private Object[] params = null;
		
		public GroupActionTask()
		{
			super(GroupMemberActivity.this, GroupMemberActivity.this.getResString(R.string.general_submitting));
			
			// The local user is captured on construction; the remove and invite branches skip
			// their request when it is null.
			this.me = MyApplication.getInstance().getImManager().getLocalUserInfo();
		}
		
		@Override
		protected DataFromServer doInBackground(Object... params) 
		{
			this.params = params;
			this.mode = (Integer)params[0];
			
			if(mode == 1)
			{
				if(me != null)
				{
					return HttpRestHelper.submitRemoveMembers(me.getUser_uid(),
					    GroupCache.getGroupNickname(parentContext, groupId),
					    groupId,
					    (ArrayList<ArrayList<String>>)params[1]);
				}
			}
			else if(mode == 2)
			{
				if(me != null)
				{
					return HttpRestHelper.submitInviteMembers("0",
					    me.getUser_uid(), 
					    GroupCache.getGroupNickname(parentContext, groupId),
					    groupId,
					    (ArrayList<ArrayList<String>>)params[1]);
				}
			}
			else if(mode == 3)
			{
				// The transfer request is sent only when a target is selected and the group is in
				// the local cache.
				GroupMemberEntity transferTo = getFirstSelectedMember();
				GroupEntity ge = MyApplication.from(parentContext).getImManager().getGroupsProvider().findGroup(groupId);
				
				Log.i(logTag, "【转让群主-DEBUG-A】gme="+transferTo+", ge="+ge+", GroupsProvider.sie="+MyApplication.from(parentContext).getImManager().getGroupsProvider().getGroupCount());
				
				if(transferTo != null && ge != null)
				{
					Log.e(logTag, "【转让群主-DEBUG-B】HTTP请求已经提交了！！！");
					
					return HttpRestHelper.submitTransferOwner(
					    me.getUser_uid(),
					    transferTo.getUser_uid(),
					    GroupCache.chooseNonEmpty(transferTo.getNickname(), transferTo.getNickname_ingroup()),
					    groupId);
				}
			}
			
			// Used when a branch's preconditions fail, so no request is made.
			DataFromServer dfs = new DataFromServer();
			dfs.setSuccess(false);
			return dfs;
		}
		
		@Override
		protected void onPostExecuteImpl(Object returnValue)
		{
			String code = (String)returnValue;
			// Only the response code "1" counts as success; every other value takes the failure
			// path.
			boolean updateSucess = "1".equals(code);
			String infoStr = GroupMemberActivity.this.getResString(updateSucess?R.string.user_info_update_success:R.string.general_faild);
			
			Log.e(logTag, "【转让群主-DEBUG-C】进onPostExecuteImpl里了，updateSucess="+updateSucess+"， result="+returnValue);
			
			if(updateSucess) 
			{
				if(mode == 1)
				{
					// The removed members are read again from the current selection rather than
					// from params.
					ArrayList<GroupMemberEntity> members = getSelectedMembers();
					
					// Lowers the cached member count by the number removed and also sets the
					// activity result to the new count.
					adjustGroupMemberCount(GroupMemberActivity.this, groupId, -members.size());
					
					GroupEntity ge = MyApplication.from(GroupMemberActivity.this).getImManager().getGroupsProvider().findGroup(groupId);
					if(ge != null)
					{
						GroupMessageHelper.sendMembersRemovedNotice(GroupMemberActivity.this, members, groupId, ge.getG_name());
						MyApplication.from(parentContext).getImManager().getGroupsProvider().refreshImageTimestamp(ge);
					}
				}
				// 群主转让成功：更新本地群信息中的群主
				else if(mode == 3)
				{
					GroupMemberEntity transferTo = getFirstSelectedMember();
					Log.e(logTag, "【转让群主-DEBUG-D】transferTo="+transferTo);
					if(transferTo != null)
					{
						GroupEntity ge = MyApplication.from(GroupMemberActivity.this).getImManager().getGroupsProvider().findGroup(groupId);
						Log.e(logTag, "【转让群主-DEBUG-E】ge="+ge);
						if(ge != null)
						{
							ge.setG_owner_user_uid(transferTo.getUser_uid());
							ge.setG_owner_name(GroupCache.chooseNonEmpty(transferTo.getNickname(), transferTo.getNickname_ingroup()));
							// Once ownership has moved, this screen no longer treats the user as
							// owner.
							_isGroupOwnerForInit = false;
							GroupMessageHelper.sendOwnerTransferNotice(GroupMemberActivity.this, ge.getG_owner_name(), groupId, ge.getG_name());
							
							Intent data = new Intent();
							// The updated group entity is returned to the caller under this key.
							data.putExtra("__updatedGroupInfo__", ge);
							GroupMemberActivity.this.setResult(Activity.RESULT_OK, data);
							
							finishActivity();
							Log.e(logTag, "【转让群主-DEBUG-F】activityFinish了！");
						}
					}
				}
				else if(mode == 2)
				{
					ArrayList<GroupMemberEntity> members = getSelectedMembers();
					
					// Raises the cached count by the number invited.
					adjustGroupMemberCount(GroupMemberActivity.this, groupId, members.size());
				
					GroupEntity ge = MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(groupId);
					if(ge != null)
					{
						GroupMessageHelper.sendMembersAddedNotice(GroupMemberActivity.this, members, groupId, ge.getG_name());
						MyApplication.getInstance().getImManager().getGroupsProvider().refreshImageTimestamp(ge);
					}
					
					infoStr = "邀请成功！";
				}
			}
			else
			{
				// For a failed transfer, codes "2" and "3" get specific messages; any other code
				// keeps the generic failure text.
				if(this.mode == 3)
				{
					// 转让群主失败时，按服务端返回码给出具体提示
					if("2".equals(code))
						infoStr = "您已不是群主，本次转让失败！";
					else if("3".equals(code))
					{
						GroupMemberEntity transferTo = getFirstSelectedMember();
						if(transferTo != null)
							infoStr = GroupCache.chooseNonEmpty(transferTo.getNickname(), transferTo.getNickname_ingroup()) + "不在群内，本次转让失败！";
					}
				}
			}

			
			// Success shows an OK toast and closes the screen; failure shows a warning and stays
			// open so the user can retry.
			if(updateSucess) {
				WidgetUtils.showToast(GroupMemberActivity.this, infoStr, WidgetUtils.ToastType.OK); 
				finishActivity();
			} else {
				WidgetUtils.showToast(GroupMemberActivity.this, infoStr, WidgetUtils.ToastType.WARN); 
			}
		}
		
		private void finishActivity() {
			GroupMemberActivity.this.finish();
		}
	}
	
	/**
	 * Updates only the cached group entity and does nothing when the group is not cached. An
	 * unparsable count is read as 1, and the result never drops below 1: for example, "5" with a
	 * delta of -6 gives -1, which is clamped to 1. It also sets the activity result carrying the
	 * new count string, which a later setResult would replace.
	 */
	public static void adjustGroupMemberCount(Activity activity, String groupId, int countDelta)
	{
		GroupEntity ge = MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(groupId);
		if(ge != null) 
		{
			// 群成员数无法解析时默认为1，调整后也最少为1
			int memberCount = StringUtils.getIntValue(ge.getG_member_count(), 1);
			
			memberCount += countDelta;
			if(memberCount < 1)
				memberCount = 1;
			
			String memberCountStr = ""+memberCount;
			ge.setG_member_count(memberCountStr);
			
			Intent data = new Intent();
			data.putExtra("__currentGroupMemberCount__", memberCountStr);
			activity.setResult(Activity.RESULT_OK, data);
		}
	}
}
