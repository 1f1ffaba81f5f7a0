/*
 * Extends the base chat body with group fields and provides factories to build or parse one.
 * constructGroupChatMsgBody sets type, sender, nickname, group, content, parent fingerprint and
 * the @ list. constructGroupSystenMsgBody reuses it with sender "0" and type 90, leaving cy and m3
 * at their defaults.
 */
package com.renvovan.rainbowchat.im.dto;

import com.google.gson.Gson;

/**
 * 群聊消息包体：t 为群id，nickName 为发送者在群里的昵称，parentFp 为原消息的指纹（服务端转发给
 * 各成员时不变），m2 为@的用户列表（JSON），m3 为逗号分隔的指纹列表（已读回执），cy 为聊天类型。
 */
public class MsgBody4Group extends MsgBodyRoot
{
	protected String nickName;
	protected String parentFp;
	protected String m3;
	protected int cy;

	public static MsgBody4Group parseFromSender(String json)
	{
		// Parses JSON into this subclass so the group-only fields are kept.
		// MsgBodyRoot.parseFromSender would drop them.
		return new Gson().fromJson(json, MsgBody4Group.class);
	}

	public static MsgBody4Group constructGroupChatMsgBody(int msgType, String from, String fromNickName, String gid, String message, String parentFp, String[] atUids)
	{
		MsgBody4Group body = new MsgBody4Group();
		body.setTy(msgType);
		body.setF(from);
		body.setNickName(fromNickName);
		body.setT(gid);
		body.setM(message);
		body.setParentFp(parentFp);
		// When atUids is null, m2 stays null. An empty array becomes "[]".
		if (atUids != null)
			body.setM2(new Gson().toJson(atUids));
		return body;
	}

	/**
	 * 群系统消息（类型90），发送者为系统（"0"）。
	 */
	public static MsgBody4Group constructGroupSystenMsgBody(String gid, String message)
	{
		return constructGroupChatMsgBody(90, "0", null, gid, message, null, null);
	}

	public String getNickName() { return nickName; }
	public void setNickName(String nickName) { this.nickName = nickName; }
	public String getParentFp() { return parentFp; }
	public void setParentFp(String parentFp) { this.parentFp = parentFp; }
	public String getM3() { return m3; }
	public void setM3(String m3) { this.m3 = m3; }
	public int getCy() { return cy; }
	public void setCy(int cy) { this.cy = cy; }
}
