package common;

import android.widget.Toast;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.Utils;

/**
 * Toasts from anywhere, on the application context. Call on the main thread.
 */
public abstract class ToastHelper {

    public static void show(String message) {
        Toast.makeText(Utils.getApp(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showWarning(String message) {
        show(message);
    }

    public static void showError(String message) {
        Toast.makeText(Utils.getApp(), message, Toast.LENGTH_LONG).show();
    }

    /** Only in debug builds. */
    public static void showDebug(String message) {
        if (AppUtils.isAppDebug()) {
            show(message);
        }
    }
}
