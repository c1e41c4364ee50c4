/*
 * Checks that SQLiteDBHelper shares one connection per file name. After createDB runs the
 * initializer, two openDB calls for the same name give the same object. The connection stays open
 * after the first closeDB and closes after the second, one close for each open.
 */
package it.drabevan.android.midalib.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLiteDBHelperTest {

    @Test
    public void sharedConnectionClosesOnlyAtTheLastClose() {
        Context ctx = RuntimeEnvironment.getApplication();
        // onCreate builds table t so the insert below has a target; onUpgrade is empty because
        // version 1 is the only version used.
        SQLiteDBHelper.createDB(ctx, "t.sqlite", 1, new SQLiteDBHelper.SQLiteInitializer() {
            @Override public void onUpgrade(SQLiteDatabase db, int o, int n) { }
            @Override public void onCreate(SQLiteDatabase db) { db.execSQL("CREATE TABLE t (a TEXT)"); }
        });
        SQLiteDatabase first = SQLiteDBHelper.openDB(ctx, "t.sqlite");
        SQLiteDatabase second = SQLiteDBHelper.openDB(ctx, "t.sqlite");
        assertSame(first, second);
        // Writing through the first handle shows that the shared connection is live.
        first.execSQL("INSERT INTO t VALUES ('x')");

        SQLiteDBHelper.closeDB("t.sqlite");
        assertTrue(second.isOpen());
        SQLiteDBHelper.closeDB("t.sqlite");
        assertFalse(second.isOpen());
    }
}
