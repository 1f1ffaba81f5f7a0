/*
 * Keeps the user's roster in two structures: an observable list that drives the UI in display
 * order, and a concurrent map from user uid to the same entity objects. replaceRosterList fills
 * both together, whether the data comes from a synchronous server call or a background load task.
 * Inserts and removals also update both. Some lookups scan the list and others read the map, so
 * the two must stay in step; observer notifications come from the list alone.
 */
package com.renvovan.rbchat.cache;

import android.content.Context;
import android.util.Log;

import com.eva.android.ArrayListObservable;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import tasks.RosterLoadTask;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.image.UiHelper;

public class RosterCache {
    private static final String TAG = "b";
    protected final ArrayListObservable rosterList = new ArrayListObservable();
    /**
     * Keyed by user uid; null elements from a bulk load are left out of the map, though they stay
     * in the list.
     */
    protected ConcurrentHashMap rosterMap = new ConcurrentHashMap<>();

    public static DataFromServer loadRosterFromServer(Context context)
    {
        // Same guard as the group load: with no local user, a fatal-error UI is shown and a
        // default failed result is returned.
        if(MyApplication.from(context).getImManager().getLocalUserInfo() == null)
        {
            UiHelper.showFatalErrorAsync(context);
            return DataFromServer.createDefaultFailed();
        }
        return HttpRestHelper.getRosterListFromServer(MyApplication.from(context).getImManager().getLocalUserInfo().getUser_uid());
    }

    private boolean removeElementAt(int i, String s, boolean flag)
    {
        // The map entry for s is removed whatever the list removal returns.
        boolean removed = rosterList.remove(i, flag) != null;
        rosterMap.remove(s);
        return removed;
    }

    public RosterElementEntity findRosterElement(String s)
    {
        if(rosterList != null)
        {
            // A linear scan of the list; while the list and map are in step, getCachedElement
            // gives the same answer from the map without scanning.
            for(RosterElementEntity rosterelemententity : (ArrayList<RosterElementEntity>) rosterList.getDataList())
            {
                if(rosterelemententity.getUser_uid().equals(s))
                    return rosterelemententity;
            }
        }
        return null;
    }

    public RosterElementEntity getCachedElement(String s)
    {
        // Returns null for uids that are not in the map.
        return (RosterElementEntity)rosterMap.get(s);
    }

    public int indexOfUid(String s)
    {
        if(rosterList != null)
        {
            for(int i = 0; i < rosterList.getDataList().size(); i++)
            {
                RosterElementEntity rosterelemententity = (RosterElementEntity)rosterList.get(i);
                if(rosterelemententity.getUser_uid().equals(s))
                    return i;
            }

        }
        return -1;
    }

    public ArrayListObservable getRosterList(Context context, boolean flag)
    {
        // When flag is true, the roster is reloaded first; the same list instance is returned
        // either way.
        if(flag)
            loadRosterSync(context);
        return rosterList;
    }

    public boolean containsUid(String s)
    {
        if(rosterList != null)
        {
            for(RosterElementEntity rosterelemententity : (ArrayList<RosterElementEntity>) rosterList.getDataList())
            {
                if(rosterelemententity.getUser_uid().equals(s))
                    return true;
            }
        }
        return false;
    }

    public boolean hasCachedElement(String s)
    {
        return rosterMap.containsKey(s);
    }

    public void setAllOffline()
    {
        if(rosterList != null)
        {
            for(RosterElementEntity rosterelemententity : (ArrayList<RosterElementEntity>) rosterList.getDataList())
            {
                // Each entity is marked offline in place; no observer notification is sent from
                // here.
                rosterelemententity.offline();
            }
        }
    }

    public void insertRosterElement(int i, RosterElementEntity rosterelemententity)
    {
        String s = rosterelemententity.getUser_uid();
        // Unlike GroupCache, an existing uid is removed first and the new entry goes in at i,
        // counted after the removal; [A,B,C] with B' inserted at 0 becomes [B',A,C].
        if(containsUid(s))
        {
            // An existing entry with the same uid is removed before inserting the new one
            int index = indexOfUid(s);
            if(index != -1)
                removeRosterElementAt(index, s);
            Log.d(TAG, (new StringBuilder()).append(s).append("已存在好友列表中，本次将先将老的从数据模型中删除后，再继续正常逻辑。").toString());
        }
        rosterList.add(i, rosterelemententity);
        // The map is written last, so it points at the new instance rather than the one just
        // removed.
        rosterMap.put(s, rosterelemententity);
    }

    public void addRosterElement(RosterElementEntity rosterelemententity)
    {
        // New or already present, the element ends up at the top.
        insertRosterElement(0, rosterelemententity);
    }

    public void replaceRosterList(ArrayList arraylist)
    {
        // The list is replaced without notification; observers are then notified once with the last element
        rosterList.setDataList(arraylist, false);
        if(rosterList.getDataList().size() > 0)
        {
            // The notification is sent with type unknow and the last element, before the map is
            // rebuilt.
            ArrayListObservable.UpdateDataToObserver updateData = new ArrayListObservable.UpdateDataToObserver(ArrayListObservable.UpdateTypeToObserver.unknow, rosterList.get(rosterList.getDataList().size() - 1));
            rosterList.notifyUpdate(updateData);
        }
        // Clearing before refilling drops uids that are no longer in the roster.
        rosterMap.clear();
        for(RosterElementEntity rosterelemententity : (ArrayList<RosterElementEntity>) arraylist)
        {
            if(rosterelemententity != null)
                rosterMap.put(rosterelemententity.getUser_uid(), rosterelemententity);
        }
    }

    public void loadRosterAsync(Context context)
    {
        (new RosterLoadTask(context) {
            @Override
            protected void onLoaded(ArrayList arraylist)
            {
                RosterCache.this.replaceRosterList(arraylist);
            }
        }).execute(new String[0]);
    }

    public boolean loadRosterSync(Context context)
    {
        // A null or unsuccessful response leaves both the list and the map unchanged and returns
        // false.
        DataFromServer server = loadRosterFromServer(context);
        boolean flag;
        if(server != null && server.isSuccess())
            flag = true;
        else
            flag = false;
        if(flag)
            replaceRosterList(HttpRestHelper.parseRosterList((String)server.getReturnValue()));
        return flag;
    }

    public boolean removeRosterElementAt(int i, String s)
    {
        // Passes true as the list's remove flag.
        return removeElementAt(i, s, true);
    }

    public boolean removeRosterElement(String s)
    {
        // Finds the index by uid, then removes the entry from both the list and the map.
        return removeRosterElementAt(indexOfUid(s), s);
    }

    public int getRosterCount()
    {
        return rosterList.getDataList().size();
    }
}
