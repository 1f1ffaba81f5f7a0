/*
 * Wraps XXPermissions requests with explanatory UI: it explains why the permissions are needed,
 * and when the request reports a denial it shows a toast or a dialog leading to the system
 * settings page. launchPermissionRequest either asks for confirmation in a dialog first, or starts
 * the request at once and shows a description popup at the top of the window 300 ms later.
 * popupPending ties that delayed popup to finishPermissionRequest. Denials sent to the settings
 * page come back through PermissionPageCallback, which may call showManualSettingsDialog again.
 */
package app.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.OnPermissionInterceptor;
import com.hjq.permissions.PermissionFragment;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PermissionRequestInterceptor implements OnPermissionInterceptor {

    /**
     * Main-looper handler that posts the delayed description popup onto the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String rationale;
    private PopupWindow descriptionPopup;
    /**
     * Set by launchPermissionRequest and cleared by finishPermissionRequest.
     */
    private boolean popupPending;

    public PermissionRequestInterceptor(String rationale) {
        this.rationale = rationale;
    }

    private void dismissPopup() {
        if (descriptionPopup == null) {
            return;
        }
        if (!descriptionPopup.isShowing()) {
            return;
        }
        descriptionPopup.dismiss();
    }

    /**
     * Runs from the delayed post, and also skips an activity that has since started finishing or
     * been destroyed.
     */
    private void showDescriptionIfVisible(Activity context, ViewGroup decorView, String description) {
        if (!popupPending) {
            return;
        }
        if (context.isFinishing() || context.isDestroyed()) {
            return;
        }
        showDescriptionPopup(context, decorView, description);
    }

    private void requestAfterConfirm(Activity context, List permissionList, OnPermissionCallback callback, DialogInterface dialog, int which) {
        dialog.dismiss();
        // Starts the real request with a copy of the list and this interceptor, so the grant, deny
        // and finish methods below receive its outcome.
        PermissionFragment.launch(context, new ArrayList<>(permissionList), this, callback);
    }

    private static void notifyDenied(OnPermissionCallback callback, List deniedList, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (callback == null) {
            return;
        }
        // Reports the denial with doNotAskAgain false, since the user declined before the system
        // was asked.
        callback.onDenied(deniedList, false);
    }

    private void openSettingsPage(Activity context, List permissionList, OnPermissionCallback callback, List originalList, DialogInterface dialog, int which) {
        dialog.dismiss();
        // Opens settings for the denied permissions only, while the page callback keeps the full
        // original list to recheck on return.
        XXPermissions.startPermissionActivity(context, permissionList, new PermissionPageCallback(this, callback, originalList, context));
    }

    final void showManualSettingsDialog(Activity context, List permissionList, List deniedList, OnPermissionCallback callback) {
        if (context == null || context.isFinishing() || context.isDestroyed()) {
            return;
        }
        // When no names come back for the denied list, a generic message without names is used.
        List deniedNames = PermissionNameConverter.toNames(context, deniedList);
        String message;
        if (!deniedNames.isEmpty()) {
            message = context.getString(R.string.common_permission_manual_assign_fail_hint, PermissionNameConverter.joinNames(context, deniedNames));
        } else {
            message = context.getString(R.string.common_permission_manual_fail_hint);
        }
        new AlertDialogs.AlertDialogBuilder(context).setTitle(R.string.common_permission_alert)
                .setMessage(message)
                .setPositiveButton(R.string.common_permission_goto_setting_page, (dialog, which) -> openSettingsPage(context, deniedList, callback, permissionList, dialog, which))
                .show();
    }

    private void showDescriptionPopup(Activity context, ViewGroup decorView, String description) {
        // Built once per interceptor and reused; later shows only replace the message text.
        if (descriptionPopup == null) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.permission_description_popup, decorView, false);
            descriptionPopup = new PopupWindow(context);
            descriptionPopup.setContentView(contentView);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to the
            // message.
            descriptionPopup.setWidth(-1);
            descriptionPopup.setHeight(-2);
            descriptionPopup.setAnimationStyle(android.R.style.Animation_Dialog);
            descriptionPopup.setBackgroundDrawable(new ColorDrawable(0));
            descriptionPopup.setTouchable(true);
            descriptionPopup.setOutsideTouchable(true);
        }
        TextView messageView = descriptionPopup.getContentView().findViewById(R.id.tv_permission_description_message);
        messageView.setText(description);
        // Gravity 48 is TOP, so the popup sits at the top edge of the decor view.
        descriptionPopup.showAtLocation(decorView, 48, 0, 0);
    }

    @Override
    public void deniedPermissionRequest(Activity activity, List list, List deniedList, boolean doNotAskAgain, OnPermissionCallback callback) {
        String backgroundLabel;
        if (callback != null) {
            // The caller learns of the denial before any toast or dialog appears.
            callback.onDenied(deniedList, doNotAskAgain);
        }
        if (doNotAskAgain) {
            // A lone media-location denial gets only a toast; any other permanent denial opens the
            // manual settings dialog.
            if (deniedList.size() == 1 && "android.permission.ACCESS_MEDIA_LOCATION".equals(deniedList.get(0))) {
                WidgetUtils.showToast(activity, activity.getString(R.string.common_permission_media_location_hint_fail), WidgetUtils.ToastType.WARN);
            } else {
                showManualSettingsDialog(activity, list, deniedList, callback);
            }
        } else {
            if (deniedList.size() == 1) {
                String permission = (String) deniedList.get(0);
                // API 30 and later supply the system's label for the background option; older
                // versions and an empty label fall back to the app string.
                if (Build.VERSION.SDK_INT >= 30) {
                    backgroundLabel = String.valueOf(activity.getPackageManager().getBackgroundPermissionOptionLabel());
                } else {
                    backgroundLabel = null;
                }
                if (TextUtils.isEmpty(backgroundLabel)) {
                    backgroundLabel = activity.getString(R.string.common_permission_background_default_option_label);
                }
                // A single background location or body sensors denial gets a hint naming that
                // option and returns before the generic toast.
                if ("android.permission.ACCESS_BACKGROUND_LOCATION".equals(permission)) {
                    WidgetUtils.showToast(activity, activity.getString(R.string.common_permission_background_location_fail_hint, backgroundLabel), WidgetUtils.ToastType.WARN);
                    return;
                } else if ("android.permission.BODY_SENSORS_BACKGROUND".equals(permission)) {
                    WidgetUtils.showToast(activity, activity.getString(R.string.common_permission_background_sensors_fail_hint, backgroundLabel), WidgetUtils.ToastType.WARN);
                    return;
                }
            }
            List deniedNames = PermissionNameConverter.toNames(activity, deniedList);
            String message;
            if (!deniedNames.isEmpty()) {
                message = activity.getString(R.string.common_permission_fail_assign_hint, PermissionNameConverter.joinNames(activity, deniedNames));
            } else {
                message = activity.getString(R.string.common_permission_fail_hint);
            }
            WidgetUtils.showToast(activity, message, WidgetUtils.ToastType.WARN);
        }
    }

    @Override
    public void finishPermissionRequest(Activity activity, List list, boolean allGranted, OnPermissionCallback callback) {
        // Clearing the flag stops a popup still waiting in the 300 ms post, so a request that ends
        // quickly shows none.
        popupPending = false;
        dismissPopup();
    }

    @Override
    public void grantedPermissionRequest(Activity activity, List list, List grantedList, boolean allGranted, OnPermissionCallback callback) {
        if (callback == null) {
            return;
        }
        callback.onGranted(grantedList, allGranted);
    }

    @Override
    public void launchPermissionRequest(Activity activity, List list, OnPermissionCallback callback) {
        boolean specialNotGranted = true;
        popupPending = true;
        // Only permissions not yet granted are named in the description, while the
        // special-permission check below scans the full list.
        List deniedList = XXPermissions.getDenied(activity, list);
        String permissionText = PermissionNameConverter.getPermissionText(activity, deniedList);
        // A non-blank rationale fills the second %s after the permission text, e.g. "camera" then
        // "scanning codes"; otherwise the app's standard message is used.
        String description = !StringUtils.isTrimEmpty(rationale) ? String.format("需要申请%s，用于%s", permissionText, rationale) : activity.getString(R.string.common_permission_message, permissionText);
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT.
        boolean isPortrait = activity.getResources().getConfiguration().orientation == 1;
        Iterator it = list.iterator();
        // specialNotGranted stays true only when the loop breaks on a special permission that is
        // not granted; running out of items sets it false. Below API 30, an ungranted
        // MANAGE_EXTERNAL_STORAGE does not cause the break.
        while (true) {
            if (!it.hasNext()) {
                specialNotGranted = false;
                break;
            }
            String permission = (String) it.next();
            if (XXPermissions.isSpecial(permission) && !XXPermissions.isGranted(activity, permission) && (Build.VERSION.SDK_INT >= 30 || !TextUtils.equals("android.permission.MANAGE_EXTERNAL_STORAGE", permission))) {
                break;
            }
        }
        // The top popup is only used in portrait when no special permission still has to be granted
        if (!isPortrait || specialNotGranted) {
            new AlertDialogs.AlertDialogBuilder(activity).setTitle(R.string.common_permission_description)
                    .setMessage(description)
                    .setCancelable(false)
                    .setPositiveButton(R.string.common_permission_granted, (dialog, which) -> requestAfterConfirm(activity, list, callback, dialog, which))
                    .setNegativeButton(R.string.common_permission_denied, (dialog, which) -> notifyDenied(callback, deniedList, dialog, which))
                    .show();
            return;
        }
        // Portrait with no pending special permission: the request starts at once without a
        // confirmation dialog.
        PermissionFragment.launch(activity, new ArrayList<>(list), this, callback);
        // decorView and description were captured above, so the popup shows the same text the
        // dialog path would.
        mainHandler.postDelayed(() -> showDescriptionIfVisible(activity, decorView, description), 300);
    }
}
