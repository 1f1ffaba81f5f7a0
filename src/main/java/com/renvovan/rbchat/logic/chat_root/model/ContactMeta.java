/*
 * Carries a contact card for a user or a group inside a chat message, holding its type, uid,
 * nickname and description. It is built directly or rebuilt from a message body by fromJSON, which
 * Message uses for type 7.
 */
package com.renvovan.rbchat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 用于在消息里携带名片信息时的数据模型。
 */
public class ContactMeta implements Serializable
{
	/**
	 * 名片类型：0-用户。
	 */
	public final static int TYPE_USER = 0;
	/**
	 * 名片类型：1-群组。
	 */
	public final static int TYPE_GROUP = 1;
	
	/**
	 * 名片类型（参考{@link ContactMeta#TYPE_GROUP}、{@link ContactMeta#TYPE_USER}）。
	 */
	private int type;
	/**
	 * 名片对应的uid.
	 */
	private String uid;
	/**
	 * 名片对应的昵称.
	 */
	private String nickName;
	/**
	 * 名片描述.
	 */
	private String desc;
	
	/**
	 * type is stored as given; nothing checks it against TYPE_USER or TYPE_GROUP.
	 */
	public ContactMeta(int type, String uid, String nickName, String desc)
	{
		this.type = type;
		this.uid = uid;
		this.nickName = nickName;
		this.desc = desc;
	}
	
	public String getDesc()
	{
		return desc;
	}
	public String getNickName()
	{
		return nickName;
	}
	public int getType()
	{
		return type;
	}
	public String getUid()
	{
		return uid;
	}
	public void setDesc(String desc)
	{
		this.desc = desc;
	}
	public void setNickName(String nickName)
	{
		this.nickName = nickName;
	}
	public void setType(int type)
	{
		this.type = type;
	}
	public void setUid(String uid)
	{
		this.uid = uid;
	}
	/**
	 * Makes a fresh Gson on each call and maps JSON keys onto the field names; a null string gives
	 * null.
	 */
	public static ContactMeta fromJSON(String json)
	{
		Gson gson = new Gson();
		return gson.fromJson(json, ContactMeta.class);
	}
}
