/*
 * Connects the shared conversation list to LiveData. The constructor subscribes to the list, each
 * change posts its current items, and reload posts the provider's total unread count. onCleared
 * removes the subscription, so the list no longer holds this ViewModel once its owner is finished.
 */
package com.renvovan.rbchat.logic.alarm.impl;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.eva.android.ArrayListObservable;
import com.renvovan.rbchat.MyApplication;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 消息（会话）列表的ViewModel：全局会话数据变动时通知界面，并按需重新统计未读总数。
 */
public class AlarmsViewModel extends ViewModel {
    private static final String TAG = AlarmsViewModel.class.getSimpleName();

    /** 会话列表数据（变动时通知） */
    private final MutableLiveData<List> alarmsLiveData = new MutableLiveData<>();
    /** 未读总数（重新统计完成时通知） */
    private final MutableLiveData<Integer> alarmsUnreadLoadedLiveData = new MutableLiveData<>();

    private final Observer alarmsObserver = (observable, o) -> onAlarmsChanged(observable, o);

    public AlarmsViewModel() {
        alarmList().addObserver(this.alarmsObserver);
    }

    private static ArrayListObservable alarmList() {
        return MyApplication.getInstance().getImManager().getAlarmsProvider().getAlarmList();
    }

    private void onAlarmsChanged(Observable o, Object arg) {
        Log.i(TAG, "@@@@【AlarmsViewModel】全局会话数据已变动，马上通知ui层！");
        // postValue may be called from any thread. If several posts arrive before the main thread
        // handles them, observers see only the last list.
        this.alarmsLiveData.postValue(alarmList().getDataList());
    }

    public MutableLiveData<List> getAlarmsLiveData() {
        return alarmsLiveData;
    }

    public MutableLiveData<Integer> getAlarmsUnreadLoadedLiveData() {
        return alarmsUnreadLoadedLiveData;
    }

    /**
     * 重新统计未读消息总数.
     */
    public void reload() {
        // The count is computed on the calling thread and delivered to observers on the main
        // thread.
        int count = MyApplication.getInstance().getImManager().getAlarmsProvider().getTotalUnreadCount();
        this.alarmsUnreadLoadedLiveData.postValue(count);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        alarmList().deleteObserver(this.alarmsObserver);
    }
}
