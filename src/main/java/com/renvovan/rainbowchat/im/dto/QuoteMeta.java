/*
 * Serializable set of quote fields that the chat bodies inherit, with accessors, a bulk copy and a
 * readable toString. setQuoteMeta overwrites all six fields at once, either from another instance
 * or with nulls and zeros when given null.
 */
package com.renvovan.rainbowchat.im.dto;

import java.io.Serializable;

/**
 * 引用消息的元数据：被引用消息的指纹、发送者、内容、类型及状态（1：原消息已被撤回）。
 */
public class QuoteMeta implements Serializable
{
	protected String quote_fp;
	protected String quote_sender_uid;
	protected String quote_sender_nick;
	protected String quote_content;
	protected int quote_type;
	protected int quote_status;

	/**
	 * 复制给定引用的全部字段；null时清空引用。
	 */
	public void setQuoteMeta(QuoteMeta q)
	{
		// Copies the fields one by one, so later setter calls on q do not affect this object.
		this.quote_fp = q == null ? null : q.quote_fp;
		this.quote_sender_uid = q == null ? null : q.quote_sender_uid;
		this.quote_sender_nick = q == null ? null : q.quote_sender_nick;
		this.quote_content = q == null ? null : q.quote_content;
		// Cleared ints become 0, the same as on a fresh object. After clearing, only a null
		// quote_fp shows that there is no quote.
		this.quote_type = q == null ? 0 : q.quote_type;
		this.quote_status = q == null ? 0 : q.quote_status;
	}

	public String getQuote_fp() { return quote_fp; }
	public void setQuote_fp(String quote_fp) { this.quote_fp = quote_fp; }
	public String getQuote_sender_uid() { return quote_sender_uid; }
	public void setQuote_sender_uid(String quote_sender_uid) { this.quote_sender_uid = quote_sender_uid; }
	public String getQuote_sender_nick() { return quote_sender_nick; }
	public void setQuote_sender_nick(String quote_sender_nick) { this.quote_sender_nick = quote_sender_nick; }
	public String getQuote_content() { return quote_content; }
	public void setQuote_content(String quote_content) { this.quote_content = quote_content; }
	public int getQuote_type() { return quote_type; }
	public void setQuote_type(int quote_type) { this.quote_type = quote_type; }
	public int getQuote_status() { return quote_status; }
	public void setQuote_status(int quote_status) { this.quote_status = quote_status; }

	@Override
	public String toString()
	{
		// quote_sender_nick is not included in this text.
		return "QuoteMeta{fp=" + quote_fp + ", sender=" + quote_sender_uid + ", type=" + quote_type
				+ ", status=" + quote_status + ", content=" + quote_content + "}";
	}
}
