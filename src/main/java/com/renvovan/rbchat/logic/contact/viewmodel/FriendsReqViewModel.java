/*
 * Publishes the unread friend-request count as LiveData by observing the app's badge counter from
 * construction until onCleared.
 */
package com.renvovan.rbchat.logic.contact.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.ObservableCounter;

import java.util.Observer;

/**
 * 好友请求的ViewModel：未读好友请求数变动时通知界面。
 */
public class FriendsReqViewModel extends ViewModel {

    private final MutableLiveData<Integer> unreadCountChangedLiveData = new MutableLiveData<>();

    /**
     * Held in a field so onCleared can remove this same instance.
     */
    private final Observer badgeObserver = (observable, o) -> refresh();

    /**
     * Nothing is posted here; the LiveData stays empty until the counter changes or refresh is
     * called.
     */
    public FriendsReqViewModel() {
        badge().addObserver(this.badgeObserver);
    }

    private static ObservableCounter badge() {
        return MyApplication.getInstance().getImManager().getBadgeProvider();
    }

    public MutableLiveData<Integer> getUnreadCountChangedLiveData() {
        return unreadCountChangedLiveData;
    }

    /**
     * 重新读取未读好友请求数并通知.
     */
    public void refresh() {
        // postValue can be called from any thread; if several posts come before the main thread
        // runs, only the last value is delivered.
        this.unreadCountChangedLiveData.postValue(badge().getCount());
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Removed so that no refresh runs after the ViewModel has been cleared.
        badge().removeObserver(this.badgeObserver);
    }
}
