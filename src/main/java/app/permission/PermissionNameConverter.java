/*
 * Maps Android permission names to user-facing Chinese labels and drops unknown and repeated
 * labels. getPermissionText chains toNames and joinNames into one hint string, and falls back to a
 * generic word when no permission maps to a label.
 */
package app.permission;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns permission names into the words the user reads in the permission hints.
 */
final class PermissionNameConverter {

    /** The names of the permissions, each shown once, in the order of the list. */
    static List<String> toNames(Activity activity, List<String> permissions) {
        List<String> names = new ArrayList<>();
        // A null list gives an empty result instead of failing, which makes getPermissionText fall
        // back to its generic word.
        if (permissions == null) {
            return names;
        }
        for (String permission : permissions) {
            String name = nameOf(permission);
            // Several permissions share a label, so FINE and COARSE location together yield one
            // location entry. Permissions with no label are skipped.
            if (name != null && !names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Names are joined with the Chinese enumeration comma, so a single name comes back unchanged.
     */
    static String joinNames(Activity activity, List<String> names) {
        return String.join("、", names);
    }

    static String getPermissionText(Activity activity, List<String> permissions) {
        List<String> names = toNames(activity, permissions);
        // The empty case covers a null list, an empty list, and a list whose permissions all lack
        // a label.
        return names.isEmpty() ? "权限" : joinNames(activity, names);
    }

    private static String nameOf(String permission) {
        switch (permission) {
            case "android.permission.CAMERA":
                return "相机";
            case "android.permission.RECORD_AUDIO":
                return "麦克风";
            case "android.permission.ACCESS_FINE_LOCATION":
            case "android.permission.ACCESS_COARSE_LOCATION":
                return "定位";
            case "android.permission.ACCESS_BACKGROUND_LOCATION":
                return "后台定位";
            case "android.permission.READ_EXTERNAL_STORAGE":
            case "android.permission.WRITE_EXTERNAL_STORAGE":
            case "android.permission.MANAGE_EXTERNAL_STORAGE":
                return "存储";
            case "android.permission.READ_MEDIA_IMAGES":
            case "android.permission.READ_MEDIA_VIDEO":
                return "照片和视频";
            case "android.permission.ACCESS_MEDIA_LOCATION":
                return "照片位置信息";
            case "android.permission.POST_NOTIFICATIONS":
                return "通知";
            case "android.permission.BODY_SENSORS":
            case "android.permission.BODY_SENSORS_BACKGROUND":
                return "身体传感器";
            // Returning null is what makes toNames skip a permission.
            default:
                return null;
        }
    }
}
