/*
 * Base class for the table DAOs. open() takes one counted reference to the shared DbManager, the
 * insert, update, delete and query helpers all run through it, and close() gives that reference
 * back. A subclass names its table through getTableName, which queryRows uses.
 */
package app.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.MyApplication;

public abstract class BaseDao {
    protected Context context;
    /**
     * Stays null until open() runs, so every row helper below needs open() to have been called
     * first.
     */
    protected DbManager dbManager;

    public BaseDao(Context context) {
        this.context = context;
    }

    public void close() {
        // Each close() undoes one open(), because DbManager closes the database only when its
        // count of getInstance calls drops to zero.
        if (dbManager != null)
            dbManager.release();
    }

    public abstract String getTableName();

    public long deleteRows(String tableName, String where) {
        return dbManager.getDatabase(true).delete(tableName, where, null);
    }

    public String getCurrentUid() {
        // 获得本session中登陆用户uid
        RosterElementEntity loginInfoMetaInfo = MyApplication.from(this.context).getImManager().getLocalUserInfo();
        String loginUid = null;
        if(loginInfoMetaInfo != null)
            loginUid = loginInfoMetaInfo.getUser_uid();

        // Null when the IM manager holds no local user info, for example before login.
        return loginUid;
    }

    public long insertRow(String table, String nullColumnHack, ContentValues values) {
        return dbManager.getDatabase(true).insert(table, nullColumnHack, values);
    }

    public void open() {
        this.dbManager = DbManager.getInstance(context);
    }

    public Cursor queryRows(String[] columns, String selection) {
        SQLiteDatabase db = dbManager.getDatabase(false);
        Cursor cursor = db.query(getTableName(), columns, selection, null, null, null, null);
        return cursor;
    }

    public long updateRows(String table, ContentValues values, String where) {
        return dbManager.getDatabase(true).update(table, values, where, null);
    }
}
