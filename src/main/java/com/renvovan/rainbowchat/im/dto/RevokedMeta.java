/*
 * Immutable record of a revoked message, built through the constructor and converted to and from
 * JSON with Gson by toJSON and fromJSON. It has no setters, so its fields change only by building
 * a new instance or parsing JSON.
 */
package com.renvovan.rainbowchat.im.dto;

import com.google.gson.Gson;

/**
 * 消息撤回的元数据（撤回指令的内容，也作为被撤回消息的新文本保存）：被撤回消息的指纹，
 * 操作者uid与昵称，被撤回消息的发送者uid与昵称（撤回他人群消息时），以及消息原文。
 */
public class RevokedMeta
{
	private String fp;
	private String uid;
	private String nickName;
	private String beUid;
	private String beNickName;
	private String originalContent;

	public RevokedMeta(String fp, String uid, String nickName, String beUid, String beNickName, String originalContent)
	{
		this.fp = fp;
		this.uid = uid;
		this.nickName = nickName;
		this.beUid = beUid;
		this.beNickName = beNickName;
		this.originalContent = originalContent;
	}

	public static RevokedMeta fromJSON(String json)
	{
		// Gson writes the fields directly, so any key missing from the JSON leaves that field
		// null.
		return new Gson().fromJson(json, RevokedMeta.class);
	}

	public static String toJSON(RevokedMeta meta)
	{
		return new Gson().toJson(meta);
	}

	public String getFp() { return fp; }
	public String getUid() { return uid; }
	public String getNickName() { return nickName; }
	public String getBeUid() { return beUid; }
	public String getBeNickName() { return beNickName; }
	public String getOriginalContent() { return originalContent; }
}
