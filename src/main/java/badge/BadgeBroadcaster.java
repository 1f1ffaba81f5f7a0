/*
 * Delivers a badge intent by finding the broadcast receivers that match it and sending each of
 * them a copy bound to that receiver's package. On Android O and later, sendBadge first tries a
 * copy with its action replaced. If no receiver matches that copy, it falls back to the intent as
 * given, and if that also finds no receiver the ShortcutBadgeException reaches the caller.
 */
package badge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.lanbevex.badger.ShortcutBadgeException;

import java.util.Collections;
import java.util.List;

public abstract class BadgeBroadcaster {

    /**
     * send badge intent to its receivers
     */
    public static void sendBadge(Context context, Intent badgeIntentToApplications) throws ShortcutBadgeException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android O
            // The caller's intent is copied, so its action is left unchanged for the fallback
            // broadcast.
            Intent badgeIntentToOreo = new Intent(badgeIntentToApplications);
            badgeIntentToOreo.setAction("com.lanbevex.badger.BADGE_COUNT_UPDATE");
            try {
                broadcastToReceivers(context, badgeIntentToOreo);
                return;
            } catch (ShortcutBadgeException e) {
                // ignore
            }
        }
        broadcastToReceivers(context, badgeIntentToApplications);
    }

    public static List<ResolveInfo> queryReceivers(Context context, Intent badgeIntent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryBroadcastReceivers(badgeIntent, 0);

        // A null result from queryBroadcastReceivers becomes an empty list, which
        // broadcastToReceivers turns into an exception.
        return resolveInfoList == null ? Collections.<ResolveInfo>emptyList() : resolveInfoList;
    }

    public static void broadcastToReceivers(Context context, Intent badgeIntent) throws ShortcutBadgeException {
        List<ResolveInfo> resolveInfoList = queryReceivers(context, badgeIntent);

        if (resolveInfoList.size() == 0) {
            throw new ShortcutBadgeException("unable to resolve intent: " + badgeIntent.toString());
        }

        for (ResolveInfo resolveInfo : resolveInfoList) {
            // Each receiver gets its own copy restricted to its resolvePackageName, so one
            // broadcast goes to each match; null entries are skipped.
            Intent uniqueInfo = new Intent(badgeIntent);
            if (resolveInfo != null) {
                uniqueInfo.setPackage(resolveInfo.resolvePackageName);
                context.sendBroadcast(uniqueInfo);
            }
        }
    }
}
