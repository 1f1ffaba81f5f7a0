package observable;

import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observers told of a new int value. Safe to change while a notification runs.
 */
public class ObserverList {

    private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<>();

    public void register(Observer observer) {
        if (observer != null) {
            observers.addIfAbsent(observer);
        }
    }

    public void unregister(Observer observer) {
        observers.remove(observer);
    }

    public void notifyValue(int value) {
        for (Observer observer : observers) {
            observer.update(null, value);
        }
    }
}
