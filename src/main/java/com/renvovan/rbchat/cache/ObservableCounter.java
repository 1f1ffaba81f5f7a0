/*
 * Keeps a thread-safe integer count and can tell registered observers the new value after a
 * change; each change method takes a flag that decides whether they are notified.
 */
package com.renvovan.rbchat.cache;

import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import observable.ObserverList;

public class ObservableCounter {
    private final AtomicInteger count = new AtomicInteger(0);
    private final ObserverList observers = new ObserverList();

    public void addObserver(Observer observer)
    {
        observers.register(observer);
    }

    public int addAndGetCount(int i, boolean flag)
    {
        // A negative i can push the stored value below zero, and the raw value is both returned
        // and notified; for example, 1 plus -3 gives -2, while getCount reports 0.
        i = count.addAndGet(i);
        if(flag)
            observers.notifyValue(i);
        return i;
    }

    public void reset(boolean flag)
    {
        setCount(0, flag);
    }

    public int getCount()
    {
        int i = count.get();
        if(i < 0)
            i = 0;
        return i;
    }

    public int incrementCount(boolean flag)
    {
        int i = count.incrementAndGet();
        if(flag)
            observers.notifyValue(i);
        return i;
    }

    public void removeObserver(Observer observer)
    {
        observers.unregister(observer);
    }

    public void setCount(int i, boolean flag)
    {
        count.set(i);
        if(flag)
            observers.notifyValue(i);
    }
}
