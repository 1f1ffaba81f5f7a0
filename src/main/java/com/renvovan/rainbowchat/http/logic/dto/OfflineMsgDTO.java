/*
 * Carries one offline chat message for one-to-one or group chat: sender and peer IDs, nickname,
 * content, an int type, a text timestamp, and for group messages the group ID, name and be_at
 * array. It inherits the remaining state from QuoteMeta. getHistoryTime2ForDefaultTimeZone
 * reformats the stored timestamp for display, and toString lists the fields declared here.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import com.renvovan.rainbowchat.im.dto.QuoteMeta;

import java.util.Arrays;

public class OfflineMsgDTO extends QuoteMeta
{
	protected String chat_type;
	protected int msg_type;
	protected String user_uid;
	protected String nickName = null;		
	protected String friend_user_uid;
	protected String msg_content;
	// 消息时间，格式：yyyy-MM-dd HH:mm:ss
	protected String history_time2;
	
	protected String group_id;
	/**
	 * May stay null; toString prints a null array as "null" through Arrays.toString.
	 */
	protected String[] be_at;
	
	protected String group_name;
	protected String msg_content2;
	protected String parent_fp;
	
	public OfflineMsgDTO()
	{}
	
	public String[] getBe_at()
	{
		return be_at;
	}

	public String getChat_type()
	{
		return chat_type;
	}

	public String getFriend_user_uid()
	{
		return friend_user_uid;
	}

	public String getGroup_id()
	{
		return group_id;
	}

	public String getGroup_name()
	{
		return group_name;
	}

	/** 
	 * 获取转换为客户端默认时区的消息时间（格式：MM-dd HH:mm）.
	 */
	public String getHistoryTime2ForDefaultTimeZone()
	{
		// Hands TimeToolKit the stored yyyy-MM-dd HH:mm:ss text with the output pattern MM-dd
		// HH:mm, so the year and seconds do not appear in the returned value.
		return TimeToolKit.convertTimstampToDefaultTimeZone(this.history_time2, "MM-dd HH:mm");
	}
	
	public String getHistory_time2()
	{
		return history_time2;
	}

	public String getMsg_content()
	{
		return msg_content;
	}

	public String getMsg_content2()
	{
		return msg_content2;
	}

	public int getMsg_type()
	{
		return msg_type;
	}

	public String getNickName()
	{
		return nickName;
	}

	public String getParent_fp()
	{
		return parent_fp;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public void setBe_at(String[] be_at)
	{
		this.be_at = be_at;
	}

	public void setChat_type(String chat_type)
	{
		this.chat_type = chat_type;
	}

	public void setFriend_user_uid(String friend_user_uid)
	{
		this.friend_user_uid = friend_user_uid;
	}

	public void setGroup_id(String group_id)
	{
		this.group_id = group_id;
	}

	public void setGroup_name(String group_name)
	{
		this.group_name = group_name;
	}

	public void setHistory_time2(String history_time2)
	{
		this.history_time2 = history_time2;
	}

	public void setMsg_content(String msg_content)
	{
		this.msg_content = msg_content;
	}

	public void setMsg_content2(String msg_content2)
	{
		this.msg_content2 = msg_content2;
	}

	public void setMsg_type(int msg_type)
	{
		this.msg_type = msg_type;
	}

	public void setNickName(String nickName)
	{
		this.nickName = nickName;
	}

	public void setParent_fp(String parent_fp)
	{
		this.parent_fp = parent_fp;
	}

	public void setUser_uid(String user_uid)
	{
		this.user_uid = user_uid;
	}

	/**
	 * Covers only the fields declared in this class, not those inherited from QuoteMeta. be_at
	 * goes through Arrays.toString, so its elements appear instead of the array's identity hash.
	 */
	@Override
	public String toString()
	{
		return "OfflineMsgDTO[" 
				+ "chat_type=" + chat_type  
				+ ", msg_type" + msg_type 
				+ ", user_uid=" + user_uid 
				+ ", nickName=" + nickName 
				+ ", friend_user_uid=" + friend_user_uid 
				+ ", msg_content=" + msg_content 
				+ ", history_time2=" + history_time2 
				+ ", group_id=" + group_id 
				+ ", group_name=" + group_name 
				+ ", msg_content2=" + msg_content2 
				+ ", parent_fp=" + parent_fp 
				+ ", bg_at=" + Arrays.toString(be_at) 
				+ "]";
	}
	
}
