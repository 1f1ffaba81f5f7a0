/*
 * Passes every notification argument unchanged to NotificationBuilder.showNotification. It adds
 * one extra flag, true when AppForegroundChecker reports the app is not in the foreground, placed
 * between isRing and isVibrate.
 */
package app.image;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import notification.NotificationBuilder;

public abstract class NotificationHelper {

    public static NotificationManager showNotification(int id, Context ctx, Intent notifyIntent, int iconId, String tickerTitle, String contentTitle, String contentText, boolean autoCancel, boolean isRing, boolean isVibrate) {
        return NotificationBuilder.showNotification(id, ctx,
                notifyIntent
                , iconId, tickerTitle
                , contentTitle, contentText, autoCancel, isRing, !AppForegroundChecker.isForeground(ctx)
                , isVibrate
        );
    }
}
