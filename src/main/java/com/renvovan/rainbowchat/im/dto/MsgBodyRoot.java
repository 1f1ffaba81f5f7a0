/*
 * Base chat message body. It extends QuoteMeta, so every body also carries the quote fields.
 * parseFromSender and toString convert to and from JSON with Gson, using the short field names as
 * keys, so renaming a field changes the wire format.
 */
package com.renvovan.rainbowchat.im.dto;

import com.google.gson.Gson;

/**
 * 聊天消息包体（IM数据包的dataContent，JSON）：ty 消息类型（见MsgType），f 发送者uid，
 * t 接收者uid（群聊时为群id），m 消息内容，m2 附加内容（如群聊@列表），以及引用元数据。
 */
public class MsgBodyRoot extends QuoteMeta
{
	protected int ty;
	protected String f;
	protected String t;
	protected String m;
	protected String m2;

	public static MsgBodyRoot parseFromSender(String json)
	{
		return new Gson().fromJson(json, MsgBodyRoot.class);
	}

	public int getTy() { return ty; }
	public void setTy(int ty) { this.ty = ty; }
	public String getF() { return f; }
	public void setF(String f) { this.f = f; }
	public String getT() { return t; }
	public void setT(String t) { this.t = t; }
	public String getM() { return m; }
	public void setM(String m) { this.m = m; }
	public String getM2() { return m2; }
	public void setM2(String m2) { this.m2 = m2; }

	@Override
	public String toString()
	{
		return new Gson().toJson(this);
	}
}
