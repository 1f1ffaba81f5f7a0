/*
 * Reads and writes the home-screen conversation rows in alarms_history, scoping every query and
 * change to the logged-in user's uid. openDb must be called before any query or write, since they
 * use the DbManager it obtains; close releases it and sets it back to null. Rows are keyed by
 * account uid, alarm type and data id, and updates and deletes match on all three.
 */
package com.renvovan.rbchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;

import java.util.ArrayList;

import alarm.AlarmItem;
import app.chat.db.DbManager;

/**
 * 首页消息（会话）列表的本地历史表 alarms_history：每个登录用户每个会话一行。
 */
public class AlarmsHistoryTable {

    /** 查询哪些记录 */
    public enum FindHistotyType {
        /** 仅"置顶"的记录 */
        OnlyAlwaysTopRecords,
        /** 仅"非置顶"的记录 */
        OnlyNotAlwaysTopRecords
    }

    private static final String TABLE = "alarms_history";
    private static AlarmsHistoryTable instance = null;

    private final Context context;
    private DbManager dbManager = null;

    private AlarmsHistoryTable(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Keeps the one instance built from the first context passed; later contexts are ignored.
     */
    public static AlarmsHistoryTable getInstance(Context context) {
        if (instance == null)
            instance = new AlarmsHistoryTable(context);
        return instance;
    }

    /** 与 {@link #close()} 成对调用. */
    public void openDb() {
        this.dbManager = DbManager.getInstance(context);
    }

    public void close() {
        if (dbManager != null) {
            dbManager.release();
            dbManager = null;
        }
    }

    private String accountUid() {
        RosterElementEntity u = MyApplication.from(context).getImManager().getLocalUserInfo();
        // Null when getLocalUserInfo returns no user.
        return u == null ? null : u.getUser_uid();
    }

    /**
     * Holds only the columns that follow the conversation's content; insertRecord adds the key
     * columns itself, so updateRecord never rewrites them. The pin flag is stored as the text "1"
     * or "0".
     */
    private ContentValues toValues(AlarmItem a) {
        ContentValues cv = new ContentValues();
        cv.put("title", a.getTitle());
        cv.put("alarm_content", a.getContentPreview());
        cv.put("date", a.getTime());
        cv.put("flag_num", a.getUnreadCount());
        cv.put("extra_string1", a.getSubtitle());
        cv.put("is_always_top", a.isAlwaysTop() ? "1" : "0");
        return cv;
    }

    /**
     * 按时间先后取出（越新越靠后），调用方逐条插入列表头部.
     */
    public ArrayList<AlarmItem> queryRecords(FindHistotyType type) {
        ArrayList<AlarmItem> result = new ArrayList<>();
        // ifnull makes rows with no pin flag count as not pinned, so they come back under
        // OnlyNotAlwaysTopRecords.
        String top = type == FindHistotyType.OnlyAlwaysTopRecords ? "1" : "0";
        SQLiteDatabase db = dbManager.getDatabase(false);
        try (Cursor c = db.query(TABLE, new String[]{"alarmType", "dataId", "title", "alarm_content", "date", "flag_num", "extra_string1"}
                , "_acount_uid=? and ifnull(is_always_top,'0')=?", new String[]{accountUid(), top}, null, null, "date asc")) {
            while (c.moveToNext()) {
                AlarmItem a = new AlarmItem();
                // alarmType is written as String.valueOf(int), so parseInt reverses it;
                // non-numeric text in that column would throw NumberFormatException.
                a.setType(Integer.parseInt(c.getString(0)));
                a.setUid(c.getString(1));
                a.setTitle(c.getString(2));
                a.setContentPreview(c.getString(3));
                a.setTime(c.getLong(4));
                a.setUnreadCount(c.getString(5));
                a.setSubtitle(c.getString(6));
                // Taken from the filter rather than the row, since every row returned matched it.
                a.setAlwaysTop("1".equals(top));
                result.add(a);
            }
        }
        return result;
    }

    public long insertRecord(AlarmItem a) {
        ContentValues cv = toValues(a);
        cv.put("_acount_uid", accountUid());
        cv.put("alarmType", String.valueOf(a.getType()));
        cv.put("dataId", a.getUid());
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return dbManager.getDatabase(true).insert(TABLE, null, cv);
    }

    /** @return 更新的行数 */
    public long updateRecord(AlarmItem a) {
        // Returns the number of matched rows; 0 means no row exists for this uid, type and data
        // id.
        return dbManager.getDatabase(true).update(TABLE, toValues(a), "_acount_uid=? and alarmType=? and dataId=?"
                , new String[]{accountUid(), String.valueOf(a.getType()), a.getUid()});
    }

    /**
     * Changes only the pin flag, leaving title, preview, time and unread count as they are.
     */
    public long updateAlwaysTop(AlarmItem a) {
        ContentValues cv = new ContentValues();
        cv.put("is_always_top", a.isAlwaysTop() ? "1" : "0");
        return dbManager.getDatabase(true).update(TABLE, cv, "_acount_uid=? and alarmType=? and dataId=?"
                , new String[]{accountUid(), String.valueOf(a.getType()), a.getUid()});
    }

    public long deleteRecord(int alarmType, String dataId) {
        return dbManager.getDatabase(true).delete(TABLE, "_acount_uid=? and alarmType=? and dataId=?"
                , new String[]{accountUid(), String.valueOf(alarmType), dataId});
    }
}
