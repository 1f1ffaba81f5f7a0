/*
 * Posts one status-bar notification on the "chat_messages" channel, creating that channel first on
 * Android 8.0 and later, and wraps notifyIntent in a PendingIntent that opens it on tap. Posting
 * again with the same id replaces the shown notification, and the manager is returned for later
 * cancel calls.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * 显示（或以同一id替换）一条状态栏通知，点击时打开notifyIntent.
 */
public abstract class NotificationBuilder {
    private static final String CHANNEL_ID = "chat_messages";

    /**
     * @param isRing     是否响铃
     * @param background 应用当前是否在后台：只在后台时才响铃
     */
    public static NotificationManager showNotification(int id, Context ctx, Intent notifyIntent, int iconId
            , String tickerTitle, String contentTitle, String contentText, boolean autoCancel
            , boolean isRing, boolean background, boolean isVibrate) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "聊天消息", NotificationManager.IMPORTANCE_DEFAULT));
        // Using id as the request code gives each notification id its own PendingIntent;
        // FLAG_UPDATE_CURRENT swaps in the newest intent's extras for a reused id.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, notifyIntent
                , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Example: isRing true, background false and isVibrate true give DEFAULT_VIBRATE only;
        // sound needs both isRing and background.
        int defaults = (isRing && background ? NotificationCompat.DEFAULT_SOUND : 0)
                | (isVibrate ? NotificationCompat.DEFAULT_VIBRATE : 0);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(iconId)
                .setTicker(tickerTitle)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pi)
                .setAutoCancel(autoCancel)
                .setDefaults(defaults);
        nm.notify(id, b.build());
        return nm;
    }
}
