/*
 * Holds two global flags and two small helpers. setDialogShowing writes the private mShowing field
 * of Dialog by reflection, so a button click can leave the dialog open. cacheBustParam appends the
 * current time so each generated URL differs.
 */
package appkit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * 全局状态标识及对话框等零散的工具方法。
 */
public abstract class StorageUtils
{
	private final static String TAG = StorageUtils.class.getSimpleName();

	/** 主界面是否正在显示 */
	public static boolean networkErrorShown = false;

	/** 是否需要（首次运行）进入引导和登录 */
	public static boolean loginRequired = false;

	/**
	 * 设置对话框的"正在显示"状态：设为false时，点击对话框按钮后对话框不会被关闭；设为true时恢复正常关闭.
	 */
	public static void setDialogShowing(DialogInterface dialog, boolean showing)
	{
		try
		{
			// Any reflection failure is only logged, and the dialog keeps its normal behaviour.
			Field field = Dialog.class.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, showing);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}

	/**
	 * 网页地址后附加的防缓存参数，如"?t=1700000000000".
	 */
	public static String cacheBustParam()
	{
		return "?t=" + System.currentTimeMillis();
	}
}
