/*
 * Backs the join-group screen with three separate request channels: the group's info, info about
 * the user who shared the group, and the join submission. Each public method returns early while
 * its own counter shows a pending request. Otherwise it raises the counter and schedules a private
 * worker through MainThreadRunner. The worker calls HttpRestHelper, lowers the counter and posts
 * the DataFromServer result to that channel's LiveData, which the screen reads through the
 * getters. The counters are separate, so the three requests do not block one another.
 */
package com.renvovan.rbchat.logic.sns_group.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import executor.MainThreadRunner;

public class JoinGroupViewModel extends ViewModel {
    private static final String TAG = JoinGroupViewModel.class.getSimpleName();

    /**
     * Each counter pairs with the LiveData below it and only guards that channel.
     */
    private final AtomicInteger groupInfoLoadingCount = new AtomicInteger(0);
    private MutableLiveData groupInfoLiveData = null;

    private final AtomicInteger sharedByUserLoadingCount = new AtomicInteger(0);
    private MutableLiveData sharedByUserLiveData = null;

    private final AtomicInteger joinLoadingCount = new AtomicInteger(0);
    private MutableLiveData joinResultLiveData = null;

    public JoinGroupViewModel(){
        initLiveData();
    }

    private void initLiveData(){
        Log.i(TAG, "@@@@【"+TAG+"】initLiveData被调用了！");

        if(this.groupInfoLiveData == null) {
            this.groupInfoLiveData = new MutableLiveData();
        }

        if(this.sharedByUserLiveData == null){
            this.sharedByUserLiveData = new MutableLiveData();
        }

        if(this.joinResultLiveData == null){
            this.joinResultLiveData = new MutableLiveData();
        }
    }

    private void fetchGroupInfo(final String gid) {
        long start = System.currentTimeMillis();

        // Lowered before the HTTP call, so a second loadGroupInfo made while this request is
        // running is accepted and starts another query.
        groupInfoLoadingCount.decrementAndGet();

        DataFromServer data = HttpRestHelper.queryGroupInfo(gid, null);

        if(groupInfoLiveData != null){
            // Posts the raw DataFromServer, so parsing it and checking whether the query succeeded
            // is left to the observer.
            groupInfoLiveData.postValue(data);
            Log.i(TAG, "@@@@【"+TAG+"】loadGroupInfo完成，耗时："+(System.currentTimeMillis()-start)+"ms");
        }
    }

    private void fetchSharedByUserInfo(final String user_uid) {
        long start = System.currentTimeMillis();

        sharedByUserLoadingCount.decrementAndGet();

        DataFromServer data = HttpRestHelper.queryUserInfo(false, null, user_uid);

        if(sharedByUserLiveData != null){
            sharedByUserLiveData.postValue(data);
            Log.i(TAG, "@@@@【"+TAG+"】loadSharedByUserInfo完成，耗时："+(System.currentTimeMillis()-start)+"ms");
        }
    }

    private void submitJoin(final String gid, final int contactType,final String group_name,final String share_from_user_uid) {
        long start = System.currentTimeMillis();

        RosterElementEntity rosterEntity = MyApplication.getInstance().getImManager().getLocalUserInfo();
        // If there is no local user, the server is never called and observers get a default failed
        // result.
        if(rosterEntity == null){
            // The counter has to be lowered on this early return, because the later decrement is
            // not reached.
            joinLoadingCount.decrementAndGet();
            if(joinResultLiveData != null){
                joinResultLiveData.postValue(DataFromServer.createDefaultFailed());
            }
            return;

        }

        final String localUserUid = rosterEntity.getUser_uid();
        final String localUserNickname = rosterEntity.getNickname();

        // Builds a list with one member entry, in the order group id, local user uid, nickname.
        ArrayList<ArrayList<String>> members = new ArrayList<ArrayList<String>>();
        ArrayList<String> t = new ArrayList<String>();
        t.add(gid);
        t.add(localUserUid);
        t.add(localUserNickname);
        members.add(t);

        // contactType 0 is sent as "1" and any other value as "2". For example, contactType 3
        // gives "2".
        DataFromServer fastData = HttpRestHelper.submitJoinGroup((contactType == 0 ? "1" : "2")
                , group_name
                , share_from_user_uid
                , gid
                , members);
        // Lowered only after the server replies, so repeated submitJoinGroup calls are ignored
        // until this join request returns. fetchGroupInfo and fetchSharedByUserInfo lower their
        // counters before their calls instead.
        joinLoadingCount.decrementAndGet();


        if(joinResultLiveData != null){
            joinResultLiveData.postValue(fastData);
            Log.i(TAG, "@@@@【"+TAG+"】submitJoinGroup完成，耗时："+(System.currentTimeMillis()-start)+"ms");
        }
    }

    public MutableLiveData getGroupInfoLiveData() {
        return groupInfoLiveData;
    }

    public MutableLiveData getJoinResultLiveData(){
        return joinResultLiveData;
    }

    public MutableLiveData getSharedByUserLiveData() {
        return sharedByUserLiveData;
    }

    public void loadGroupInfo(final String gid){
        Log.i(TAG, "@@@@【"+TAG+"】loadGroupInfo。。。。");
        if ((groupInfoLoadingCount.get()>0)){
            return;
        }
        groupInfoLoadingCount.incrementAndGet();
        MainThreadRunner.execute(() -> fetchGroupInfo(gid));
    }

    public void loadSharedByUserInfo(final String user_uid){
        Log.i(TAG, "@@@@【"+TAG+"】loadSharedByUserInfo。。。。");
        // The user info lookup is throttled on its own counter, separate from the group info
        // lookup.
        if ((sharedByUserLoadingCount.get()>0)){
            return;
        }
        sharedByUserLoadingCount.incrementAndGet();
        MainThreadRunner.execute(() -> fetchSharedByUserInfo(user_uid));
    }

    /**
     * 提交申请加群（这是最终数据错交到服务端处理的地方）。
     */
    public void submitJoinGroup(String gid, String group_name, String share_from_user_uid, int contactType){
        Log.i(TAG, "@@@@【"+TAG+"】submitJoinGroup。。。。");
        // This is the guard that, together with the late decrement in submitJoin, keeps a double
        // tap from sending two join requests.
        if ((joinLoadingCount.get()>0)){
            return;
        }
        joinLoadingCount.incrementAndGet();
        MainThreadRunner.execute(() -> submitJoin(gid,contactType,group_name,share_from_user_uid));
    }

}
