/*
 * Holds one chat group's profile as string fields, such as ID, name, owner, notice with its last
 * editor, member counts and creation info, along with the current user's membership and admin
 * flags. Callers fill it through setters or pull another instance's group data in with update.
 * isWorldChat and myselfIsInGroup let callers branch on the group ID and on the membership flag.
 * It is Serializable, with the avatar timestamp kept out of the serialized form.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import java.io.Serializable;

public class GroupEntity implements Serializable
{
	/**
	 * isWorldChat compares group IDs against this value, and the default-group offline fetch code
	 * in UserProtocalsType refers to the same ID of -1.
	 */
	public static final String DEFAULT_GROUP_ID_FOR_BBS = "-1";
	
	// 群组头像更新时间戳（仅本地使用，不参与序列化）
	protected transient long groupImageUpdateTimestamp = 0;
	
	/** 群组信息属性：群id */
	protected String g_id;
	/** 群组状态 */
	protected String g_status;
	/** 群名称 */
	protected String g_name;
	/** 群主用户uid */
	protected String g_owner_user_uid;
	/** 当前群公告内容 */
	protected String g_notice;
	/** 群最大成员数 */
	protected String max_member_count;
	/** 当前群人数 */
	protected String g_member_count;
	/** 群主名称 */
	protected String g_owner_name;
	/** 当前登录用户在本群中的昵称 */
	protected String nickname_ingroup;
	/** 群公告最后更新时间 */
	protected String g_notice_updatetime;
	/** 最后一次更改公告的用户的UID */
	protected String g_notice_updateuid;
	/** 此字段通常配合g_notice_updateuid一并使用，用于在公告显示时展示给界面用户 */
	protected String g_notice_updatenick;
	/** 本群的创建时间 */
	protected String create_time;
	/** 创建者名称 */
	protected String create_user_name;
	
	/** 当前登录用户是否在本群中：“1”表示已加入 */
	protected String imIsInGroup;
	/** 当前用户在群中拥有的群主权限、管理员权限 */
	protected String imIsAdmin;
	
	public String getCreate_time()
	{
		return create_time;
	}

	public String getCreate_user_name()
	{
		return create_user_name;
	}

	public String getG_id()
	{
		return g_id;
	}

	public String getG_member_count()
	{
		return g_member_count;
	}

	public String getG_name()
	{
		return g_name;
	}

	public String getG_notice()
	{
		return g_notice;
	}

	public String getG_notice_updatenick()
	{
		return g_notice_updatenick;
	}

	public String getG_notice_updatetime()
	{
		return g_notice_updatetime;
	}

	public String getG_notice_updateuid()
	{
		return g_notice_updateuid;
	}

	public String getG_owner_name()
	{
		return g_owner_name;
	}

	public String getG_owner_user_uid()
	{
		return g_owner_user_uid;
	}

	public String getG_status()
	{
		return g_status;
	}

	public long getGroupImageUpdateTimestamp()
	{
		return groupImageUpdateTimestamp;
	}

	public String getImIsAdmin()
	{
		return imIsAdmin;
	}

	public String getImIsInGroup()
	{
		return imIsInGroup;
	}

	/**
	 * Member counts are kept as strings, so parse them before comparing; as plain strings,
	 * "50".compareTo("9") is negative.
	 */
	public String getMax_member_count()
	{
		return max_member_count;
	}

	public String getNickname_ingroup()
	{
		return nickname_ingroup;
	}

	/**
	 * Delegates to the static check with this instance's g_id, so a g_id that was never set gives
	 * false.
	 */
	public boolean isWorldChat()
	{
		return isWorldChat(this.g_id);
	}
	
	/**
	 * Only the exact string "1" counts as joined; null, "0" or any other value gives false.
	 */
	public boolean myselfIsInGroup()
	{
		return "1".equals(this.imIsInGroup);
	}

	public void setCreate_time(String create_time)
	{
		this.create_time = create_time;
	}

	public void setCreate_user_name(String create_user_name)
	{
		this.create_user_name = create_user_name;
	}

	public void setG_id(String g_id)
	{
		this.g_id = g_id;
	}

	public void setG_member_count(String g_member_count)
	{
		this.g_member_count = g_member_count;
	}

	public void setG_name(String g_name)
	{
		this.g_name = g_name;
	}

	public void setG_notice(String g_notice)
	{
		this.g_notice = g_notice;
	}

	public void setG_notice_updatenick(String g_notice_updatenick)
	{
		this.g_notice_updatenick = g_notice_updatenick;
	}

	public void setG_notice_updatetime(String g_notice_updatetime)
	{
		this.g_notice_updatetime = g_notice_updatetime;
	}

	public void setG_notice_updateuid(String g_notice_updateuid)
	{
		this.g_notice_updateuid = g_notice_updateuid;
	}

	public void setG_owner_name(String g_owner_name)
	{
		this.g_owner_name = g_owner_name;
	}

	public void setG_owner_user_uid(String g_owner_user_uid)
	{
		this.g_owner_user_uid = g_owner_user_uid;
	}

	public void setG_status(String g_status)
	{
		this.g_status = g_status;
	}

	public void setGroupImageUpdateTimestamp(long groupImageUpdateTimestamp)
	{
		this.groupImageUpdateTimestamp = groupImageUpdateTimestamp;
	}

	public void setImIsAdmin(String imIsAdmin)
	{
		this.imIsAdmin = imIsAdmin;
	}

	public void setImIsInGroup(String imIsInGroup)
	{
		this.imIsInGroup = imIsInGroup;
	}

	public void setMax_member_count(String max_member_count)
	{
		this.max_member_count = max_member_count;
	}

	public void setNickname_ingroup(String nickname_ingroup)
	{
		this.nickname_ingroup = nickname_ingroup;
	}
	
	/**
	 * Copies twelve group-data fields from ge, nulls included, so a null in ge clears the matching
	 * field here. create_time, create_user_name, imIsInGroup, imIsAdmin and the avatar timestamp
	 * keep their current values. A null ge leaves this object unchanged.
	 */
	public void update(GroupEntity ge)
	{
		if(ge != null)
		{
			this.g_id = ge.getG_id();
			this.g_status = ge.getG_status();
			this.g_name = ge.getG_name();
			this.g_owner_user_uid = ge.getG_owner_user_uid();
			this.g_notice = ge.getG_notice();
			this.max_member_count = ge.getMax_member_count();
			this.g_member_count = ge.getG_member_count();
			this.g_owner_name = ge.getG_owner_name();
			this.nickname_ingroup = ge.getNickname_ingroup();
			this.g_notice_updatetime = ge.getG_notice_updatetime();
			this.g_notice_updateuid = ge.getG_notice_updateuid();
			this.g_notice_updatenick = ge.getG_notice_updatenick();
		}
	}

	/**
	 * Calls equals on the constant rather than on gid, so a null gid returns false instead of
	 * throwing.
	 */
	public static boolean isWorldChat(String gid)
	{
		// 群组ID为-1表示这是BBS公共论坛聊天
		return GroupEntity.DEFAULT_GROUP_ID_FOR_BBS.equals(gid);
	}
}
