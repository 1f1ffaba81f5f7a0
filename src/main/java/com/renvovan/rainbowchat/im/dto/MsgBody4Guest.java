/*
 * Extends the base chat body with sender and receiver nicknames. The factory sets type, sender,
 * sender nickname, receiver and content but leaves friendNickName null, so callers that need it
 * must set it afterwards.
 */
package com.renvovan.rainbowchat.im.dto;

/**
 * 临时聊天（同事）消息包体，也用作好友聊天的发送包体：带发送者与接收者的昵称。
 */
public class MsgBody4Guest extends MsgBodyRoot
{
	protected String nickName;
	protected String friendNickName;

	public static MsgBody4Guest constructGuestChatMsgBody(int msgType, String from, String fromNickName, String to, String message)
	{
		MsgBody4Guest body = new MsgBody4Guest();
		body.setTy(msgType);
		body.setF(from);
		body.setNickName(fromNickName);
		body.setT(to);
		body.setM(message);
		return body;
	}

	public String getNickName() { return nickName; }
	public void setNickName(String nickName) { this.nickName = nickName; }
	public String getFriendNickName() { return friendNickName; }
	public void setFriendNickName(String friendNickName) { this.friendNickName = friendNickName; }
}
