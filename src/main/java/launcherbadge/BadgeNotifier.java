/*
 * Sends the unread count as a badge-update broadcast naming the app's launcher activity, so
 * launchers that listen for it can draw the number; clear just sends 0.
 */
package launcherbadge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanbevex.badger.ShortcutBadgeException;

import badge.BadgeBroadcaster;

/**
 * The unread count on the launcher icon, for launchers that take the badge broadcast.
 */
public abstract class BadgeNotifier {

    private static final String TAG = BadgeNotifier.class.getSimpleName();

    public static void show(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch == null ? null : launch.getComponent();
        // Without a launch intent there is no activity for the badge to attach to, so nothing is
        // sent.
        if (component == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", component.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        try {
            // The badge exception is only logged at debug level, so show does not pass it on to
            // its caller.
            BadgeBroadcaster.sendBadge(context, intent);
        } catch (ShortcutBadgeException e) {
            // 桌面不支持角标
            Log.d(TAG, e.getMessage());
        }
    }

    public static void clear(Context context) {
        show(context, 0);
    }
}
