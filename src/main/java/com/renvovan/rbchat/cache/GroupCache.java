/*
 * Holds the user's groups in memory as an observable list, filled from the server either
 * synchronously or through a background load task, with static helpers for group nicknames and
 * ownership checks based on the local user. Lookups scan the list by group id. Inserting a group
 * whose id is already present replaces it in place, and a bulk replacement sends a single observer
 * notification. Each group's image-update timestamp is read by AvatarLoader as a Glide signature,
 * so refreshing it here invalidates the cached group avatar.
 */
package com.renvovan.rbchat.cache;

import android.content.Context;
import android.util.Log;

import com.eva.android.ArrayListObservable;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import tasks.GroupLoadTask;

import java.util.ArrayList;

import app.image.UiHelper;

import util.StringUtils;

public class GroupCache {
    private static final String TAG = "d";
    /**
     * The observable list that UI observers watch; every query below walks it, and nothing in this
     * class reassigns it.
     */
    private ArrayListObservable groupList = new ArrayListObservable();

    public static GroupEntity createWorldChannelGroup()
    {
        // Builds a standalone entry with id "-1" and a fixed name; it is not added to the list
        // here.
        GroupEntity groupentity = new GroupEntity();
        groupentity.setG_id("-1");
        groupentity.setG_name("世界频道");
        return groupentity;
    }

    public static DataFromServer loadGroupsFromServer(Context context)
    {
        RosterElementEntity rosterelemententity = MyApplication.from(context).getImManager().getLocalUserInfo();
        // With no logged-in user there is no uid to query with, so a fatal-error UI is triggered
        // and a default failed result is returned instead of calling the server.
        if(rosterelemententity == null)
        {
            UiHelper.showFatalErrorAsync(context);
            return DataFromServer.createDefaultFailed();
        } else
        {
            return HttpRestHelper.getGroupListFromServer(rosterelemententity.getUser_uid());
        }
    }

    public static String getNicknameOrDefault(Context context, String s)
    {
        // A non-blank s is returned as is; otherwise the local user's nickname is used, or an
        // empty string when no user is logged in.
        if(!StringUtils.isBlank(s, true))
            return s;
        RosterElementEntity rosterelemententity = MyApplication.from(context).getImManager().getLocalUserInfo();
        if(rosterelemententity != null)
            return rosterelemententity.getNickname();
        else
            return "";
    }

    public static String getGroupNickname(Context context, String s)
    {
        String s1 = null;
        try
        {
            // A group missing from the cache still yields the local user's nickname; any exception
            // is logged and null is returned.
            GroupEntity groupentity = MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(s);
            if(groupentity != null)
                s1 = getNicknameOrDefault(context, groupentity.getNickname_ingroup());
            else
                s1 = getNicknameOrDefault(context, null);
        }
        catch(Exception exception)
        {
            Log.w(TAG, exception);
        }
        return s1;
    }

    public static String chooseNonEmpty(String s, String s1)
    {
        // s1 wins whenever it is non-blank; otherwise s is returned, even if it is blank too.
        if(!StringUtils.isBlank(s1, true))
            return s1;
        else
            return s;
    }

    public static boolean isSelfUid(String s)
    {
        return MyApplication.getInstance().getImManager().getLocalUserInfo().getUser_uid().equals(s);
    }

    public static boolean isGroupOwner(String s)
    {
        // Group ids that are not in the cache count as not owned.
        GroupEntity groupentity = MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(s);
        if(groupentity != null)
            return isSelfUid(groupentity.getG_owner_user_uid());
        else
            return false;
    }

    public boolean isValidIndex(int i)
    {
        // Valid means 0 <= i <= size-1; with 3 groups, indexes 0 to 2 pass, while 3 and -1 fail.
        if(i >= 0)
        {
            int size = groupList.getDataList().size();
            if(i <= size - 1)
                return true;
        }
        return false;
    }

    public String getGroupImageTimestampString(String s)
    {
        GroupEntity groupentity = findGroup(s);
        // A timestamp of 0 or less counts as never refreshed and gives null, which leaves the
        // avatar request without a signature.
        if(groupentity != null && groupentity.getGroupImageUpdateTimestamp() > 0L)
            return String.valueOf(groupentity.getGroupImageUpdateTimestamp());
        else
            return null;
    }

    public GroupEntity findGroup(String s)
    {
        if(groupList != null)
        {
            // The first match wins, so if two entries share an id, only the earlier one is
            // returned.
            for(GroupEntity groupentity : (ArrayList<GroupEntity>) groupList.getDataList())
            {
                if(groupentity.getG_id().equals(s))
                    return groupentity;
            }
        }
        return null;
    }

    public ArrayListObservable getGroupList(Context context, boolean flag)
    {
        // When flag is true, the server is queried before returning; if that fails, the old list
        // comes back unchanged.
        if(flag)
            loadGroupsSync(context);
        return groupList;
    }

    public int indexOfGroup(String s)
    {
        if(groupList != null)
        {
            for(int i = 0; i < groupList.getDataList().size(); i++)
            {
                GroupEntity groupentity = (GroupEntity)groupList.get(i);
                if(groupentity.getG_id().equals(s))
                    return i;
            }

        }
        return -1;
    }

    public boolean containsGroup(String s)
    {
        if(groupList != null)
        {
            for(GroupEntity groupentity : (ArrayList<GroupEntity>) groupList.getDataList())
            {
                if(groupentity.getG_id().equals(s))
                    return true;
            }
        }
        return false;
    }

    public void insertGroup(int i, GroupEntity groupentity)
    {
        // An existing id is replaced at its current position and i is ignored; with [A,B],
        // inserting a new B at 0 leaves [A,B'], not [B',A].
        if(containsGroup(groupentity.getG_id()))
        {
            int index = indexOfGroup(groupentity.getG_id());
            groupList.remove(index, true);
            groupList.add(index, groupentity);
        }
        else
            groupList.add(i, groupentity);
    }

    public void addGroup(GroupEntity groupentity)
    {
        // Only a group new to the list ends up at the top; a known id keeps its place.
        insertGroup(0, groupentity);
    }

    public void replaceGroupList(ArrayList arraylist)
    {
        // The list is replaced without notification; observers are then notified once with the last element
        groupList.setDataList(arraylist, false);
        // An empty result sends no notification at all.
        if(groupList.getDataList().size() > 0)
        {
            GroupEntity groupentity = (GroupEntity)groupList.get(groupList.getDataList().size() - 1);
            // The notification is of type add and carries only the last element, not each item.
            ArrayListObservable.UpdateDataToObserver updateData = new ArrayListObservable.UpdateDataToObserver(ArrayListObservable.UpdateTypeToObserver.add, groupentity);
            groupList.notifyUpdate(updateData);
        }
    }

    public void refreshImageTimestamp(GroupEntity groupentity)
    {
        if(groupentity != null)
        {
            // The new time in milliseconds becomes the signature in AvatarLoader.loadGroupAvatar,
            // so the next load misses the previously cached image.
            groupentity.setGroupImageUpdateTimestamp(System.currentTimeMillis());
            Log.v(TAG, (new StringBuilder()).append("注意：正在刷新群id=").append(groupentity.getG_id()).append(", gname=").append(groupentity.getG_name()).append(" 的GroupImageUpdateTimestamp！").toString());
        }
    }

    public void loadGroupsAsync(Context context)
    {
        (new GroupLoadTask(context) {
            @Override
            protected void onLoaded(ArrayList arraylist)
            {
                // Runs when the task delivers its result and replaces the whole list.
                GroupCache.this.replaceGroupList(arraylist);
            }
        }).execute(new String[0]);
    }

    public boolean loadGroupsSync(Context context)
    {
        DataFromServer server = loadGroupsFromServer(context);
        boolean flag;
        // A null or unsuccessful response leaves the list untouched and returns false.
        if(server != null && server.isSuccess())
            flag = true;
        else
            flag = false;
        if(flag)
            replaceGroupList(HttpRestHelper.parseGroupList((String)server.getReturnValue()));
        return flag;
    }

    public boolean removeGroupAt(int i, boolean flag)
    {
        // isValidIndex catches the -1 that indexOfGroup returns for unknown ids, so removing a
        // group that is not there returns false; flag is passed through to the list's remove.
        return isValidIndex(i) && groupList.remove(i, flag) != null;
    }

    public boolean removeGroup(String s)
    {
        // Passes true as the list's remove flag.
        return removeGroupById(s, true);
    }

    public boolean removeGroupById(String s, boolean flag)
    {
        return removeGroupAt(indexOfGroup(s), flag);
    }

    public int getGroupCount()
    {
        return groupList.getDataList().size();
    }

    public void updateGroup(GroupEntity groupentity)
    {
        if(groupentity == null)
            return;
        GroupEntity groupentity1 = findGroup(groupentity.getG_id());
        // update is called on the cached instance rather than replacing the list entry, so
        // references to that instance stay valid; unknown ids are ignored.
        if(groupentity1 != null)
            groupentity1.update(groupentity);
    }
}
