/*
 * Serializable record of one group member: group id, user uid, nickname, in-group nickname and
 * avatar file name, each read and set through plain accessors with no checks.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import java.io.Serializable;

/**
 * 群成员：所在群id、用户uid、昵称、群昵称、头像文件名，以及成员列表界面上的选中和可编辑标记（仅本地使用）.
 */
public class GroupMemberEntity implements Serializable
{
	protected String g_id;
	protected String user_uid;
	protected String nickname;
	protected String nickname_ingroup;
	protected String userAvatarFileName;

	/**
	 * Java serialization skips these transient fields. Field initializers do not run when an
	 * object is deserialized, so both flags read false afterwards, and editable has to be set
	 * again where it matters.
	 */
	protected transient boolean selected = false;
	protected transient boolean editable = true;

	public String getG_id() { return g_id; }
	public void setG_id(String g_id) { this.g_id = g_id; }
	public String getUser_uid() { return user_uid; }
	public void setUser_uid(String user_uid) { this.user_uid = user_uid; }
	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname; }
	public String getNickname_ingroup() { return nickname_ingroup; }
	public String getUserAvatarFileName() { return userAvatarFileName; }
	public void setUserAvatarFileName(String userAvatarFileName) { this.userAvatarFileName = userAvatarFileName; }
	public boolean isSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }
	public boolean isEditable() { return editable; }
	public void setEditable(boolean editable) { this.editable = editable; }
}
