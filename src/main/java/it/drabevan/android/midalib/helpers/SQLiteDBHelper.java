/*
 * Keeps one shared SQLiteDatabase per database name with a reference count, so several callers can
 * open and close the same file without closing it under each other. createDB builds or migrates
 * the schema through the caller's SQLiteInitializer. openDB only opens, using empty create and
 * upgrade hooks. All map and count changes happen while holding the sessions lock.
 */
package it.drabevan.android.midalib.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class SQLiteDBHelper {
    /**
     * Keyed by database name. An entry stays after its last close, with db set to null, and is
     * reused by the next open.
     */
    private static final Map<String, DbSession> sessions = new HashMap<>();


    public interface SQLiteInitializer {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) ;
        void onCreate(SQLiteDatabase db);
    }

    public static class DbSession {
        public SQLiteDatabase db;
        public short conns;
    }



    private static SQLiteDatabase doOpen(Context ctx, String dbname) { return doOpen(ctx, dbname, 1); }
    private static SQLiteDatabase doOpen(Context ctx, String dbname, int dbversion) {
        SQLiteOpenHelper soh = new SQLiteOpenHelper(ctx, InitHelpers.getEXTDATAPATH(ctx)+dbname, null, dbversion) {
            @Override public void onCreate(SQLiteDatabase db) { }

            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        };

        return soh.getReadableDatabase();
    }

    /**
     * Opens once so that SQLiteOpenHelper runs onCreate for a new file, or onUpgrade when
     * dbversion is above the stored version, then closes again.
     */
    public static void createDB(Context ctx, String dbname, int dbversion, SQLiteInitializer initializer) {
        SQLiteOpenHelper soh = new SQLiteOpenHelper(ctx, InitHelpers.getEXTDATAPATH(ctx)+dbname, null, dbversion) {
            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    initializer.onUpgrade(db, oldVersion, newVersion);
            }

            @Override public void onCreate(SQLiteDatabase db) {
                initializer.onCreate(db);
            }
        };

        SQLiteDatabase db = soh.getReadableDatabase();
        db.close();
    }

    public static SQLiteDatabase openDB(Context ctx, String name) { return openDB(ctx, name, 1); }

    public static SQLiteDatabase openDB(Context ctx, String dbname, int dbversion) {
        DbSession session;
        synchronized (sessions) {
            if (!sessions.containsKey(dbname)) sessions.put(dbname, new DbSession());

            session = sessions.get(dbname);

            // A handle closed outside closeDB is replaced here, and the count still rises below.
            if ((session.db!=null) && (!session.db.isOpen())) session.db = doOpen(ctx, dbname, dbversion);

            if (session.db==null) { session.db = doOpen(ctx, dbname, dbversion); session.conns=1; }
            else session.conns++;

            return session.db;
        }
    }

    /**
     * Each openDB needs a matching closeDB. For example, after two opens, the first close takes
     * the count from 2 to 1, and the second closes the handle and resets the count to 0. Unknown
     * names are ignored.
     */
    public static void closeDB(String dbname) {
        DbSession session;

        synchronized (sessions) {
            if (sessions.containsKey(dbname)) {
                session = sessions.get(dbname);
                if (session.conns>1) --session.conns;
                else {
                    // close failures are ignored, the session is reset anyway
                    try { session.db.close();} catch (Exception e) { }
                    session.db = null; session.conns=0;
                }
            }
        }
    }
}
