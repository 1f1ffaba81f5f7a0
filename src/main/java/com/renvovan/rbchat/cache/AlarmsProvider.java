package com.renvovan.rbchat.cache;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.lanbevex.compose.network.ImApi;
import com.lanbevex.compose.network.ResultCallback;
import com.eva.android.ArrayListObservable;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rbchat.IMClientManager;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.alarm.AlarmsActivity;
import com.renvovan.rbchat.logic.alarm.AlarmsFragment;
import com.renvovan.rbchat.logic.alarm.model.SessionDto;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.network.http.HttpRestHelper;
import com.renvovan.rbchat.sqlite.AlarmsHistoryTable;
import com.renvovan.rbchat.utils_new.Acount;

import alarm.AlarmItem;
import alarm.GuestBuffer;
import mention.AtSpanHelper;
import util.StringUtils;
import app.image.LoginInfoStore;
import app.image.UiHelper;
import executor.MainThreadRunner;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AlarmsProvider {

    private static final String TAG = "AlarmsProvider";

    private Context context = null;

    /**
     * 首页"消息"Tab数据加载计数器.
     */
    private final AtomicInteger loadCount = new AtomicInteger(0);
    /**
     * 首页"消息"Tab列表的数据源集合.
     */
    private final ArrayListObservable alarmList = new ArrayListObservable();

    /**
     * 访客消息Buffer。
     */
    private final GuestBuffer guestBuffer = new GuestBuffer();


    /**
     * 标记当前消息列表中，顶部有多少条内容是首页固定功能入口.
     * 标记这些顶部消息的用途主要是为了在计算置顶消息插入的insertIndex时用的。
     * <p>
     * 详见：computeInsertIndex
     */
    private int fixedTopCount = 0;

    public AlarmsProvider(Context c) {
        this.context = c;
    }

    // 计算实际可以被插入的index
    private int computeInsertIndex(boolean forAlwayTop) {
        // 先赋默认值（非置顶时默认插入到列表末尾）
        int insertIndex = forAlwayTop ? fixedTopCount :getAlarmList().getDataList().size();

        if(!forAlwayTop) {
            // 再遍历，计算第1条非置顶内容的索引
            for(int i = 0; i < getAlarmList().getDataList().size(); i++) {
                AlarmItem ami = (AlarmItem) getAlarmList().getDataList().get(i);
                if(!ami.isAlwaysTop()) {
                    insertIndex = i;
                    break;
                }
            }
        }

        Log.i(TAG, "【首页\"消息\"的可插入索引】当前计算的可插入index="+insertIndex+", forAlwayTop="+forAlwayTop);
        return insertIndex;
    }


    public static boolean isCustomAlarmType(int type) {
        return type == 6 || type == 7;
    }


    private static void reloadAlarmsData()
    {
        // 重新加载消息数据
        MyApplication.getInstance().getImManager().getAlarmsProvider().loadDatasOnce();
    }

    /**
     * 从SQLite加载历史数据.
     */
    private void loadHistoryRecords(Context context, ArrayListObservable alarmList) {
        if(alarmList != null) {
            AlarmsHistoryTable aht = null;
            try {
                aht = AlarmsHistoryTable.getInstance(context);
                aht.openDb();

                // 先加载出"非置顶"的消息记录（因为每条记录都是加到队列头的）
                ArrayList<AlarmItem> records_not_always_top = aht.queryRecords(AlarmsHistoryTable.FindHistotyType.OnlyNotAlwaysTopRecords);
                appendRecords(alarmList, records_not_always_top);
                // 再加载出"置顶"的消息记录
                ArrayList<AlarmItem> records_is_always_top = aht.queryRecords(AlarmsHistoryTable.FindHistotyType.OnlyAlwaysTopRecords);
                appendRecords(alarmList, records_is_always_top);
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                if (aht != null) {
                    try {
                        aht.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }


    private void appendRecords(ArrayListObservable alarmList, ArrayList<AlarmItem> records) {
        if(records != null && records.size() > 0) {
            for(AlarmItem ami : records)  {
                // 已在列表中的会话（如先到的离线消息已加入并保存的）不再重复加入
                if(findAlarm(ami.getType(), ami.getUid()) == null)
                    alarmList.add(0, ami, false);
            }
        }
    }


    public ArrayListObservable getAlarmList() {
        return alarmList;
    }
    public GuestBuffer getGuestBuffer() {
        return guestBuffer;
    }


    public String getAlarmPreview(int alarmType, String uid) {
        AlarmItem details = this.findAlarm(alarmType, uid);
        if(details  != null) {
            return details.getSubtitle();
        }
        return null;
    }
    /** 某个会话（如陌生人聊天8）记录的对方头像文件名，没有该会话时返回null. */
    public String getAvatarFileName(int alarmType, String uid) {
        AlarmItem ami = findAlarm(alarmType, uid);
        return ami == null ? null : ami.getAvatarFileName();
    }

    public AlarmItem findAlarm(int alarmType, String uid) {
        for(int i = 0; i < getAlarmList().getDataList().size(); i++) {
            AlarmItem ami = (AlarmItem) getAlarmList().getDataList().get(i);
            if(ami.getType() == alarmType
                    && (uid == null || (ami.getUid() != null && ami.getUid().equals(uid)))) {
                return ami;
            }
        }

        return null;
    }

    private boolean applyServerSessions(ArrayList<AlarmItem> serverItems, ArrayListObservable allList) {
        boolean applied = false;
        if (allList == null) return false;
        if (serverItems != null && !serverItems.isEmpty()) {
            for (AlarmItem item : serverItems) {
                item.setContentPreview(MessageExt.parseMessageContentPreview(context, item.getContent(), item.getMsgType()));
            }
            applied = true;
            // 载入期间收到了新消息的会话留用本地的（服务端的那份更旧）
            serverItems.removeIf(s -> {
                AlarmItem local = findAlarm(s.getType(), s.getUid());
                return local != null && local.getTime() > s.getTime();
            });
            // 服务端的会话替换本地已载入的同一会话，顶部的首页入口由refreshAlarmList重新加上；本地记录之后不再重复载入
            for (int i = allList.getDataList().size() - 1; i >= 0; i--) {
                AlarmItem local = (AlarmItem) allList.get(i);
                if (i < fixedTopCount || serverItems.stream().anyMatch(s -> s.getType() == local.getType() && s.getUid().equals(local.getUid())))
                    allList.remove(i, false);
            }
            loadCount.incrementAndGet();
            allList.addAll(serverItems, true);
            refreshAlarmList();
        }
        return applied;
    }

    public void loadAlarmsFromServer() {
        ImApi.fetchSessionList(new ResultCallback<ArrayList<SessionDto>>() {
            @Override
            public void onResponse(@Nullable ArrayList<SessionDto> result, @Nullable Integer errorCode, @Nullable String errorMessage) {
                // 其间已退出登录（本列表已被释放）时不再处理
                if (MyApplication.getInstance().getImManager().getAlarmsProvider() != AlarmsProvider.this) return;
                ArrayList<AlarmItem> items = HttpRestHelper.convertSessionList(result);
                boolean applied = applyServerSessions(items, alarmList);
                if (!applied) {
                    reloadAlarmsOnMainThread();
                }
            }
        });
    }
    private void refreshAlarmList() {
        // 加载首页固定功能到消息列表
        this.buildDefaultAlarms();
    }

    public int getTotalUnreadCount() {
        int total = 0;
        if (getAlarmList() != null) {
            // 统计首页"消息"Tab的中未读总数
            for (AlarmItem srde : (ArrayList<AlarmItem>) getAlarmList().getDataList()) {
                String totalUnreadCountOfCurMessages = srde.getUnreadCount();
                int unreadNum = StringUtils.parseIntOrDefault(totalUnreadCountOfCurMessages, 0);
                if (unreadNum < 0) {
                    srde.setUnreadCount("0");
                    unreadNum = 0;
                }

                // 好友聊天(4)、陌生人聊天(8)、群聊(9)会话校验未通过时不计入未读数
                if ((srde.getType() == 4
                        || srde.getType() == 8
                        || srde.getType() == 9)
                        && !LoginInfoStore.isSessionValid(MyApplication.getInstance(), srde.getUid())) {
                    unreadNum = 0;
                }

                total += unreadNum;
            }
        }
        return total;
    }

    /**
     * 获取指定类型和uid的“消息”是否被置顶.
     *
     * @param alarmType 消息类型
     * @param uid 消息对应的uid（取决于alarmType）
     * @return true表示置顶，否则没有
     */
    public boolean isAlwaysTopAlarm(int alarmType, String uid) {
        AlarmItem m = findAlarm(alarmType, uid);
        return m != null ? m.isAlwaysTop() : false;
    }
    public boolean isFriendChatAlwaysTop(String friendId) {
        return this.isAlwaysTopAlarm(4, friendId);
    }
    public boolean isStrangerChatAlwaysTop(String strangerId) {
        return this.isAlwaysTopAlarm(8, strangerId);
    }
    public boolean isChatAlwaysTop(String uid) {
        return this.isFriendChatAlwaysTop(uid) || this.isStrangerChatAlwaysTop(uid);
    }


    public void loadDatasOnce() {
        int i = loadCount.get();
        if(i > 0) {
            Log.d(TAG, "【NOTE】loadDatasOnce方法再次被调用，但数据已被载入过，本次载入将被忽略（count="+i+"）。");
            return;
        }

        loadCount.incrementAndGet();

        // 从本地sqlite中加载历史消息
        loadHistoryRecords(context, getAlarmList());

        refreshAlarmList();
    }

    public void reloadAlarmsOnMainThread() {
        // 在UI线程中执行
        MainThreadRunner.post(() -> {
            reloadAlarmsData();
        });
    }


    public void deleteAlarmAt(Context context, int locationIndex, boolean needNotifyDataSetChanged) {
        // 实际需要删除的目标数据完整信息
        AlarmItem alarm = (AlarmItem) getAlarmList().getDataList().get(locationIndex);
        boolean isGroup = (alarm.getType() == 9);
        ResultCallback<Object> callback = new ResultCallback<Object>() {
            @Override
            public void onResponse(@Nullable Object result, @Nullable Integer errorCode, @Nullable String errorMessage) {
                if (errorCode != null && errorCode == 200) {
                    // The list may have changed while the request ran, so the row is looked up again.
                    int index = indexOfAlarm(alarm.getType(), alarm.getUid());
                    if (index >= 0)
                        removeAlarmAt(context, index, needNotifyDataSetChanged, true, true);
                } else {
                    WidgetUtils.showToast(context, "删除失败！", WidgetUtils.ToastType.ERROR);
                }
            }
        };
        if (isGroup) {
            ImApi.deleteSession("", alarm.getUid(), callback);
        } else {
            ImApi.deleteSession(alarm.getUid(), "", callback);
        }
    }

    /**
     * 移除指定索引处的消息记录.
     *
     * @param locationIndex
     * @param needNotifyDataSetChanged
     * @param deleteAlarmLocalData
     * @param updateToServer
     * @see #resetUnreadAt(int)
     */
    public void removeAlarmAt(Context context, int locationIndex, boolean needNotifyDataSetChanged, boolean deleteAlarmLocalData, boolean updateToServer) {
        if(isValidIndex(locationIndex)) {
            if(deleteAlarmLocalData) {
                AlarmItem assmd = (AlarmItem) getAlarmList().getDataList().get(locationIndex);

                if(assmd != null) {
                    int alarmType = assmd.getType();
                    String uid = assmd.getUid();
                    if (alarmType == 4
                            || alarmType == 8
                            || alarmType == 9) {
                        if (uid != null) {
                            AlarmsHistoryTable aht = null;
                            try {
                                aht = AlarmsHistoryTable.getInstance(context);
                                aht.openDb();

                                aht.deleteRecord(assmd.getType(), uid);

                                if (updateToServer) {
                                    removeRemoteAlarm(context, assmd.getType(), uid, true, false);
                                }
                            } catch (Exception e) {
                                android.util.Log.w(AlarmsActivity.class.getSimpleName(), e);
                            } finally {
                                if (aht != null) {
                                    try {
                                        aht.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    } else {
                        Log.w(TAG, "无效的alarmType=" + alarmType + "，removeAlarm(deleteAlarmLocalData)失败！");
                    }
                }
            }

            getAlarmList().remove(locationIndex, needNotifyDataSetChanged);
        }
        else {
            Log.w(TAG, "无效的索引位置：index=" + locationIndex + "，实际上当前列表数据个数=" + getAlarmList().getDataList().size());
        }
    }

    public void removeGroupAlarm(String gid) {
        int index = indexOfAlarm(9, gid);
        if(isValidIndex(index)) {
            this.removeAlarmAt(context, index, true, true, true);
        }
    }

    public static void setAlwaysTopNow(Context context, boolean alwaysOnTop, int alarmType, String alarmKey, String alarmTitle)
    {
        AlarmsProvider prodiver = MyApplication.getInstance().getImManager().getAlarmsProvider();
        if(prodiver == null)return;

        AlarmItem assmd = prodiver.findAlarm(alarmType, alarmKey);
        if(assmd == null) {
            // 本地没有该消息时，先创建一条
            if(alarmType == 9) {
                assmd = AlarmsProvider.createGroupAlarm(context, 0, alarmKey, alarmTitle, "点此随时可开始群聊。", null);
            }
            else if(alarmType == 4) {
                assmd = AlarmsProvider.createFriendChatAlarm(context, 0, alarmKey, alarmTitle, "点此随时可开始聊天。");
            }
            else if(alarmType == 8) {
                assmd = AlarmsProvider.createStrangerChatAlarm(context, 0, alarmKey, alarmTitle, "点此随时可开始聊天。");
            }
            else {
                Log.w(TAG, "无效的 doSetAlwaysTopNow 类型，alarmType="+alarmType);
            }
        }

        prodiver.setAlwaysTopRemote(context, alwaysOnTop, assmd);
    }

    // 与服务器通信后的设置置顶的逻辑（value保存于服务器）
    public void setAlwaysTopRemote(Context context, boolean alwaysOnTop, AlarmItem assmd) {
        int alarmType = assmd.getType();
        boolean isGroup = (alarmType == 9);
        ResultCallback<Object> callback = new ResultCallback<Object>() {
            @Override
            public void onResponse(@Nullable Object result, @Nullable Integer errorCode, @Nullable String errorMessage) {
                if (errorCode != null && errorCode == 200) {
                    applyAlwaysTop(context, alwaysOnTop, assmd, true);
                } else {
                    WidgetUtils.showToast(context, "置顶失败！", WidgetUtils.ToastType.ERROR);
                }
            }
        };
        if (isGroup) {
            ImApi.setSessionTop("", assmd.getUid(), alwaysOnTop ? 1 : 0, callback);
        } else {
            ImApi.setSessionTop(assmd.getUid(), "", alwaysOnTop ? 1 : 0, callback);
        }
    }

    private void applyAlwaysTop(Context context, boolean alwaysOnTop, AlarmItem assmd, boolean needSaveToSqlite) {
        if(assmd != null) {
            if(assmd.getType() == 9
                    || assmd.getType() == 4
                    || assmd.getType() == 8)
            {
                // 开启/关闭当前"消息"（amd）的置顶效果
                assmd.setAlwaysTop(alwaysOnTop);

                // 移动当前amd到正确的位置（先remove再add）
                String uid = assmd.getUid();
                int locationIdx = indexOfAlarm(assmd.getType(), uid);
                if(locationIdx != -1) {
                    // 仅从列表中移除（不删除本地数据、不通知UI）
                    removeAlarmAt(context, locationIdx, false, false, false);
                }
                // 重新add（因为此方法会动态地判断"置顶"和"非置顶"的位置）
                addAlarm(assmd);

                // 更新数据到SQLite
                if (needSaveToSqlite) {
                    AlarmsHistoryTable aht = null;
                    try {
                        aht = AlarmsHistoryTable.getInstance(context);
                        aht.openDb();
                        aht.updateAlwaysTop(assmd);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    } finally {
                        if (aht != null) {
                            try {
                                aht.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "setAlwaysTop时不需要更新sqlite(updateToSqlite==false)!");
                }
            }
            else {
                Log.w(TAG, "setAlwaysTop时不支持的messsageType!");
            }
        }
        else {
            Log.w(TAG, "setAlwaysTop时amd=null!");
        }
    }

    /**
     * 重置指定位置处的消息条目的未读数为0.
     *
     * @param index
     * @return 被处理的对象，如果index参数是无效的，返回值将是null
     */
    private AlarmItem resetUnreadAt(int index) {
        return this.setUnreadCountAt(index, 0);
    }

    private AlarmItem setUnreadCountAt(int index, int newUnreadCount) {
        if(isValidIndex(index)) {
            AlarmItem ami = (AlarmItem) getAlarmList().get(index);
            ami.setUnreadCount(""+newUnreadCount);
            return ami;
        }
        return null;
    }

    // 查找指定类型（及uid）的消息在列表中的索引，未找到返回-1
    public int indexOfAlarm(int alarmType, String uid) {
        int locationIdx = -1;
        for(int i = 0; i < getAlarmList().getDataList().size(); i++) {
            AlarmItem ami = (AlarmItem) getAlarmList().getDataList().get(i);
            if(ami.getType() == alarmType
                    && (uid == null || ami.getUid().equals(uid))   /* uid==null则表示只需要type类型的记录是否存在即可 */ ) {
                locationIdx = i;
                break;
            }
        }
        return locationIdx;
    }


    private void saveAlarmToDb(Context context, AlarmItem amd) {
        // 更新数据到SQLite
        AlarmsHistoryTable aht = null;
        try {
            aht = AlarmsHistoryTable.getInstance(context);
            aht.openDb();

            // 先执行 update 操作
            long rownumAffected = aht.updateRecord(amd);
            if(rownumAffected <= 0) {
                // 数据更新失败再执行 insert 操作
                aht.insertRecord(amd);
                Log.w("TTTTTTTTTTTTTTTTTTTTTTT", "1-数据插入完成了！！！！！");
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            if(aht != null) {
                try {
                    aht.close();
                } catch (Exception e) {}
            }
        }
    }

    private void addUnreadCount(int index, int wantUnreadCountIncr) {
        if(isValidIndex(index)) {
            AlarmItem ami = (AlarmItem) getAlarmList().get(index);

            // 累加未读计数
            if (ami != null) {
                String currentCount = ami.getUnreadCount();
                int currentCountInt = StringUtils.parseIntSafe(currentCount);
                currentCountInt += wantUnreadCountIncr;
                String newUnreadCount = "" + (currentCountInt < 0 ? 0 : currentCountInt);

                ami.setUnreadCount(newUnreadCount);
            }
        }
    }

    public void addUnreadCountByType(int alarmType, String uid, int wantUnreadCountIncr) {
        int index = indexOfAlarm(alarmType, uid);
        if(index != -1) {
            addUnreadCount(index, wantUnreadCountIncr);
        }
    }

    /**
     * 设置指定类型和uid的“消息”的未读数，未读数为0时同时清除其副标题.
     */
    public void setUnreadCountAndSave(int alarmType, String uid, int unreadCount, boolean needSaveToSqlite) {
        AlarmItem ami = this.setUnreadCountAt(this.indexOfAlarm(alarmType, uid), unreadCount);
        if(unreadCount == 0 && ami != null) {
            ami.setSubtitle(null);
        }
        if(needSaveToSqlite && ami != null) {
            this.saveAlarmToDb(this.context, ami);
        }
        // 通知列表UI更新（显示的未读数）
        if(ami != null) {
            getAlarmList().notifyUpdate(new ArrayListObservable.UpdateDataToObserver(ArrayListObservable.UpdateTypeToObserver.unknow, ami));
        }
    }

    public void addGuestMessage(MsgBody4Group guest, int unreadCountIncr) {
        if(context == null) return;
        if(guest == null) return;

        GuestBuffer buffer = getGuestBuffer();
        buffer.update(guest.getNickName(), MessageExt.parseMessageContentPreview(context, guest.getM(), guest.getTy()), UiHelper.now(),
                guest.getF(), String.valueOf(unreadCountIncr + buffer.getUnreadCount()));
    }

    /**
     * 将指定“消息”设置为已读或未读.
     */
    public void setReadState(Context context, AlarmItem amd, boolean read) {
        if(amd != null) {
            int unreadCount = read ? 0 : 1;
            if(amd.getType() == 9 || amd.getType() == 4 || amd.getType() == 8) {
                setUnreadCountAndSave(amd.getType(), amd.getUid(), unreadCount, true);
            }
            else {
                Log.w(TAG, "【设置已读和未读】时不支持的messsageType!");
            }
        }
        else {
            Log.w(TAG, "【设置已读和未读】时amd=null!");
        }
    }

    public static AlarmItem createGroupAlarm(Context context, int msgType, String groupid, String gname, String m, String ownerUid) {
        return MyApplication.getInstance().getImManager().getAlarmsProvider().addGroupAlarm(msgType, groupid, gname, null, m, 0, 0, ownerUid);
    }

    public AlarmItem addGroupAlarm(int msgType, String groupid, String gname, String fn, String m, long time, int unreadCount, String ownerUid) {
        if(context == null) return null;

        AlarmItem resultItem = updateGroupAlarm(msgType, groupid, gname, fn, m, time, unreadCount, ownerUid);

        // 修改了列表中某项
        if(resultItem != null) {
            return resultItem;
        }
        // 新增一项
        else {
            AlarmItem item = new AlarmItem();
            item.setType(9);
            item.setUid(groupid);
            item.setTitle(gname);
            if(msgType == 91) {
                item.setContentPreview(MessageExt.parseMessageContentPreview(context, m, msgType));
            }
            else {
                item.setContentPreview((StringUtils.isBlank(fn, true) ? "" : (fn+"说: ")) + MessageExt.parseMessageContentPreview(context, m, msgType));
            }
            item.setTime((time <= 0 ? UiHelper.now() :time));
            item.setUnreadCount(""+unreadCount);
            item.setSubtitle(ownerUid);
            addAlarm(item);

            this.saveAlarmToDb(context, item);
            return item;
        }
    }

    private AlarmItem updateGroupAlarm(int msgType, String groupid, String gname, String fn, String m, long time, int unreadCount, String ownerUid) {
        int index = indexOfAlarm(9, groupid);
        if(index != -1) {
            AlarmItem item = (AlarmItem) getAlarmList().getDataList().get(index);
            item.setTitle(gname);
            if(msgType == 91) {
                item.setContentPreview(MessageExt.parseMessageContentPreview(context, m, msgType));
            }
            else {
                item.setContentPreview((StringUtils.isBlank(fn, true) ? "" : (fn+"说: ")) + MessageExt.parseMessageContentPreview(context, m, msgType));
            }
            item.setTime((time <= 0 ? UiHelper.now() : time));
            item.setUnreadCount(""+(unreadCount + StringUtils.parseIntSafe(item.getUnreadCount())));
            if(!AtSpanHelper.containsMyUid(item.getSubtitle())) {
                item.setSubtitle(ownerUid);
            }

            // 先从列表中移除（不通知UI更新，UI更新由下面的addAlarm完成）
            getAlarmList().remove(index, false);
            addAlarm(item);
            // 更新SqlLite
            this.saveAlarmToDb(context, item);
            return item;
        }
        else {
            return null;
        }
    }


    public static AlarmItem createFriendChatAlarm(Context context, int msgType, String friendId, String nickName, String m) {
        String pm = MessageExt.parseMessageContentPreview(context, m, msgType);
        return MyApplication.getInstance().getImManager().getAlarmsProvider().addFriendChatAlarm(context, friendId, nickName, pm, 0, 0);
    }

    public static AlarmItem createStrangerChatAlarm(Context context, int msgType, String friendId, String nickName, String m) {
        return MyApplication.from(context).getImManager().getAlarmsProvider().addStrangerChatAlarm(context, msgType, friendId, nickName, m, 0, 0);
    }


    public AlarmItem addFriendChatAlarm(Context context, String friendId, String nickName, String m, long time, int unreadCount) {
        if(friendId == null) {
            return null;
        }

        // 删除对应的“陌生人聊天”数据
        int index = MyApplication.getInstance().getImManager().getAlarmsProvider().indexOfAlarm(8, friendId);
        MyApplication.getInstance().getImManager().getAlarmsProvider().removeAlarmAt(context, index, true, true, false);

        AlarmItem resultItem = updateFriendChatAlarm(friendId, nickName, m, time, unreadCount);

        // 修改了列表中某项
        if(resultItem != null) {
            return resultItem;
        }
        // 新增一项
        else {
            AlarmItem item = new AlarmItem();
            item.setType(4);
            item.setUid(friendId);
            item.setTitle(MessageFormat.format(this.context.getString(R.string.alarms_provider_message_say), nickName));
            item.setContentPreview(m);
            item.setTime((time <= 0 ? UiHelper.now() : time));
            item.setUnreadCount(""+unreadCount);
            addAlarm(item);
            this.saveAlarmToDb(this.context, item);
            return item;
        }
    }

    public void notifyFriendAdded(Context context, String friendId, String friendNickname) {
        if (friendId != null) {
            MyApplication.from(context).getImManager().getAlarmsProvider().addFriendChatAlarm(
                    context,
                    friendId,
                    friendNickname,
                    friendNickname + "已是您的好友了，点击开始聊天吧...",
                    0,
                    0);
        }
    }

    private AlarmItem updateFriendChatAlarm(String friendId, String nickName, String m, long time, int unreadCount) {
        int index = indexOfAlarm(4, friendId);
        if(index != -1) {
            AlarmItem ami = (AlarmItem) getAlarmList().getDataList().get(index);
            ami.setContentPreview(m);
            ami.setTitle(nickName);
            ami.setTime((time <= 0 ? UiHelper.now() : time));
            ami.setUnreadCount(""+(unreadCount + StringUtils.parseIntSafe(ami.getUnreadCount())));

            // 先从列表中移除（不通知UI更新，UI更新由下面的addAlarm完成）
            getAlarmList().remove(index, false);
            addAlarm(ami);
            this.saveAlarmToDb(context, ami);
            return ami;
        }
        else {
            return null;
        }
    }

    public AlarmItem addStrangerChatAlarm(Context context, int msgType, String strangeId, String nickName, String m, long time, int unreadCount) {
        if(this.context == null) return null;

        if(strangeId == null) {
            return null;
        }

        // 删除对应的“好友聊天”数据
        removeAlarmAt(context, indexOfAlarm(4, strangeId), true, true, false);

        AlarmItem resultItem = updateStrangerChatAlarm(msgType, strangeId, nickName, m, time, unreadCount);
        // 修改了列表中某项
        if(resultItem != null) {
            return resultItem;
        }
        // 新增一项
        else {
            AlarmItem item = new AlarmItem();
            item.setType(8);
            item.setUid(strangeId);
            item.setTitle(StringUtils.isBlank(nickName, true) ? this.context.getString(R.string.sns_friend_strange_message_form_title) : nickName);
            item.setContentPreview(MessageExt.parseMessageContentPreview(this.context, m, msgType));
            item.setTime((time <= 0 ? UiHelper.now() : time));
            item.setUnreadCount(""+unreadCount);
            addAlarm(item);
            this.saveAlarmToDb(this.context, item);
            return item;
        }
    }

    private AlarmItem updateStrangerChatAlarm(int msgType, String strangeId, String nickName, String m, long time, int unreadCount) {
        int index = indexOfAlarm(8, strangeId);
        if(index != -1) {
            AlarmItem ami = (AlarmItem) getAlarmList().getDataList().get(index);
            ami.setContentPreview(MessageExt.parseMessageContentPreview(this.context, m, msgType));
            ami.setTitle(nickName);
            ami.setTime((time <= 0 ? UiHelper.now() : time));
            ami.setUnreadCount(""+(unreadCount + StringUtils.parseIntSafe(ami.getUnreadCount())));

            // 先从列表中移除（不通知UI更新，UI更新由下面的addAlarm完成）
            getAlarmList().remove(index, false);
            addAlarm(ami);
            this.saveAlarmToDb(context, ami);
            return ami;
        }
        else {
            return null;
        }
    }

    /**
     * 更新指定类型和uid的“消息”的标题内容.
     *
     * @param alarmType
     * @param uid friendId或strangeId等（详见：alarmType）
     * @param newTitle
     * @param needSaveToSqlite
     */
    public void updateAlarmTitleAndSave(int alarmType, String uid, String newTitle, boolean needSaveToSqlite) {
        int index = this.indexOfAlarm(alarmType, uid);
        // 更新标题到“列表数据”中去
        AlarmItem ami = this.updateAlarmTitle(index, newTitle);
        // 更新数据到SQLite
        if(needSaveToSqlite && ami != null) {
            this.saveAlarmToDb(this.context, ami);
        }
    }

    /**
     * 更新指定索引处数据的标题.
     *
     * @param index
     * @param newTitle
     */
    private AlarmItem updateAlarmTitle(int index, String newTitle) {
        if(isValidIndex(index) && !StringUtils.isBlank(newTitle, true)) {
            AlarmItem ami = (AlarmItem) getAlarmList().get(index);
            ami.setTitle(newTitle);

            return ami;
        }
        else {
            Log.w(TAG, "无效的参数：index=" + index + "，newTitle=" + newTitle);
            return null;
        }
    }

    /**
     * 更新指定索引处数据的内容和时间.
     *
     * @param index
     * @param newContent
     * @param sendTs 为-1时不更新时间
     */
    private AlarmItem updateAlarmContentAndTime(int index, String newContent, long sendTs) {
        if(isValidIndex(index)) {
            AlarmItem ami = (AlarmItem) getAlarmList().get(index);
            ami.setContentPreview(newContent != null ? newContent : "");
            if(sendTs != -1) {
                ami.setTime((sendTs <= 0 ? UiHelper.now() : sendTs));
            }

            return ami;
        }
        else {
            Log.w(TAG, "updateAlarmContentAndTime中无效的参数：index=" + index + "，newContent=" + newContent);
            return null;
        }
    }

    public void updateAlarmContent(int alarmType, String uid, String newContent, long sendTs, boolean needSaveToSqlite) {
        int index = this.indexOfAlarm(alarmType, uid);
        // 更新内容到“列表数据”中去
        AlarmItem ami = this.updateAlarmContentAndTime(index, newContent, sendTs);
        // 更新数据到SQLite
        if(needSaveToSqlite && ami != null) {
            this.saveAlarmToDb(this.context, ami);
        }
    }

    private AlarmItem updateAlarmTitleAndSubtitle(int index, String newTitle, String newSubtitle) {
        if(isValidIndex(index) && !StringUtils.isBlank(newTitle, true)) {
            AlarmItem ami = (AlarmItem) getAlarmList().get(index);
            ami.setTitle(newTitle);
            ami.setSubtitle(newSubtitle);

            return ami;
        }
        else {
            Log.w(TAG, "无效的参数：index=" + index + "，newTitle=" + newTitle);
            return null;
        }
    }

    /**
     * 更新指定类型和uid的“消息”的标题和副标题.
     *
     * @param alarmType
     * @param uid friendId或strangeId等（详见：alarmType）
     * @param newTitle
     * @param newSubtitle
     * @param needSaveToSqlite
     */
    public void updateAlarmTitleSubtitle(int alarmType, String uid, String newTitle, String newSubtitle, boolean needSaveToSqlite) {
        int index = this.indexOfAlarm(alarmType, uid);
        // 更新标题到“列表数据”中去
        AlarmItem ami = this.updateAlarmTitleAndSubtitle(index, newTitle, newSubtitle);
        // 更新数据到SQLite
        if(needSaveToSqlite && ami != null) {
            this.saveAlarmToDb(this.context, ami);
        }
    }
    public void clearAddFriendBadge() {
        int index = this.indexOfAlarm(1, null);
        this.resetUnreadAt(index);
    }

    public void addAddFriendRefuseAlarm(String friendId, String friendNickName) {
        if(friendId == null) {
            return;
        }

        AlarmItem item = new AlarmItem();
        item.setType(2);
        item.setUid(friendId);
        item.setTitle(this.context.getString(R.string.alarms_provider_add_friend_refuse_title));
        item.setContentPreview(MessageFormat.format(this.context.getString(R.string.alarms_provider_add_friend_refuse_message), friendNickName));
        item.setTime(UiHelper.now());
        addAlarm(item);
    }

    public AlarmItem addAddFriendCheckAlarm(String friendId, String friendNickName, long time, int unreadCount, boolean needUpdateListViewUI, boolean addUnreadCount) {
        if(friendId == null) {
            return null;
        }

        AlarmItem resultItem = updateAddFriendCheckAlarm(friendId, friendNickName, unreadCount, needUpdateListViewUI, addUnreadCount);
        // 修改了列表中某项
        if(resultItem != null) {
            return resultItem;
        }
        // 新增一项
        else {
            AlarmItem item = createAddFriendCheckAlarm(this.context, friendId, friendNickName, time, unreadCount);
            return insertAlarm(item, needUpdateListViewUI);
        }
    }

    private AlarmItem updateAddFriendCheckAlarm(String friendId, String friendNickName, int unreadCount, boolean needUpdateListViewUI, boolean addUnreadCount) {
        int index = indexOfAlarm(1, null);
        if(index != -1) {
            AlarmItem ami = (AlarmItem) getAlarmList().getDataList().get(index);
            ami.setContentPreview(MessageFormat.format(this.context.getString(R.string.alarms_provider_add_friend_chk_message), friendNickName));
            ami.setTime(UiHelper.now());
            ami.setUnreadCount(addUnreadCount ?         // true表示为累加未读数，否则直接赋值
                    ""+(StringUtils.parseIntSafe(ami.getUnreadCount())+unreadCount)
                    : ""+unreadCount);

            // 先从列表中移除（不通知UI更新），再重新插入
            getAlarmList().remove(index, false);
            return insertAlarm(ami, needUpdateListViewUI);
        }
        else {
            return null;
        }
    }

    public static AlarmItem createAddFriendCheckAlarm(Context context, String friendId, String friendNickName, long time, int unreadCount) {
        AlarmItem item = new AlarmItem();

        item.setType(1);
        item.setUid(friendId);
        item.setTitle(context.getString(R.string.alarms_provider_add_friend_chk_title));
        item.setContentPreview(MessageFormat.format(context.getString(R.string.alarms_provider_add_friend_chk_message), friendNickName));
        item.setTime((time <= 0 ? UiHelper.now() : time));
        item.setUnreadCount(""+unreadCount);
        return item;
    }

    public AlarmItem addAlarm(AlarmItem a) {
        return insertAlarm(a, true);
    }

    public AlarmItem insertAlarm(AlarmItem a, boolean needUpdateListViewUI) {
        // 根据是否开启置顶来计算出插入索引
        int willInsertedIndex = computeInsertIndex(a.isAlwaysTop());
        return putAlarmAt(willInsertedIndex, a, needUpdateListViewUI);
    }


    // needUpdateListViewUI 设置为true表示当前数据的添加会立即引起列表界面UI刷新显示
    // willInsertedIndex为计算好的新数据应该插入的位置
    private AlarmItem putAlarmAt(int willInsertedIndex, AlarmItem item, boolean needUpdateListViewUI) {
        if(willInsertedIndex != -1) {
            try {
                getAlarmList().add(willInsertedIndex, item, needUpdateListViewUI);
            }  catch (java.lang.Exception e) {
                Log.w(TAG, e);
            }
        }

        return item;
    }

    // 确认给定索引是否在列表索引值的合法范围内
    public boolean isValidIndex(int index) {
        return index >= 0 && index <= getAlarmList().getDataList().size() - 1;
    }


    /**
     * 删除指定聊天会话的历史消息.
     *
     * @param context
     * @param alarmType 4、8为单聊，9为群聊，其它类型忽略
     * @param uid
     * @param deleteMsg
     * @param deleteMeMsg
     */
    public static void removeRemoteAlarm(Context context, int alarmType, String uid, boolean deleteMsg, boolean deleteMeMsg) {
        IMClientManager manager = MyApplication.getInstance().getImManager();
        if (alarmType == 4 || alarmType == 8) {
            manager.getMessagesProvider().clearMessages(context, uid, deleteMsg, deleteMeMsg);
        }
        else if (alarmType == 9) {
            manager.getGroupsMessagesProvider().clearMessages(context, uid, deleteMsg, deleteMeMsg);
        }
    }

    public void buildDefaultAlarms() {
        boolean isBpmAdmin = MyApplication.getInstance().getImManager().isBpmAdmin;

        List<AlarmItem> defaultAlarms = new ArrayList<>();
        // "消息审查"入口
        if (isBpmAdmin) {
            AlarmItem audit = AlarmsFragment.createAlarm(16, "消息审查");
            defaultAlarms.add(audit);
        }
        // "外勤签到"入口
        AlarmItem sign = AlarmsFragment.createAlarm(15, "外勤签到");
        defaultAlarms.add(sign);
        // "考勤打卡"入口
        AlarmItem attendance = AlarmsFragment.createAlarm(14, "考勤打卡");
        defaultAlarms.add(attendance);
        // "协同办公"入口
        AlarmItem office = AlarmsFragment.createAlarm(12, "协同办公");
        defaultAlarms.add(office);
        RosterElementEntity localUserInfo = Acount.INSTANCE.getLocalUserInfo();
        if (localUserInfo != null && !"j100000000".equalsIgnoreCase(localUserInfo.getAccount())) {
            // "云智囊"入口
            AlarmItem agent = AlarmsFragment.createAlarm(17, "云智囊Agent助理");
            defaultAlarms.add(agent);
        }

        // 首页功能入口数量
        fixedTopCount = defaultAlarms.size();

        // 添加到顶部
        for (AlarmItem item : defaultAlarms) {
            putAlarmAt(0, item, true);
        }
    }

}
