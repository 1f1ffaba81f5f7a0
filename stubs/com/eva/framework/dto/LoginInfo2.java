// A stand-in for the chat framework's class com.eva.framework.dto.LoginInfo2 (the framework
// cannot be had here): the data a client sends to log in.
package com.eva.framework.dto;

import java.io.Serializable;

public class LoginInfo2 implements Serializable {
    private String loginName;
    private String loginPsw;
    private String clientVersion;
    private String deviceInfo;
    private String osType;
    private String appKey;
    private String deviceID;
    // transient: the app's LoginInfo2Ext keeps a clientIp of its own, and gson (the kick-out reason is read
    // as one) refuses a class with two fields of one name.
    private transient String clientIp;

    public String getLoginName() { return loginName; }
    public void setLoginName(String loginName) { this.loginName = loginName; }
    public String getLoginPsw() { return loginPsw; }
    public void setLoginPsw(String loginPsw) { this.loginPsw = loginPsw; }
    public String getClientVersion() { return clientVersion; }
    public void setClientVersion(String clientVersion) { this.clientVersion = clientVersion; }
    public String getDeviceInfo() { return deviceInfo; }
    public void setDeviceInfo(String deviceInfo) { this.deviceInfo = deviceInfo; }
    public String getOsType() { return osType; }
    public void setOsType(String osType) { this.osType = osType; }
    public String getAppKey() { return appKey; }
    public void setAppKey(String appKey) { this.appKey = appKey; }
    public String getDeviceID() { return deviceID; }
    public void setDeviceID(String deviceID) { this.deviceID = deviceID; }
    public String getClientIp() { return clientIp; }
    public void setClientIp(String clientIp) { this.clientIp = clientIp; }
}
