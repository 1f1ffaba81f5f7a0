/*
 * Plain bean for accepting or rejecting a friend request: the handler's uid and nickname and the
 * requester's uid. The same class serves both outcomes, so the decision itself is not stored here
 * and has to travel in the command type.
 */
package com.renvovan.rainbowchat.im.dto;

/**
 * 同意（typeu 8）或拒绝（typeu 9）加好友请求，发给服务端"0"：处理人uid与昵称、请求人uid。
 */
public class CMDBody4ProcessFriendRequest
{
	private String localUserUid;
	private String localUserNickName;
	private String srcUserUid;

	public String getLocalUserUid() { return localUserUid; }
	public void setLocalUserUid(String localUserUid) { this.localUserUid = localUserUid; }
	public String getLocalUserNickName() { return localUserNickName; }
	public void setLocalUserNickName(String localUserNickName) { this.localUserNickName = localUserNickName; }
	public String getSrcUserUid() { return srcUserUid; }
	public void setSrcUserUid(String srcUserUid) { this.srcUserUid = srcUserUid; }
}
