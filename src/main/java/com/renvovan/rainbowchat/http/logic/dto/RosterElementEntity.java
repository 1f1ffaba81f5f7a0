/*
 * Represents one user or roster entry: profile and login fields, friend-specific remark and
 * contact data, the ex fields, and an online or offline status. Changing the status through
 * setLiveStatus, online or offline sends the entry's nickname, new status and uid to each observer
 * in one static list shared by all instances. clone copies a fixed subset of fields into a new
 * instance through doClone, which subclasses can reuse by passing their own instance. Several
 * setters return this so that calls can be chained.
 */
package com.renvovan.rainbowchat.http.logic.dto;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import util.StringUtils;

public class RosterElementEntity implements Serializable
{
	/**
	 * isOnline tests for 1 alone, so any other int stored through setLiveStatus reads as offline.
	 */
	public static final int LIVE_STATUS_OFFLINE = 0;
	public static final int LIVE_STATUS_ONLINE = 1;
	
	/** 性别定义：“男” */
	public static final String SEX_MAN = "1";
	/** 性别定义：“女” */
	public static final String SEX_WOMAN = "0";
	
	/** 人在线状态：0 == 离线; 1 == 在线 */
	protected int liveStatus = LIVE_STATUS_OFFLINE;
	/**
	 * Static, so every entry shares this one list; static fields are never serialized anyway. It
	 * is a plain ArrayList, so an observer that adds or removes itself during a notification makes
	 * the for-each in setLiveStatus throw ConcurrentModificationException.
	 */
	protected static transient List<Observer> liveStatusChangeObss = new ArrayList<Observer>();
	protected String token = null;
	
	/** 
	 * 无效的用户uid默认值.
	 */
	public static final String DEFAULT_INVALID_UID_VALUE = "-1";
	
	protected String accessToken;
	/** 用户自定义个性签名 */
	protected String whatsUp;
	/** 用户描述 */
	protected String userDesc;
	/** 用户id */
	protected String user_uid;
	/** 账号 */
	protected String account;
	/** 用户昵称 */
	protected String nickname;
	/** 用户邮件 */
	protected String user_mail;
	/** 用户性别：1 = 男； 0 = 女 */
	protected String user_sex;
	/** mobile_phone */
	protected String mobilePhone;
	/** register_time 用户注册时间 */
	protected String register_time;
	/** latest_login_time最后登录的时间 */
	protected String latest_login_time;
	/** latest_login_ip最后登录的IP地址 */
	protected String latest_login_ip;
	/** 最大可添加的好友数量 */
	protected String maxFriend;
	/** 用户类型 */
	protected String userType;

	/** 用户的头像文件名称 */
	protected String userAvatarFileName;
	
	protected String friendRemark;
	protected String friendPicFileName;
	protected String friendMoreDesc;
	protected String friendMobileNum;
	protected String mustVersion4A;
	protected String mustVersionDesc4A;
	/** 部门名称 */
	protected String departmentName;
	protected String ex1;
	protected String ex10;
	protected String ex11;
	protected String ex12;
	protected String ex13;
	protected String ex14;
	protected String ex15;
	
	/**
	 * doClone does not copy this field.
	 */
	protected JSONObject currentUser;
	
	/**
	 * A null observer is ignored. The list allows duplicates, so an observer added twice receives
	 * each change twice.
	 */
	public static void addLiveStatusChangeObs(Observer obs)
	{
		if(obs != null)
			liveStatusChangeObss.add(obs);
	}
	/**
	 * Returns the shared list itself, so any change made through it affects the notifications for
	 * every entry.
	 */
	public static List<Observer> getLiveStatusChangeObss()
	{
		return liveStatusChangeObss;
	}	
	/**
	 * ArrayList.remove drops only the first equal occurrence, so an observer added twice needs two
	 * calls.
	 */
	public static void removeLiveStatusChangeObs(Observer obs)
	{
		if(obs != null)
			liveStatusChangeObss.remove(obs);
	}
	
	/**
	 * Builds a fresh RosterElementEntity through doClone instead of Object.clone, so Cloneable is
	 * not needed, and a subclass that does not override clone gets a base-class copy.
	 */
	@Override
	public Object clone()
	{
		return this.doClone(new RosterElementEntity());
	}

	/**
	 * Copies field values onto re and returns it; a null re comes back as null. accessToken,
	 * mobilePhone, latest_login_ip, departmentName and currentUser are not set here and keep re's
	 * defaults. liveStatus is copied through setLiveStatus after nickname and user_uid, so cloning
	 * an online entry notifies each observer with {nickname, "1", user_uid} taken from the copy.
	 */
	protected RosterElementEntity doClone(RosterElementEntity re)
	{
		if(re != null)
		{
			re.setEx1(this.ex1);
			re.setEx10(this.ex10);
			re.setEx11(this.ex11);
			re.setEx12(this.ex12);
			re.setEx13(this.ex13);
			re.setEx14(this.ex14);
			re.setEx15(this.ex15);
			
			re.setMustVersion4A(this.mustVersion4A);
			re.setMustVersionDesc4A(this.mustVersionDesc4A);
			
			re.setUserAvatarFileName(this.userAvatarFileName);
			re.setWhatsUp(this.whatsUp);
			re.setMaxFriend(this.maxFriend);
			re.setUserDesc(this.userDesc);
			re.setUserType(this.userType);
			re.setUser_uid(this.user_uid);
			re.setUser_mail(this.user_mail);
			re.setNickname(this.nickname);
			re.setUser_sex(this.user_sex);
			re.setRegister_time(this.register_time);
			re.setLatest_login_time(this.latest_login_time);
			re.setLiveStatus(this.liveStatus);
			re.setToken(this.token);
			re.setFriendRemark(this.friendRemark);
			re.setFriendMobileNum(this.friendMobileNum);
			re.setFriendMoreDesc(this.friendMoreDesc);
			re.setFriendPicFileName(this.friendPicFileName);
			re.setAccount(this.account);
		}
		return re;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public String getAccount()
	{
		return account;
	}

	public JSONObject getCurrentUser() {
		return currentUser;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public String getEx1()
	{
		return ex1;
	}

	public String getEx10()
	{
		return ex10;
	}

	public Object getEx11()
	{
		return ex11;
	}

	public String getEx12()
	{
		return ex12;
	}

	public String getEx13()
	{
		return ex13;
	}

	public String getEx14()
	{
		return ex14;
	}

	public String getEx15()
	{
		return ex15;
	}

	public String getFriendMobileNum()
	{
		return friendMobileNum;
	}

	public String getFriendMoreDesc()
	{
		return friendMoreDesc;
	}

	public String getFriendPicFileName()
	{
		return friendPicFileName;
	}

	public String getFriendRemark()
	{
		return friendRemark;
	}

	public String getLatest_login_ip()
	{
		return latest_login_ip;
	}

	public String getLatest_login_time()
	{
		return latest_login_time;
	}

	public int getLiveStatus()
	{
		return liveStatus;
	}

	public String getMaxFriend()
	{
		return maxFriend;
	}

	public String getMobilePhone()
	{
		return mobilePhone;
	}

	public String getMustVersion4A()
	{
		return mustVersion4A;
	}

	public String getMustVersionDesc4A()
	{
		return mustVersionDesc4A;
	}

	/**
	 * Returns friendRemark unless StringUtils.isEmpty(friendRemark, true) holds, in which case it
	 * returns nickname; a non-empty remark therefore takes precedence over the nickname.
	 */
	public String getNickNameWithRemark()
	{
		return StringUtils.isEmpty(friendRemark, true)? this.nickname : this.friendRemark;
	}

	public String getNickname()
	{
		return nickname;
	}

	public String getRegister_time()
	{
		return register_time;
	}

	public String getToken()
	{
		return token;
	}

	
	public String getUserAvatarFileName()
	{
		return userAvatarFileName;
	}

	public String getUserDesc()
	{
		return userDesc;
	}

	public String getUserType()
	{
		return userType;
	}

	public String getUser_mail()
	{
		return user_mail;
	}

	public String getUser_sex()
	{
		return user_sex;
	}

	public String getUser_uid()
	{
		return user_uid;
	}

	public String getWhatsUp()
	{
		return whatsUp;
	}

	/**
	 * Compares with the literal "1", the value of SEX_MAN; a null or unknown user_sex gives false,
	 * the same result as SEX_WOMAN.
	 */
	public boolean isMan()
	{
		return "1".equals(user_sex);
	}
	
	public boolean isOnline()
	{
		return liveStatus == LIVE_STATUS_ONLINE;
	}
	
	/**
	 * online and offline both go through setLiveStatus, so they notify observers even when the
	 * status does not change.
	 */
	public void offline()
	{
		this.setLiveStatus(LIVE_STATUS_OFFLINE);
	}
	
	public void online()
	{
		this.setLiveStatus(LIVE_STATUS_ONLINE);
	}

	public RosterElementEntity setAccessToken(String accessToken)
	{
		this.accessToken = accessToken;
		return this;
	}
	public RosterElementEntity setAccount(String account)
	{
		this.account = account;
		return this;
	}

	public void setCurrentUser(JSONObject currentUser) {
		this.currentUser = currentUser;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public void setEx1(String ex1)
	{
		this.ex1 = ex1;
	}

	public void setEx10(String ex10)
	{
		this.ex10 = ex10;
	}

	public void setEx11(String ex11)
	{
		this.ex11 = ex11;
	}

	public void setEx12(String ex12)
	{
		this.ex12 = ex12;
	}

	public void setEx13(String ex13)
	{
		this.ex13 = ex13;
	}

	public void setEx14(String ex14)
	{
		this.ex14 = ex14;
	}

	public void setEx15(String ex15)
	{
		this.ex15 = ex15;
	}

	public void setFriendMobileNum(String friendMobileNum)
	{
		this.friendMobileNum = friendMobileNum;
	}

	public void setFriendMoreDesc(String friendMoreDesc)
	{
		this.friendMoreDesc = friendMoreDesc;
	}

	public void setFriendPicFileName(String friendPicFileName)
	{
		this.friendPicFileName = friendPicFileName;
	}

	public void setFriendRemark(String friendRemark)
	{
		this.friendRemark = friendRemark;
	}

	public void setLatest_login_ip(String latest_login_ip)
	{
		this.latest_login_ip = latest_login_ip;
	}

	public void setLatest_login_time(String latest_login_time)
	{
		this.latest_login_time = latest_login_time;
	}

	/**
	 * Stores the status first and then notifies, with no comparison against the old value. The
	 * array holds index 0 nickname, index 1 the status as text and index 2 user_uid, so offline()
	 * sends {nickname, "0", user_uid}.
	 */
	public RosterElementEntity setLiveStatus(int liveStatus)
	{
		this.liveStatus = liveStatus;
		
		// 在线状态变化后，通知已注册的观察者们
		if(this.getLiveStatusChangeObss().size() > 0)
		{
            for(Observer obs : this.getLiveStatusChangeObss())
            {
            	// 顺序说明：此顺序务必与observe里对应
            	String[] params = new String[]{this.nickname, liveStatus + "", this.user_uid};
            	// The Observable argument is null, so observers have to read everything they need
            	// from the params array.
            	obs.update(null, params);
            }
		}
		
		return this;
	}

	public void setMaxFriend(String maxFriend)
	{
		this.maxFriend = maxFriend;
	}

	public RosterElementEntity setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
		return this;
	}

	public void setMustVersion4A(String mustVersion4A)
	{
		this.mustVersion4A = mustVersion4A;
	}

	public void setMustVersionDesc4A(String mustVersionDesc4A)
	{
		this.mustVersionDesc4A = mustVersionDesc4A;
	}

	public RosterElementEntity setNickname(String nickname) {
		this.nickname = nickname;

		return this;
	}

	public void setRegister_time(String register_time)
	{
		this.register_time = register_time;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public void setUserAvatarFileName(String userAvatarFileName)
	{
		this.userAvatarFileName = userAvatarFileName;
	}

	public void setUserDesc(String userDesc)
	{
		this.userDesc = userDesc;
	}

	public void setUserType(String userType)
	{
		this.userType = userType;
	}

	public RosterElementEntity setUser_mail(String user_mail) {
		this.user_mail = user_mail;
		return this;
	}

	public RosterElementEntity setUser_sex(String user_sex) {
		this.user_sex = user_sex;
		
		return this;
	}

	public RosterElementEntity setUser_uid(String user_uid) {
		this.user_uid = user_uid;

		return this;
	}

	public void setWhatsUp(String whatsUp)
	{
		this.whatsUp = whatsUp;
	}

	@Override
	public String toString()
	{
		// The result is null when no nickname has been set.
		return this.nickname; // 返回昵称
	}
}
