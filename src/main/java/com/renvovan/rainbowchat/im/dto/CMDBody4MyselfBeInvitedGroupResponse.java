/*
 * Adds the inviter's nickname to the group fields of GroupEntity. toString serializes the whole
 * object, inherited fields included, to JSON with Gson.
 */
package com.renvovan.rainbowchat.im.dto;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;

/**
 * 自己被邀请入群的通知（typeu 46）：所入群的信息，以及邀请人昵称。
 */
public class CMDBody4MyselfBeInvitedGroupResponse extends GroupEntity
{
	private String initveBeNickName;

	public String getInitveBeNickName() { return initveBeNickName; }

	@Override
	public String toString()
	{
		return new Gson().toJson(this);
	}
}
