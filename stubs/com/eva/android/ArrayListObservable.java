// A stand-in for the chat framework's class com.eva.android.ArrayListObservable (the framework
// cannot be had here): a list that tells its observers (java.util.Observer) of each change,
// passing an UpdateDataToObserver with the kind of change and the item concerned (on the main
// thread).
package com.eva.android;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ArrayListObservable<T> extends Observable {
    /** The kind of a change. */
    public enum UpdateTypeToObserver { add, remove, clear, unknow }

    /** What observers get; the app reads it under these several names. */
    public interface Change {
        Object getItem();
        void apply();
    }

    public interface ChangeInfo {
        Object getData();
        void clearData();
    }

    public interface UpdateData {
        Object getData();
        UpdateTypeToObserver getUpdateType();
    }

    public interface a_2 {
        Object a();
        UpdateTypeToObserver b();
    }

    /** The notice sent to observers: the kind of change and the item it concerns (or null). */
    public static class UpdateDataToObserver implements Change, ChangeInfo, UpdateData, a_2 {
        private final UpdateTypeToObserver updateType;
        private Object extraData;

        public UpdateDataToObserver(UpdateTypeToObserver updateType, Object extraData) {
            this.updateType = updateType;
            this.extraData = extraData;
        }

        public UpdateTypeToObserver getUpdateType() { return updateType; }
        public Object getExtraData() { return extraData; }
        @Override public Object getItem() { return extraData; }
        @Override public Object getData() { return extraData; }
        @Override public Object a() { return extraData; }
        @Override public UpdateTypeToObserver b() { return updateType; }
        /** Drops the item from the notice. */
        @Override public void clearData() { extraData = null; }
        @Override public void apply() { clearData(); }
    }

    private ArrayList<T> dataList = new ArrayList<>();

    public ArrayList<T> getDataList() { return dataList; }
    public ArrayList<T> getList() { return dataList; }
    public ArrayList<T> h() { return dataList; }
    public int size() { return dataList.size(); }
    public T get(int index) { return dataList.get(index); }

    public void setDataList(ArrayList<T> list, boolean notify) {
        dataList = list != null ? list : new ArrayList<>();
        if (notify)
            notifyUpdate(new UpdateDataToObserver(UpdateTypeToObserver.unknow, null));
    }

    public void add(T item) { add(item, true); }
    public void add(T item, boolean notify) { add(dataList.size(), item, notify); }
    public void add(int index, T item) { add(index, item, true); }

    public void add(int index, T item, boolean notify) {
        dataList.add(index, item);
        if (notify)
            notifyUpdate(new UpdateDataToObserver(UpdateTypeToObserver.add, item));
    }

    public void insert(int index, T item, boolean notify) { add(index, item, notify); }

    public void addAll(ArrayList<T> items, boolean notify) {
        dataList.addAll(items);
        if (notify)
            notifyUpdate(new UpdateDataToObserver(UpdateTypeToObserver.add, null));
    }

    /** Removes and returns the item at the index. */
    public T remove(int index, boolean notify) {
        T item = dataList.remove(index);
        if (notify)
            notifyUpdate(new UpdateDataToObserver(UpdateTypeToObserver.remove, item));
        return item;
    }

    public void clear(boolean notify) {
        dataList.clear();
        if (notify)
            notifyUpdate(new UpdateDataToObserver(UpdateTypeToObserver.clear, null));
    }

    /** Tells every observer of the change. */
    public void notifyUpdate(UpdateDataToObserver data) {
        notifyObservers(data);
    }

    /** Observers update views: a change made on another thread reaches them on the main thread. */
    @Override
    public void notifyObservers(Object data) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> notifyObservers(data));
            return;
        }
        setChanged();
        super.notifyObservers(data);
    }

    public void addUpdateObserver(Observer o) { addObserver(o); }
    public void addChangeObserver(Observer o) { addObserver(o); }
    public void registerObserver(Observer o) { addObserver(o); }
    public void e(Observer o) { addObserver(o); }
    public void removeUpdateObserver(Observer o) { deleteObserver(o); }
    public void l(Observer o) { deleteObserver(o); }
    public void removeChangeObserver(Observer o) { deleteObserver(o); }
    public void removeObserver(Observer o) { deleteObserver(o); }
    public void unregisterObserver(Observer o) { deleteObserver(o); }
}
