package app.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.logic.main.loginimpl.LoginInfoToSave;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Small UI helpers shared by the screens, caches and IM handlers.
 */
public abstract class UiHelper {

    public static final String TAG = UiHelper.class.getSimpleName();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static long now() {
        return System.currentTimeMillis();
    }

    /** Appended to a page URL so that the WebView does not show a cached copy. */
    public static String cacheBustParam() {
        return "?_t=" + now();
    }

    /** The system account (the server itself, uid "0"). */
    public static boolean isSuccessCode(String uid) {
        return "0".equals(uid);
    }

    /** 图片缓存的根目录（优先外部存储上的应用缓存目录）. */
    public static File getCacheDir() {
        Context app = MyApplication.getInstance();
        File dir = app.getExternalCacheDir();
        return dir != null ? dir : app.getCacheDir();
    }

    /** 文件存储的根目录（优先外部存储上的应用文件目录）. */
    public static File getStorageRoot() {
        Context app = MyApplication.getInstance();
        File dir = app.getExternalFilesDir(null);
        return dir != null ? dir : app.getFilesDir();
    }

    public static void showToast(Activity activity, boolean succeed, String message, int duration) {
        Log.d(TAG, (succeed ? "[OK] " : "[ERROR] ") + message);
        Toast.makeText(activity, message, duration).show();
    }

    public static void showToast(Activity activity, boolean succeed, int messageResId, int duration) {
        showToast(activity, succeed, activity.getString(messageResId), duration);
    }

    /**
     * Shows an alert from any thread. Over an activity it is a dialog; with only the application
     * context it is a long toast.
     */
    public static void showAlertAsync(Context context, String title, String message) {
        mainHandler.post(() -> {
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else {
                Toast.makeText(context.getApplicationContext(), title + "：" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** 本地用户信息已不存在（IM已不在运行），需要重新登录. */
    public static void showFatalErrorAsync(Context context) {
        showAlertAsync(context, "提示", "登录信息已失效，请重新登录！");
    }

    /**
     * Whether the dialog may close when one of its buttons is clicked: false keeps it open (for
     * example while a form in it is not valid).
     */
    public static void setDialogShowing(DialogInterface dialog, boolean canClose) {
        try {
            Field field = Dialog.class.getDeclaredField("mShowing");
            field.setAccessible(true);
            // The button handler dismisses the dialog only while mShowing is true.
            field.set(dialog, canClose);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Logs out (without auto login next time) and opens the login screen as the only screen.
     */
    public static void toLogin(Activity activity) {
        LoginInfoToSave saved = LoginInfoStore.load(activity);
        if (saved != null) {
            saved.setAutoLogin(false);
            LoginInfoStore.saveLoginInfo(activity, saved);
        }
        LoginActivity.logoutAndExit(activity, false, (o, arg) -> {
            Intent intent = IntentFactory.newLogoutIntent(activity);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        });
    }

    /**
     * 投诉/举报：type 1 为用户，2 为群.
     */
    public static void startComplaint(Activity activity, int type) {
        activity.startActivity(IntentFactory.newCommonWebIntent(activity,
                AppConfig.rainbowServerRootUrl + "clause/complaint.html?type=" + type, "投诉", false));
    }
}
