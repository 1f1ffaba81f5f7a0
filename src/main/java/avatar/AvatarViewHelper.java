/*
 * Builds a user's avatar download URL from the uid and opens it in an image viewer. An optional
 * signature adds an "s" parameter, e.g. "?user_uid=u1&s=5", so a changed avatar gets a new URL.
 */
package avatar;

import android.app.Activity;

import com.renvovan.rbchat.AppConfig;

import app.util.IntentBuilder;

/**
 * 用户头像：下载地址，以及用看图应用查看大图.
 */
public abstract class AvatarViewHelper {
    public static String getUserAvatarUrl(String uid) {
        return AppConfig.userAvatarDownloaderUrl + "?user_uid=" + uid;
    }

    /**
     * @param signature 头像的版本标识（可为null），变化时让看图应用取新图
     */
    public static void showAvatar(Activity activity, String uid, String signature) {
        String url = getUserAvatarUrl(uid) + (signature == null ? "" : "&s=" + signature);
        activity.startActivity(IntentBuilder.newRemoteFileIntent(activity, url, "image/*"));
    }
}
