/*
 * Runs under Robolectric with a plain Application and checks three things about DbManager. Two
 * getInstance calls must share one instance. A row written to chat_msg must stay readable after
 * the first of two releases. The last release must close the database, so the next getInstance
 * builds a new manager.
 */
package app.chat.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // MyApplication would contact the servers in the settings
public class DbManagerTest {

    @Test
    public void storesChatHistoryAndClosesOnlyAtTheLastRelease() {
        DbManager first = DbManager.getInstance(ApplicationProvider.getApplicationContext());
        DbManager second = DbManager.getInstance(ApplicationProvider.getApplicationContext());
        assertSame(first, second);

        SQLiteDatabase db = first.getDatabase(true);
        ContentValues row = new ContentValues();
        row.put("_acount_uid", "400069");
        row.put("_uid", "400070");
        row.put("text", "hello");
        db.insert("chat_msg", null, row);

        // Two getInstance calls hold the manager twice, so this first release must leave the
        // database open for the query below.
        second.release();
        try (Cursor c = first.getDatabase(false).rawQuery("SELECT text FROM chat_msg WHERE _uid = ?", new String[] {"400070"})) {
            assertTrue(c.moveToFirst());
            assertEquals("hello", c.getString(0));
        }
        first.release();
        assertFalse(db.isOpen());
        // A new instance after the final release shows that the cached one was dropped. Releasing
        // it as well leaves nothing held open when the test ends.
        DbManager fresh = DbManager.getInstance(ApplicationProvider.getApplicationContext());
        assertNotSame(first, fresh);
        fresh.release();
    }
}
