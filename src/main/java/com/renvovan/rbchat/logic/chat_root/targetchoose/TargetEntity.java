/*
 * Holds one target picked in the multi-target chooser: its chat type, id, name and extra info,
 * plus an avatar file name and a selection flag that exist only on the client.
 */
package com.renvovan.rbchat.logic.chat_root.targetchoose;

import java.io.Serializable;

/**
 * 多目标选择vo工具类。
 * 
 */
public class TargetEntity implements Serializable
{
	/**
	 * 目标类型（0：好友，1:陌生人，2:群聊）
	 */
	private int targetChatType = -1;
	
	/**
	 * 目标id（用户id或群id）
	 */
	private String targetId;
	/**
	 * 目标名称（用户昵称或群名）
	 */
	private String targetName;
	/**
	 * 其它信息（用户备注或群名片）
	 */
	private String targetOtherInfo;

	/**
	 * 头像文件名称.<p>此值仅用在客户端上，用来动态存储该用户（对方）的头像文件名，不用于网络传输
	 */
	private transient String userAvatarFileName;
	
	/**
	 * Transient fields are skipped by Java serialization, so a deserialized copy has a null avatar
	 * file name and selected reset to false.
	 */
	private transient boolean selected = false;

	public int getTargetChatType()
	{
		return targetChatType;
	}

	public String getTargetId()
	{
		return targetId;
	}

	public String getTargetName()
	{
		return targetName;
	}

	public String getTargetOtherInfo()
	{
		return targetOtherInfo;
	}
	
	/** 
	 * 头像文件名称.<p>此值仅用在客户端上，用来动态存储该用户（对方）的头像文件名，不用于网络传输
	 * @return
	 */
	public String getUserAvatarFileName()
	{
		return userAvatarFileName;
	}
	
	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	/**
	 * Nothing checks the range; until this is called the type stays -1, outside the 0 to 2 values
	 * the field documents.
	 */
	public void setTargetChatType(int targetChatType)
	{
		this.targetChatType = targetChatType;
	}

	public void setTargetId(String targetId)
	{
		this.targetId = targetId;
	}

	public void setTargetName(String targetName)
	{
		this.targetName = targetName;
	}

	public void setTargetOtherInfo(String targetOtherInfo)
	{
		this.targetOtherInfo = targetOtherInfo;
	}
	
	public void setUserAvatarFileName(String userAvatarFileName)
	{
		this.userAvatarFileName = userAvatarFileName;
	}
}
