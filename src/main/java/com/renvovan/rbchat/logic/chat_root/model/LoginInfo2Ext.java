/*
 * Extends the login record with client IP, login time and a device origin; getOrigin derives the
 * device name from the inherited osType code.
 */
package com.renvovan.rbchat.logic.chat_root.model;

import com.eva.framework.dto.LoginInfo2;

/**
 * {@link LoginInfo2}的扩展类，新增了客户端IP、登录时间和客户端设备类别等属性，
 * 如{@link #loginTime}和{@link #clientIp}.
 */
public class LoginInfo2Ext extends LoginInfo2
{
	/**用户登录的客户端ip*/
	private String clientIp;
	/**用户登录的时间*/
	private String loginTime;
	/**用户登录所用的客户端设备类别名称*/
	private String origin;
	
 	/**
 	 * Reads the IP from this class's own field, which setClientIp fills.
 	 */
 	@Override
	public String getClientIp()
	{
		return this.clientIp;
	}
	public String getLoginTime()
	{
		return this.loginTime;
	}
	
	/**
	 * 根据osType返回客户端设备类别名称.
	 */
	public String getOrigin()
	{

		String osType = this.getOsType();
		
		String currentOrigin = "unknown";
		
		
		// Maps the code to a name, e.g. "1" gives "IOS", while "3" falls to default and leaves
		// "unknown".
		switch (osType)
		{
			case "0":
				currentOrigin = "Android";
				break;
			case "1":
				currentOrigin = "IOS";
				break;
			case "2":
				currentOrigin = "Web";
				break;
			default:
				break;
		}

		
		return currentOrigin;
	}
	@Override
	public void setClientIp(String clientIp)
	{
		this.clientIp = clientIp;
	}
	public void setLoginTime(String loginTime)
	{
		this.loginTime = loginTime;
	}
	public void setOrigin(String origin)
	{
		this.origin = origin;
	}
}
