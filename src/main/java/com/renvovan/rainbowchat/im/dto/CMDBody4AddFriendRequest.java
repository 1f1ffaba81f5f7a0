/*
 * Plain bean for an add-friend command. It holds the requester uid, the target uid and a note, set
 * and read through accessors with no checks.
 */
package com.renvovan.rainbowchat.im.dto;

/**
 * 加好友请求（typeu 5，发给服务端"0"）：请求人uid、被加人uid、验证说明。
 */
public class CMDBody4AddFriendRequest
{
	private String localUserUid;
	private String friendUserUid;
	private String desc;

	public String getLocalUserUid() { return localUserUid; }
	public void setLocalUserUid(String localUserUid) { this.localUserUid = localUserUid; }
	public String getFriendUserUid() { return friendUserUid; }
	public void setFriendUserUid(String friendUserUid) { this.friendUserUid = friendUserUid; }
	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }
}
