/*
 * Serializable holder for the fields sent when registering a user: uid, nickname, mail, password
 * and sex, each a plain String with a getter and setter. Nothing is validated here, and null
 * values pass through unchanged.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import java.io.Serializable;

/**
 * 注册新用户时提交的信息；注册成功后由服务端分配的uid补入.
 */
public class UserRegisterDTO implements Serializable
{
	protected String user_uid;
	protected String nickname;
	protected String user_mail;
	/**
	 * Kept exactly as set; this class does not transform it.
	 */
	protected String user_psw;
	protected String user_sex;

	public String getUser_uid() { return user_uid; }
	public void setUser_uid(String user_uid) { this.user_uid = user_uid; }
	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname; }
	public String getUser_mail() { return user_mail; }
	public void setUser_mail(String user_mail) { this.user_mail = user_mail; }
	public String getUser_psw() { return user_psw; }
	public void setUser_psw(String user_psw) { this.user_psw = user_psw; }
	public String getUser_sex() { return user_sex; }
	public void setUser_sex(String user_sex) { this.user_sex = user_sex; }
}
