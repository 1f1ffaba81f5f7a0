// A stand-in for the chat framework's class com.eva.android.widget.DurationTimer (the framework
// cannot be had here): counts the seconds since startTiming and tells onTimeUpdate each second
// ("mm:ss", or "h:mm:ss" past an hour).
package com.eva.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Locale;

public abstract class DurationTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startedAt = 0;
    private long stoppedAt = 0;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;
            onTimeUpdate(format(getDuration()));
            handler.postDelayed(this, 1000);
        }
    };

    public DurationTimer(Context context) {
    }

    public void startTiming() {
        startedAt = SystemClock.elapsedRealtime();
        running = true;
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stopTiming() {
        if (running)
            stoppedAt = SystemClock.elapsedRealtime();
        running = false;
        handler.removeCallbacks(tick);
    }

    /** Seconds timed so far (0 if never started). */
    public int getDuration() {
        if (startedAt == 0)
            return 0;
        return (int) (((running ? SystemClock.elapsedRealtime() : stoppedAt) - startedAt) / 1000);
    }

    private static String format(int seconds) {
        int h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }

    protected abstract void onTimeUpdate(String timeString);
}
