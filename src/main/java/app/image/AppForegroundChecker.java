package app.image;

import android.content.Context;

import com.renvovan.rbchat.MyApplication;

public abstract class AppForegroundChecker {

    /** Whether at least one of the app's activities is started (see MyApplication). */
    public static boolean isForeground(Context context) {
        return MyApplication.from(context).isAppInForeground();
    }
}
