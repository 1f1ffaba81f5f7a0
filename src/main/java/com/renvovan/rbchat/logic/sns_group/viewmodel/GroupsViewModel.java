/*
 * Gives the UI the app-wide group list through one LiveData. The constructor adds an Observer to
 * the shared group list from the IM manager's groups provider, and onCleared removes it. Each
 * change to that list posts null as a plain change signal. loadGroupsData posts the list itself by
 * running fetchGroupsData through MainThreadRunner, and loadingCount drops extra requests made
 * while a fetch is still waiting to start.
 */
package com.renvovan.rbchat.logic.sns_group.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.renvovan.rbchat.MyApplication;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import executor.MainThreadRunner;

public class GroupsViewModel extends ViewModel {
    private static final String TAG = GroupsViewModel.class.getSimpleName();

    /**
     * Raised by loadGroupsData when it schedules a fetch and lowered as soon as fetchGroupsData
     * starts.
     */
    private final AtomicInteger loadingCount = new AtomicInteger(0);

    private Observer groupsObserver = null;
    private MutableLiveData groupsLiveData = null;

    public GroupsViewModel(){
        initLiveData();
    }

    private void initLiveData(){
        Log.i(TAG, "@@@@2【GroupsViewModel】initLiveData被调用了！");

        if(this.groupsLiveData == null) {
            this.groupsLiveData = new MutableLiveData();
        }
        // Kept in a field so that onCleared can remove this same observer instance from the shared
        // list.
        this.groupsObserver = (observable, o) -> {
            GroupsViewModel.this.onGroupsChanged(observable, o);
        };

        // getGroupList(null,false) is called again in fetchGroupsData and onCleared to reach the
        // same shared list.
        MyApplication.getInstance().getImManager().getGroupsProvider().getGroupList(null,false).addObserver(this.groupsObserver);
        Log.i(TAG, "@@@@2【GroupsViewModel】initLiveData中..getGroupsListData().addObserver(this.listDatasObserver)！");
    }

    private void onGroupsChanged(Observable o, Object arg) {

        Log.i(TAG, "@@@@2【GroupsViewModel】全局数据模型中数据已发生改动，马上通过postValue通知ui层！");
        // Observers receive null here, not the list, so they have to call loadGroupsData to get
        // the data.
        this.groupsLiveData.postValue(null);
    }

    private void fetchGroupsData() {
        long start = System.currentTimeMillis();
        // The counter is lowered before the list is read, so a request that arrives during this
        // run schedules one more fetch.
        loadingCount.decrementAndGet();

        ArrayList mItems = MyApplication.getInstance().getImManager().getGroupsProvider().getGroupList(null,false).getDataList();
        if(groupsLiveData != null){
            groupsLiveData.postValue(mItems);
            Log.i(TAG, "@@@@2【GroupsViewModel】loadGroupsData完成，耗时："+(System.currentTimeMillis()-start)+"ms");
        }
    }

    public MutableLiveData getGroupsListData2() {
        return groupsLiveData;
    }

    public void loadGroupsData(){
        Log.i(TAG, "@@@@2【GroupsViewModel】loadGroupsData。。。。");
        // A call made while a fetch is still pending is dropped, because the pending fetch will
        // read the list when it runs anyway.
        if ((loadingCount.get()>0)){
            return;
        }
        loadingCount.incrementAndGet();
        MainThreadRunner.execute((Runnable) this::fetchGroupsData);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log.i(TAG, "@@@@2【GroupsViewModel】onCleared被调用了！");
        if(this.groupsObserver != null){
            MyApplication.getInstance().getImManager().getGroupsProvider().getGroupList(null,false).removeObserver(this.groupsObserver);
        }
    }

}
