/*
 * Keeps one SQLiteOpenHelper for all the DAOs and shares it by reference count. getInstance
 * returns the single instance and adds one to the count. release takes one off and, at zero,
 * closes the helper and clears the instance, so the next getInstance builds a fresh one. The
 * helper creates the three tables on first use. On a version change it drops and recreates them,
 * which discards every stored row.
 */
package app.chat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbManager {

    public static final String TAG = "c";
    private static DbManager instance = null;
    private DatabaseHelper helper = null ;
    /** 引用计数，计数归零时才真正关闭数据库。 */
    private static int refCount = 0;

    private DbManager(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * 数据库表的创建由这里完成，数据主键自增。
     *
     * @param db
     */
    public static void createTables(SQLiteDatabase db) {
        Log.d(TAG, "新建数据库表结构.");

        // _update_time defaults at insert to the local-time text from datetime('now','localtime');
        // date holds the caller's own long value.
        db.execSQL("CREATE TABLE chat_msg ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,_uid TEXT  ,senderId TEXT,senderDisplayName TEXT,date INTEGER,msgType TEXT,readedFlg INTEGER,finger_print_of_protocal TEXT,text TEXT,_update_time TIMESTAMP default (datetime('now', 'localtime')))");

        db.execSQL("CREATE TABLE alarms_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,alarmType TEXT,dataId TEXT  ,title TEXT,alarm_content TEXT,date INTEGER,flag_num TEXT,extra_string1 TEXT,is_always_top TEXT,_update_time TIMESTAMP default (datetime('now', 'localtime')))");

        db.execSQL("CREATE TABLE groupchat_msg ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT  ,_gid TEXT ,senderId TEXT ,senderDisplayName TEXT,date INTEGER,msgType TEXT,finger_print_of_protocal TEXT,finger_print_of_parent TEXT,text TEXT,readedFlg INTEGER,atIds TEXT,_update_time TIMESTAMP default (datetime('now', 'localtime')))");
    }

    public static void dropTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "开始删除之前的数据库表结构.");
        db.execSQL("DROP TABLE IF EXISTS chat_msg");
        db.execSQL("DROP TABLE IF EXISTS alarms_history");
        db.execSQL("DROP TABLE IF EXISTS groupchat_msg");
    }

    /**
     * refCount is static and only changes under the DbManager class lock, which this synchronized
     * static method and release both take. For example, two DAOs call open() and refCount becomes
     * 2; one close() takes it to 1 and the helper stays open; the second takes it to 0 and the
     * helper is closed.
     */
    public synchronized static DbManager getInstance(Context context) {
        if(instance == null) {
            instance = new DbManager(context);
        }
        refCount++;
        return instance;
    }

    public void release() {
        synchronized (DbManager.class) {
            // Testing <= 0 also catches a release with no matching getInstance, and the finally
            // block puts the count back at 0 so it never stays negative.
            if (--refCount <= 0)
            {
                try {
                    if (instance != null)
                    {
                        helper.close();
                        instance = null;
                    }
                }
                catch (Exception ex)
                {
                    Log.w(TAG, ex);
                }
                finally
                {
                    refCount = 0;
                }
            }
        }
    }

    /**
     * The first call on a helper opens the file and, through SQLiteOpenHelper, runs onCreate or
     * onUpgrade when they are needed.
     */
    public SQLiteDatabase getDatabase(boolean isWritable) {
        if(isWritable) {
            return helper.getWritableDatabase();
        } else {
            return helper.getReadableDatabase();
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context){
            // 14 is the schema version; raising it makes the next open run onUpgrade.
            super(context, "rainbowchat_pro.db", null, 14);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "Create Database.");
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "Upgrade Database.");
            dropTables(db, oldVersion, newVersion);
            onCreate(db);
        }
    }
}
