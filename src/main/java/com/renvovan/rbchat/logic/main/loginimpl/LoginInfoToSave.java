/*
 * Holds the most recently used login name and password, plus an auto-login flag, and converts them
 * to and from Gson JSON. This is the object stored after a successful HTTP login.
 */
package com.renvovan.rbchat.logic.main.loginimpl;

import android.util.Log;

import com.google.gson.Gson;

import java.io.Serializable;

/** 本Bean用于保存用户最近使用的登录帐号信息。 */
public class LoginInfoToSave implements Serializable{
    public final static String TAG = LoginInfoToSave.class.getSimpleName();

     /** 登录帐号. */
     private String loginName;
     /** 登录密码. */
     private String loginPsw;
     /**
      * Starts as true for objects built through the constructor.
      */
     private boolean autoLogin = true;

     public LoginInfoToSave(String loginName, String loginPsw) {
         this.loginName = loginName;
         this.loginPsw = loginPsw;
     }

     /**
	  * 将本类对象转为JSON（gson格式）描述字符串。
	  */
     static public String toJSON(LoginInfoToSave ds) {
         Gson gson = new Gson();
         String jsonStr = gson.toJson(ds);
         return jsonStr;
     }

	/**
	 * 从JSON字串中解出本类的对象。
	 * {@link #toJSON(LoginInfoToSave)}的逆向反序列化过程，解析失败时返回null。
	 */
     static public LoginInfoToSave fromJSON(String dsStr) {
         // A new Gson is built on every call; any parse error is logged and gives null, so callers
         // must handle a null result.
         try {
             Gson gson = new Gson();
             LoginInfoToSave obj = gson.fromJson(dsStr, LoginInfoToSave.class);
             return obj;
         } catch (Exception e) {
             Log.w(TAG, e);
         }
         return null;
     }

    public String getLoginName() {
        return loginName;
    }

    public String getLoginPsw() {
        return loginPsw;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setLoginPsw(String loginPsw) {
        this.loginPsw = loginPsw;
    }
}
