/*
 * Read-only holder for a group-rename notification. It has getters but no setters, and toString
 * returns the object's JSON form from Gson.
 */
package com.renvovan.rainbowchat.im.dto;

import com.google.gson.Gson;

/**
 * 群名被修改的通知（typeu 51）：群id、新群名、通知文本。
 */
public class CMDBody4GroupNameChangedNotification
{
	private String gid;
	private String nnewGroupName;
	private String notificationContent;

	public String getGid() { return gid; }
	public String getNnewGroupName() { return nnewGroupName; }
	public String getNotificationContent() { return notificationContent; }

	@Override
	public String toString()
	{
		return new Gson().toJson(this);
	}
}
