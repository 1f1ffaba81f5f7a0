/*
 * Builds a friend chat body by filling the inherited type, sender, receiver and content fields. m2
 * and the quote fields stay unset.
 */
package com.renvovan.rainbowchat.im.dto;

/**
 * 好友聊天消息包体。
 */
public class MsgBody4Friend extends MsgBodyRoot
{
	public static MsgBody4Friend constructFriendChatMsgBody(String from, String to, String message, int msgType)
	{
		MsgBody4Friend body = new MsgBody4Friend();
		body.setF(from);
		body.setT(to);
		body.setM(message);
		body.setTy(msgType);
		return body;
	}
}
