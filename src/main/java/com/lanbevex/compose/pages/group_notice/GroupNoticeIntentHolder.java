/*
 * Holds one Intent in a static field so one piece of code can store it and another can read it
 * later; it is null until set.
 */
package com.lanbevex.compose.pages.group_notice;

import android.content.Intent;

public abstract class GroupNoticeIntentHolder {
    private static Intent pendingIntent;

    public static final Intent getPendingIntent() {
        return pendingIntent;
    }

    public static final void setPendingIntent(Intent intent) {
        pendingIntent = intent;
    }
}
