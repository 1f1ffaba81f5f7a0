/*
 * Compares a server-supplied app version with the installed version code and, when the server's is
 * newer, shows a dialog offering an immediate download or ignore. The outcome is stored in two
 * static flags, hasNewVersion and forceUpdate. checkVersionWithPrompt reads these flags right
 * after calling checkVersion to decide whether to show an already-latest notice. Choosing update
 * builds an UpdateDownloader for the server's URL; if starting it throws, a toast is shown and the
 * error is logged.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.lanbevex.compose.data.model.AppVersionItem;
import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs;
import com.renvovan.rbchat.logic.main.loginimpl.LoginHelper;

import common.AppContextHolder;
import common.AppLogger;

import app.util.UpdateDownloader;

public abstract class VersionChecker {

	private static final String TAG = VersionChecker.class.getSimpleName();

	/**
	 * Shared by all callers and overwritten on every check; an exception during a check resets
	 * both flags to false.
	 */
	public static boolean hasNewVersion = false;
	public static boolean forceUpdate = false;

	/**
	 * 版本检查
	 * @return true表示有新版，否则表示已经是最新版
	 */
	public static boolean checkVersion(AppVersionItem appVersion
			, Context context, DialogInterface.OnClickListener cancalButtonListener)
	{
		try
		{
			// 判断是否有新版本了
			boolean isNewForceUpdate = "是".equals(appVersion.getNforce()) || "1".equals(appVersion.getNforce());
			// A null server code means no update. Otherwise the code must parse as an int: "120"
			// against an installed 118 gives true, equal codes give false, and a non-numeric value
			// throws into the catch below.
			boolean isNewVersion = (appVersion.getVersionCode() == null)
					? false : Integer.parseInt(appVersion.getVersionCode()) > LoginHelper.getVersionCode();

			hasNewVersion = isNewVersion;
			// The force flag is recorded even when there is no new version, and it does not change
			// the dialog shown here.
			forceUpdate = isNewForceUpdate;

			if(isNewVersion)
			{
				AppLogger.info(TAG, String.format("App版本信息：versionCode: %s, version: %s, url: %s"
						, appVersion.getVersionCode(), appVersion.getSversion(), appVersion.getSurl()));

				String msgTitle = String.format(
						"发现新版本：%s(%s)\n" +
								"建议立即更新到最新版本！" +
								"\n\n" +
								"更新内容：\n" +
								"%s"
						, appVersion.getSversion(), appVersion.getVersionCode(), appVersion.getStext());

				// 弹出下载新版发送对话框
				AlertDialogs.AlertDialogBuilder ab = new AlertDialogs.AlertDialogBuilder(context)
						.setTitle(AppContextHolder.getString(R.string.login_form_have_latest_version)).setMessage(msgTitle)
						.setPositiveButton(AppContextHolder.getString(R.string.login_form_have_latest_version_update_now)
								, (DialogInterface dialog, int which)-> downloadUpdate(context, appVersion, dialog, which))
						.setNegativeButton(AppContextHolder.getString(R.string.login_form_have_latest_version_ignore), cancalButtonListener);
				ab.show();
			}
			// The method returns from inside the try, so the reset lines below run only after an
			// exception.
			return isNewVersion;
		}
		// 若不幸出现异常则默认让程序正常流程运行
		catch (Exception e)
		{
			e.printStackTrace();
		}

		hasNewVersion = false;
		forceUpdate = false;
		return false;
	}

	/**
	 * 手动触发的版本检查（会有提示）
	 */
	public static void checkVersionWithPrompt(AppVersionItem appVersion, Context context){
		// Passing a null listener makes the ignore button simply dismiss the dialog.
		checkVersion(appVersion, context, null);
		// checkVersion writes the flag on every path, so this reads the outcome of this call; a
		// failed check also ends up showing the latest-version notice.
		if(!hasNewVersion){
			new AlertDialogs.AlertDialogBuilder(context)
					.setTitle(R.string.general_prompt)
					.setMessage(R.string.main_more_version_check_is_latest)
					.setPositiveButton(R.string.general_ok, null)
					.show();
		}
	}

	/**
	 * Runs from the dialog's update button. The context must be an Activity for the downloader's
	 * constructor, and only exceptions thrown by start() are caught.
	 */
	private static void downloadUpdate(Context context, AppVersionItem appVersion, DialogInterface dialog
			, int which){
		//下载apk包
		UpdateDownloader dat = new UpdateDownloader((Activity) context, appVersion.getVersionCode(),0L, appVersion.getSurl());
		try {
			dat.start();
		} catch (Exception e) {
			WidgetUtils.showToast(context, AppContextHolder.getString(R.string.login_form_version_error), WidgetUtils.ToastType.ERROR);
			AppLogger.error(TAG, "新版检查和下载时遇到错误，"+e.getMessage());
		}
	}

}
