package media;

import android.os.Handler;
import android.os.Looper;

/**
 * A one-shot timer that starts when it is created: onFinish runs on the main thread once the time
 * is up, unless cancel was called first.
 */
public abstract class CountdownTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finish = this::onFinish;

    public CountdownTimer(int millis) {
        handler.postDelayed(finish, millis);
    }

    public void cancel() {
        handler.removeCallbacks(finish);
    }

    protected abstract void onFinish();
}
