/*
 * Each public method pairs a fixed rationale text with a set of Android permission names and
 * passes both to the one private request method. That method wraps the caller's two observers in a
 * single permission callback. It then either calls that callback at once with the whole list
 * marked as granted, or hands the list, the callback and the rationale to the request interceptor.
 * Callers learn the outcome only through the observers' update calls, whose Observable argument is
 * always null.
 */
package app.permission;

import android.app.Activity;
import android.os.Build;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.Arrays;
import java.util.List;
import java.util.Observer;

/**
 * 动态权限申请. Each request explains itself first (PermissionRequestInterceptor). The granted
 * observer runs once every permission asked for is granted; the denied observer (may be null)
 * gets the list of denied permissions.
 */
public abstract class PermissionHelper {

    private static final String[] CAMERA = {"android.permission.CAMERA"};
    private static final String[] RECORD_AUDIO = {"android.permission.RECORD_AUDIO"};
    private static final String[] CAMERA_AND_RECORD_AUDIO = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
    private static final String[] LOCATION = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * permissions may be empty. The list view is built once and serves both the denied check and
     * the direct granted callback.
     */
    private static void request(Activity activity, Observer granted, Observer denied, String rationale, String... permissions) {
        List<String> list = Arrays.asList(permissions);
        OnPermissionCallback callback = new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> grantedList, boolean allGranted) {
                // A partial grant (allGranted false) reaches neither observer from here. The
                // granted observer sees the list only when every requested permission was granted.
                if (allGranted && granted != null) {
                    granted.update(null, grantedList);
                }
            }

            @Override
            public void onDenied(List<String> deniedList, boolean doNotAskAgain) {
                // The doNotAskAgain flag is not passed on, so the denied observer cannot tell a
                // permanent refusal from a one-time one.
                if (denied != null) {
                    denied.update(null, deniedList);
                }
            }
        };
        // Nothing is asked when everything is already granted.
        if (permissions.length == 0 || XXPermissions.getDenied(activity, list).isEmpty()) {
            // The short-circuit order matters here. With zero permissions, getDenied is never
            // called and the granted observer gets the empty list.
            callback.onGranted(list, true);
        } else {
            new PermissionRequestInterceptor(rationale).launchPermissionRequest(activity, list, callback);
        }
    }

    // ================= 相机 =================
    public static void requestCameraPermission(Activity activity, Observer granted, Observer denied) {
        request(activity, granted, denied, "拍照、扫一扫和人脸识别", CAMERA);
    }

    // ================= 定位 =================
    public static void requestLocationPermission(Activity activity, Observer granted, Observer denied) {
        request(activity, granted, denied, "获取当前位置（考勤打卡、发送位置）", LOCATION);
    }

    // ================= 麦克风 =================
    public static void requestRecordAudio(Activity activity, Observer granted, Observer denied) {
        request(activity, granted, denied, "录制语音消息", RECORD_AUDIO);
    }

    // ================= 相机和麦克风 =================
    public static void requestShortVideo(Activity activity, Observer granted, Observer denied) {
        request(activity, granted, denied, "录制短视频", CAMERA_AND_RECORD_AUDIO);
    }

    public static void requestVoipPermissions(Activity activity, Observer granted, Observer denied) {
        request(activity, granted, denied, "音视频通话", CAMERA_AND_RECORD_AUDIO);
    }

    public static void requestAccess(Activity activity, Observer granted, Observer denied) {
        request(activity, granted, denied, "音视频通话和录制短视频", CAMERA_AND_RECORD_AUDIO);
    }

    // ================= 存储 =================
    public static void requestStoragePermission(Activity activity, Observer granted, Observer denied) {
        // The ternary picks a single permission name, passed as a one-element varargs array. SDK
        // 33 or later asks for READ_MEDIA_IMAGES; older versions ask for READ_EXTERNAL_STORAGE.
        request(activity, granted, denied, "选择图片和文件", Build.VERSION.SDK_INT >= 33
                ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.READ_EXTERNAL_STORAGE");
    }

    // ================= 启动时 =================
    /** 新消息通知（Android 13起需要申请）. */
    public static void requestStartupPermissions(Activity activity, Observer granted, Observer denied) {
        if (Build.VERSION.SDK_INT >= 33) {
            request(activity, granted, denied, "显示新消息通知", "android.permission.POST_NOTIFICATIONS");
        } else {
            // Below SDK 33 no permission is passed, so request takes the empty-list path and calls
            // the granted observer at once with an empty list. The null rationale is never read
            // because nothing is launched.
            request(activity, granted, denied, null);
        }
    }
}
