/*
 * Drives the whole login flow in two stages. CheckUpdateAsyc first submits the credentials over
 * HTTP in the background. On success it stores the typed credentials, loads token, permission and
 * user data into the IM manager, and fetches the online version list. It may then stop at a
 * forced-update prompt; otherwise it calls login, which starts a ChatServerLogin over the IM long
 * connection using the returned user id and token. buildLoginInfo assembles the HTTP request
 * object. Version code and name are read once, when the class loads, and kept in static fields
 * shared by every caller.
 */
package com.renvovan.rbchat.logic.main.loginimpl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanbevex.compose.data.model.AppVersionObj;
import com.lanbevex.compose.network.ImApi;
import com.lanbevex.compose.network.ResultCallback;
import com.lanbevex.compose.pages.share.model.ShareBean;
import com.eva.android.widget.ProgressTask;
import com.eva.android.widget.alert.AlertDialogs;
import com.eva.framework.dto.DataFromServer;
import com.eva.framework.dto.LoginInfo2;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.BusinessIntelligence;
import com.renvovan.rbchat.logic.chat_root.model.LoginInfo2Ext;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.utils_new.Acount;
import com.renvovan.rbchat.utils_new.CommonPrefsHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observer;

import app.chat.ui.VersionChecker;
import app.image.IntentFactory;
import app.image.LoginInfoStore;
import common.AppLogger;
import session.ImSessionManager;

import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

import okhttp3.Request;

/**
 * 登陆处理类。
 */
public abstract class LoginHelper {
	public static final String logTag = LoginHelper.class.getSimpleName();
	
	/**
	 * These defaults remain if the application instance is not yet available or the package lookup
	 * fails.
	 */
	private static int versionCode = 0;
	private static String versionName = "";
	static {
		loadVersionInfo();
	}

	/**
	 * Opens the main share screen, binds the IM session to the local user's uid, then finishes the
	 * login activity. Any failure while binding is swallowed, so navigation and finish still
	 * happen.
	 */
	public static void navigateAndFinish(final Activity activity, ShareBean shareBean) {
        activity.startActivity(IntentFactory.newMainShareIntent(activity, shareBean));
        try {
            ImSessionManager.getInstance(MyApplication.from(activity))
                    .bindUser(MyApplication.from(activity).getImManager().getLocalUserInfo().getUser_uid());
        } catch (Exception ignore) {
        }
        activity.finish();
	}

    /**
     * Builds the HTTP login payload from the typed credentials plus device, version and time data.
     */
    public static LoginInfo2 buildLoginInfo(final Activity activity, final String loginName, final String loginPsw) {
        // Device details are serialized as pretty-printed JSON and sent as the device info.
        String biJSON = JSON.toJSONString(new BusinessIntelligence(activity), true);
        LoginInfo2Ext loginInfo = new LoginInfo2Ext();
        loginInfo.setLoginName(loginName);
        loginInfo.setLoginPsw(loginPsw);
        // The numeric version code is sent as a string, for example 42 becomes "42".
        loginInfo.setClientVersion(getVersionCode() + "");
        loginInfo.setDeviceInfo(biJSON);
        loginInfo.setOsType("0");
        loginInfo.setAppKey("YOUR_APP_KEY");
        loginInfo.setClientIp(MyApplication.getInstance().getImManager().clientIp);
        String token = Acount.INSTANCE.getIMCM().deviceToken;
        // The IMCM device token is preferred; when it is null or empty, the token stored under
        // key_device_token in common prefs is used instead.
        loginInfo.setDeviceID(TextUtils.isEmpty(token) ?
                CommonPrefsHolder.INSTANCE.getCommonPref().getString("key_device_token")
                : token);
        // The login time is formatted with the device's default locale and zone, for example
        // "2024-01-05 09:30:00".
        loginInfo.setLoginTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
        loginInfo.setOrigin(loginInfo.getOrigin());
        return loginInfo;
    }

    /**
     * Entry point for the IM stage; the retry button also calls it. The loginPsw passed in here
     * can be the server token rather than a typed password.
     */
    public static void login(final Activity activity, final String loginName, final String loginPsw, final Observer observer) {
        // a logout released the IM SDK and its handlers: rebuild them (does nothing if still set up)
        MyApplication.getInstance().getImManager().initClients();
        new ChatServerLogin(new PLoginInfo(loginName, loginPsw), activity, loginName, loginPsw, observer).start();
    }

	public static int getVersionCode() {
		return versionCode;
	}

	public static String getVersionName() {
		return versionName;
	}

	/**
	 * Runs once from the static initializer; a null application context skips the lookup silently.
	 */
	private static void loadVersionInfo() {
		try {
			// 获得软件版本信息
			Context context = MyApplication.getInstance();
			if (context != null) {
				PackageInfo info = context
						.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				versionCode = info.versionCode;
				versionName = info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(logTag, "读程序版本信息时出错," + e.getMessage(), e);
		}
	}

    /**
     * 登陆时的界面异步任务处理类。
     */
    public static class Login { public static class CheckUpdateAsyc extends ProgressTask
    {
        /**
         * Notified after a successful IM login; it is passed on to each login() call below.
         */
        private Observer loginObserver;
        /**
         * Notified with no arguments both when the task is cancelled and when the server rejects
         * the credentials.
         */
        private Observer cancelObserver;
        private LoginInfo2 loginInfo;

        public CheckUpdateAsyc(Activity caller, LoginInfo2 loginInfo, Observer cancelObserver
                , Observer loginObserver)
        {
            // 登录时所提示的消息内容
            super(caller, caller.getResources().getString(R.string.login_form_loading_login));
            this.loginInfo = loginInfo;
            this.cancelObserver = cancelObserver;
            this.loginObserver = loginObserver;
        }

        @Override
        protected void onCancelledImpl(Object result)
        {
            //如果登录被取消时立即触发登录被取消观察者
            if(cancelObserver != null)
            {
                cancelObserver.update(null, null);
            }
        }

        @Override
        protected void onPostExecuteImpl(Object result) {
            // Only a String result is handled; any other value is just logged, and no observer is
            // called.
            if (result instanceof String) {
                JSONObject json = JSON.parseObject(((String) result));
                String updateInfoJson = json.getString("update_info");
                // The presence of authed_info is the success test; update_info is read only for
                // the log line.
                String userInfoJson = json.getString("authed_info");
                // 认证信息中含有token，不直接输出
                System.out.println("服务端返回>>updateInfoJson=" + updateInfoJson + ", userInfoJson="
                        + (userInfoJson == null ? null : "***"));
                if (userInfoJson == null) {
                    final Activity caller = getActivity();
                    // If the activity is gone or finishing, nothing is shown and cancelObserver is
                    // not notified.
                    if (caller == null || caller.isFinishing())
                        return;
                    String error_msg = json.getString("msg");
                    if(error_msg == null) {
                        // If the server gives no msg field, this fallback text is shown instead.
                        error_msg = "未知错误！";
                    }
                    new AlertDialogs.AlertDialogBuilder(activity)
                            .setTitleRes(R.string.login_form_error_psw_tip)
                            .setMessage(error_msg)
                            .setPositiveButtonRes(R.string.general_ok, null).show();
                    // 登录失败时同样触发登录被取消观察者
                    if (cancelObserver != null) {
                        cancelObserver.update(null, null);
                    }
                } else {
                    //保存当前登录信息
                    if (loginInfo != null) {
                        // 登录成功了就及时记录用户输入的登录信息
                        LoginInfoStore.saveLoginInfo(activity, new LoginInfoToSave(loginInfo.getLoginName(), loginInfo.getLoginPsw()));
                    }
                    // userInfoJson is parsed several times: into the roster entity, for token
                    // data, and for the nested currentUser object.
                    final RosterElementEntity userAuthedInfo = HttpRestHelper.parseUserAuthedInfo(userInfoJson);
                    MyApplication.getInstance().getImManager().parseTokenInfo(userInfoJson);
                    json = JSON.parseObject(userInfoJson);
                    // currentUser is itself a JSON string inside authed_info, so it needs a second
                    // parse before permissionList and userInfo can be read.
                    json = JSON.parseObject(json.getString("currentUser"));
                    String permissionList = json.getString("permissionList");
                    MyApplication.getInstance().getImManager().updatePerBtn(permissionList);
                    MyApplication.getInstance().getImManager().updateAnckBtn(permissionList);
                    String userInfo = json.getString("userInfo");
                    MyApplication.getInstance().getImManager().parseBpmUserInfo(userInfo);
                    // Every path through this callback that continues the login first stores the
                    // roster entity as the local user, then starts the IM login with the uid as
                    // login name and the token as password.
                    ImApi.fetchOnlineDevList(new ResultCallback<AppVersionObj>() {
                        @Override
                        public void onError(@NonNull Request request, @NonNull Exception e) {
                            // A failed version-list request does not block login; it is only
                            // logged.
                            AppLogger.error(LoginHelper.logTag, e.getMessage());
                            MyApplication.from(activity).getImManager().setLocalUserInfo(userAuthedInfo);
                            login(getActivity(), userAuthedInfo.getUser_uid(), userAuthedInfo.getToken(), loginObserver);
                        }

                        @Override
                        public void onResponse(@Nullable AppVersionObj obj, @Nullable Integer code, @Nullable String msg) {
                            // A null or empty version list means there is nothing to check, so
                            // login goes ahead.
                            if (obj == null || obj.getList() == null || obj.getList().isEmpty()) {
                                MyApplication.from(activity).getImManager().setLocalUserInfo(userAuthedInfo);
                                login(getActivity(), userAuthedInfo.getUser_uid(), userAuthedInfo.getToken(), loginObserver);
                            } else {
                                // Only the first list entry is used, for both the map type and the
                                // version check.
                                MyApplication.getInstance().getImManager().updateMapType(obj.getList().get(0).getSversion());
                                final Activity mActivity = getActivity();
                                // When checkVersion returns true, login waits on the dialog button
                                // callback. If mActivity is null, neither path starts the IM
                                // login.
                                if (mActivity != null && !VersionChecker.checkVersion(obj.getList().get(0),
                                        mActivity, (dialog, which) -> {
                                            // A forced new version ends the flow at this alert,
                                            // and no IM login is started.
                                            if (VersionChecker.hasNewVersion && VersionChecker.forceUpdate) {
                                                new AlertDialogs.AlertDialogBuilder(mActivity)
                                                        .setTitle("您必须更新此版本")
                                                        .setMessage("您必须更新此版本")
                                                        .setPositiveButton("确认", null)
                                                        .show();
                                            } else {
                                                MyApplication.from(activity).getImManager().setLocalUserInfo(userAuthedInfo);
                                                login(getActivity(), userAuthedInfo.getUser_uid(), userAuthedInfo.getToken(), loginObserver);
                                            }
                                        })) {
                                    MyApplication.from(activity).getImManager().setLocalUserInfo(userAuthedInfo);
                                    login(getActivity(), userAuthedInfo.getUser_uid(), userAuthedInfo.getToken(), loginObserver);
                                }
                            }
                        }
                    });


                }
            } else {
                Log.e(logTag, "服务端返回了无效的登陆反馈信息，result="+result);
            }
        }

        @Override
        protected DataFromServer doInBackground(Object... params) {
            // Runs off the UI thread; its result reaches onPostExecuteImpl.
            return HttpRestHelper.submitLogin(this.loginInfo);
        }
    } }
}
