/*
 * Receives the outcome of the system permission settings page opened from
 * PermissionRequestInterceptor's manual-settings dialog and reports it for the original permission
 * list.
 */
package app.permission;

import android.app.Activity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.OnPermissionPageCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

class PermissionPageCallback implements OnPermissionPageCallback {

    final PermissionRequestInterceptor outer;
    final OnPermissionCallback callback;
    final List list;
    final Activity activity;

    PermissionPageCallback(PermissionRequestInterceptor outer, OnPermissionCallback callback, List list, Activity activity) {
        this.outer = outer;
        this.callback = callback;
        this.list = list;
        this.activity = activity;
    }

    @Override
    public void onDenied() {
        // Rechecks which original permissions are still denied and shows the settings dialog
        // again, so returning without granting leads to another prompt.
        outer.showManualSettingsDialog(activity, list, XXPermissions.getDenied(activity, list), callback);
    }

    @Override
    public void onGranted() {
        if (callback == null) {
            return;
        }
        callback.onGranted(list, true);
    }

}
