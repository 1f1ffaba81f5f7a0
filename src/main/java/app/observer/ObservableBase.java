/*
 * Reports the device's network state to the one observer given at construction. A receiver
 * registered for the connectivity broadcast asks ConnectivityManager on each broadcast and passes
 * true or false to notifyObservers.
 */
package app.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Observable;
import java.util.Observer;

/**
 * Observes the device's network connection: the observer is told (with true or false for
 * connected) each time the connectivity broadcast arrives.
 */
public class ObservableBase extends Observable {

    private final Context context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Without setChanged, notifyObservers in java.util.Observable would skip the
            // observers.
            setChanged();
            notifyObservers(isConnected());
        }
    };

    public ObservableBase(Context context, boolean autoRegisterWhenConstructed, Observer observer) {
        // The application context is kept, so the receiver registration is not tied to an
        // activity.
        this.context = context.getApplicationContext();
        addObserver(observer);
        // When false, no receiver is registered here and the observer hears nothing.
        if (autoRegisterWhenConstructed) {
            this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network counts as disconnected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
