/*
 * Login screen: it validates the name and password, builds a LoginInfo2 and runs LoginHelper's
 * CheckUpdateAsyc task with an observer that moves on to the next screen. Saved credentials are
 * prefilled in initData, and credentials returned by the register screen (request code 3) are
 * filled in onActivityResult. Three taps on the logo within one second open SetIPActivity. Static
 * helpers serve other screens: they confirm exit, send a server logout in the background, log the
 * IM layer out or release it, and then set the foreground or background state before calling the
 * caller's observer.
 */
package com.renvovan.rbchat.logic.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.LoadingDialog;
import com.eva.android.widget.alert.AlertDialogs;
import com.eva.framework.dto.LoginInfo2;
import com.eva.framework.dto.LogoutInfo;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.ip.SetIPActivity;
import com.renvovan.rbchat.logic.main.loginimpl.LoginHelper;
import com.renvovan.rbchat.logic.main.loginimpl.LoginInfoToSave;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import helper.ActivityTracker;

import app.image.NotificationMessages;
import app.image.LoginInfoStore;
import app.image.IntentFactory;

import app.image2.WindowFlags;

import connection.ConnectionManager;

/**
 * 登陆界面.
 */
public class LoginActivity extends ActivityRoot {
	/**
	 * Log tag for this class and its static logout helpers.
	 */
	public static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * 用户名文本框.
	 */
	private EditText loginNameEdit = null;
	/**
	 * 密码文本框.
	 */
	private EditText passwordEdit = null;
	/**
	 * 显示密码选中框.
	 */
	private CheckBox showPasswordCheck = null;
	/**
	 * 登陆按钮.
	 */
	private Button submitButton = null;
	/**
	 * 注册按钮.
	 */
	private Button registerButton = null;
	/**
	 * 取回密码按钮.
	 */
	private Button forgotPasswordButton = null;

	private View bgView;
	/**
	 * Its clicks feed checkTripleTapLogo.
	 */
	private ImageView logoView;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initDataFromIntent() {}

	/**
	 * 所有UI控件初始化方法写这里面，但不能包含事件监听代码（放在initListeners中写）.
	 */
	@Override
	protected void initViews(Bundle savedInstanceState) {
		/**导入界面layout*/
		setContentView(R.layout.login_form_v9);
		// 初始化各个UI实例
		loginNameEdit = (EditText) findViewById(R.id.login_form_uidEdit);
		passwordEdit = (EditText) findViewById(R.id.login_form_passwordEdit);
		showPasswordCheck = (CheckBox) findViewById(R.id.login_form_shoiwPassCheckBox);
		submitButton = (Button) findViewById(R.id.login_form_submigBtn);
		registerButton = (Button) findViewById(R.id.login_form_registerBtn);
		forgotPasswordButton = (Button) findViewById(R.id.login_form_forgotPswBtn);
		bgView = findViewById(R.id.login_form_bg);
		logoView = (ImageView) findViewById(R.id.login_logo);

		TextView versionView = (TextView) findViewById(R.id.login_form_versionView);
		String formatVersion = getResString(R.string.login_form_version_info);

		String versionStr = LoginHelper.getVersionName();
		int versionCode = LoginHelper.getVersionCode();
		// The version name and version code fill the resource pattern's placeholders in that
		// order.
		versionView.setText(MessageFormat.format(formatVersion, versionStr, versionCode));

		setTitle(getText(R.string.app_name2));
	}
	/**
	 * Holds the uptime in milliseconds of the last three logo taps, oldest first. It starts as
	 * zeros.
	 */
	long[] logoClickTimes = new long[3];

	/**
	 * Example: taps at 5000, 5300 and 5700 ms leave [5000, 5300, 5700]. Since 5000 >= 5700 - 1000,
	 * SetIPActivity opens. If the first tap was at 4500 instead, nothing happens. The array is
	 * reset to zeros so the next trigger again needs three fresh taps.
	 */
	private void checkTripleTapLogo() {
		// 数组整体左移一位，最后一位记录本次点击时间
		System.arraycopy(logoClickTimes, 1, logoClickTimes, 0, logoClickTimes.length - 1);
		logoClickTimes[logoClickTimes.length - 1] = SystemClock.uptimeMillis();
		if (logoClickTimes[0] >= (SystemClock.uptimeMillis() - 1000)) {//三次点击屏幕不超过1000毫秒
			logoClickTimes = new long[3];
			Intent i = new Intent(this, SetIPActivity.class);
			startActivity(i);
		}
	}

	private void attemptLogin() {
		String name = String.valueOf(loginNameEdit.getText()).trim();
		// The name is trimmed before the empty check. The password is only checked for being
		// empty, and the error is shown on the field itself.
		if (name.length() <= 0) {
			loginNameEdit.setError(getResString(R.string.login_form_validate_login_name_empty));
			return;
		} else if (passwordEdit.getText().length() <= 0) {
			passwordEdit.setError(getResString(R.string.login_form_validate_login_psw_length_less_six));
			return;
		}
		// The name is trimmed and lowercased, and the password is trimmed, so surrounding spaces
		// in a password are dropped before login.
		final String userName = String.valueOf(loginNameEdit.getText()).trim().toLowerCase();
		final String password = String.valueOf(passwordEdit.getText()).trim();
		Observer observer = (o, arg) -> onLoginObserved(o, arg);
		LoginInfo2 loginInfo = LoginHelper.buildLoginInfo(this, userName, password);
		// The observer routes to onLoginObserved. The third constructor argument is null.
		LoginHelper.Login.CheckUpdateAsyc task = new LoginHelper.Login.CheckUpdateAsyc(this, loginInfo, null, observer);
		task.execute();
	}

	private void onLoginObserved(Observable o, Object arg) {
		// Ignores the observer arguments and hands navigation to LoginHelper with a null second
		// argument.
		LoginHelper.navigateAndFinish(self(), null);
	}


	/**
	 * 退出（注销）确认对话框.
	 */
	public static void showExitDialog(Activity fromActivity,
									  LoadingDialog progressDialog,
									  boolean autoReLogin,
									  Observer logoutcallback) {
		// The progressDialog parameter is not read. Cancel has no listener, so it only closes the
		// dialog.
		new AlertDialogs.AlertDialogBuilder(fromActivity)
				.setTitleText(fromActivity.getResources().getString(R.string.general_are_u_sure))
				.setMessageText(fromActivity.getResources().getString(R.string.login_form_exit_app_tip))
				.setOkButton(fromActivity.getResources().getString(R.string.general_ok), (dialog, which) -> onExitConfirmed(fromActivity, autoReLogin, logoutcallback, dialog, which))
				.setCancelButton(fromActivity.getResources().getString(R.string.general_cancel), null)
				.showDialog();
	}

	/**
	 * Convenience wrapper that passes no progress dialog.
	 */
	public static void exitApp(Activity fromActivity, boolean autoReLogin, Observer logoutcallback) {
		showExitDialog(fromActivity, null, autoReLogin, logoutcallback);
	}

	/**
	 * The dialog and button arguments are ignored; confirming goes straight to logoutAndExit.
	 */
	private static void onExitConfirmed(Activity fromActivity,
										boolean autoReLogin,
										Observer logoutcallback,
										DialogInterface dialog,
										int which) {
		logoutAndExit(fromActivity, autoReLogin, logoutcallback);
	}

	/**
	 * IM服务层的注销/退出远程调用（向服务端发注销请求，同时回收IM本地信息）。
	 *
	 * @param fromContext 调用自哪个context
	 */
	public static void logoutAndExit(final Context fromContext, final boolean autoReLogin, final Observer logoutcallback) {
		// 切换ui层工作逻辑
		MyApplication.getInstance().getImManager().mapType = 1;
		// 如果已在线则先注销掉
		if (ConnectionManager.getInstance().isConnectedToServer()) {
			// The server logout request runs on a background AsyncTask and is not awaited. The
			// local IM logout below proceeds at once.
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object... objects) {
					// No request is sent when there is no local user info.
					RosterElementEntity userInfo = MyApplication.getInstance().getImManager().getLocalUserInfo();
					if (userInfo != null) {
						LogoutInfo info = new LogoutInfo();
						info.setUid(userInfo.getUser_uid());
						// The device info and osType "0" are fixed values.
						info.setDeviceInfo("just in android!");
						info.setOsType("0");
						HttpRestHelper.submitLogout(info);
					}
					return null;
				}
			}.execute();
		}
	    // 本次注销请求回调通知方法
	    Observer logoutCallObserver = (o, arg) -> onLogoutComplete(fromContext, autoReLogin, logoutcallback, o, arg);
		// 已登录状态才需要执行服务端退出登录请求
	    if (ConnectionManager.getInstance().isConnectedToServer()) {
			// 已在线则需注销（同时会执行IM服务层信息的回收）
			IMClientManager.logout(fromContext, logoutCallObserver);
		} else {
			// 未在线则仅需回收IM服务层信息
			try {
				// Exceptions from the release are logged and swallowed, so the callback below
				// still runs.
				MyApplication.getInstance().getImManager().releaseMobileImSdk();
			} catch(Exception e) {
				Log.e(TAG, "错误发生于logoutMobileIMSDK:!isConnectedToServer:" 
						+ "releaseMobileIMSDK()时：" + e.getMessage(), e);
			}
	        // 以null参数调用回调方法，目的是让界面能马上得到退出动作的反馈
	        logoutCallObserver.update(null, null);
		}
	    // 释放大文件下载管理
		MyApplication.getInstance().getImManager().getBigFileDownloadManager().release();
	}

	/**
	 * Sets the foreground state when autoReLogin is true and the background state otherwise. It
	 * then calls the caller's observer with nulls and ignores its own arguments. On the offline
	 * path this happens before logoutAndExit returns.
	 */
	private static void onLogoutComplete(Context context, boolean autoReLogin, Observer logoutcallback, Observable O, Object obj) {
		setImServiceActive(context, autoReLogin);
		if (logoutcallback != null) logoutcallback.update(null, null);
	}

	private void onLoginClick(View v) {
		attemptLogin();
	}

	private void onAccountPickClick(View v) {
		// 要从本界面跳转过去的目标界面的参数
		Intent from = IntentFactory.newRegisterIntent(self());
		// Request code 3 must match the case handled in onActivityResult.
		ActivityCompat.startActivityForResult(self(), from, 3, null);
	}

	private void onForgotPasswordClick(View v) {
		Intent i = IntentFactory.newForgetPasswordIntent(self());
		startActivity(i);
	}

	private void onShowPasswordToggled(CompoundButton v, boolean isChecked) {
		// Switches between showing and masking the text, then keeps the caret at the end.
		passwordEdit.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
		passwordEdit.setSelection(passwordEdit.length());
	}

	private void onLogoClick(View v) {
		checkTripleTapLogo();
	}

	@Override
	public void onBackPressed() {
		// Back press asks to exit with autoReLogin true, so a confirmed exit sets the foreground
		// state, then closes the app.
		exitApp(self(), true, (o, arg) -> finish());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		WindowFlags.setTranslucentStatusBar(this, true);
		WindowFlags.setTranslucentNavigation(this, true);
		super.onCreate(savedInstanceState);
	}

	/**
	 * 清除通知消息并设置前台/后台状态.
	 */
	public static void setImServiceActive(Context context, boolean activity) {
		// 清除原先可能的通知消息
		NotificationMessages.cancelAllNotifications(context);

		// The background call is wrapped so a failure only logs a warning. The foreground call is
		// not wrapped.
		if(activity) {
			// 设置进入前台状态
			ActivityTracker.getInstance().onForeground(context);
		} else {
			try {
				ActivityTracker.getInstance().onBackground();
			} catch (Exception e) {
				Log.w(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initListeners() {
		submitButton.setOnClickListener(v -> onLoginClick(v));
		registerButton.setOnClickListener(v -> onAccountPickClick(v));
		forgotPasswordButton.setOnClickListener(v -> onForgotPasswordClick(v));
		showPasswordCheck.setOnCheckedChangeListener((v, isChecked) -> onShowPasswordToggled(v, isChecked));
		logoView.setOnClickListener(v -> onLogoClick(v));
	}

	/**
	 * 填充已保存的登录名和密码.
	 */
	protected void fillSavedCredentials() {
		// Runs only when the name field is empty, so text already typed is never overwritten. When
		// a saved password exists, focus moves to the end of the password.
		if (loginNameEdit.getText().length() <= 0) {
			LoginInfoToSave loginInfo = LoginInfoStore.load(this);
			if (loginInfo != null) {
				loginNameEdit.setText(loginInfo.getLoginName());
				passwordEdit.setText(loginInfo.getLoginPsw());
				if (passwordEdit.length() > 0) {
					passwordEdit.requestFocus();
					passwordEdit.setSelection(passwordEdit.length());
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initData(final Bundle savedInstanceState) {
		super.initData(savedInstanceState);
		// Saved credentials are filled after the base data setup.
		fillSavedCredentials();
	}


	/**
	 * 处理其它子Activity退回到本界面时的事件，比如注册界面发回的注册数据.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 处理从注册界面返回时的用户名和密码自动填充
		switch (requestCode) {
		// Matches the request code used by onAccountPickClick. On RESULT_OK, entry 0 is the login
		// name and entry 1 the password, so the list must hold at least two entries.
		case 3:
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> result = IntentFactory.readLoginExtras(data);
				loginNameEdit.setText(result.get(0));
				passwordEdit.setText(result.get(1));
			}
			break;
		default:
			break;
		}
	}
}
