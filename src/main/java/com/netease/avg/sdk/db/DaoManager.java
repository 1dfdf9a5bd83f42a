package com.netease.avg.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the SDK's one database. The first init call (from NTAvg.init, or from whichever of
 * ArchiveDaoUtil / GameSaveUtils / LocalStorageFileUtils comes first) opens it; later calls keep it.
 */
public class DaoManager {
    private static DaoManager instance = new DaoManager();
    private DaoSession daoSession;

    public static DaoManager getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        if (daoSession == null && context != null) {
            daoSession = new DaoSession(context.getApplicationContext());
        }
    }

    /**
     * Null until init has run.
     */
    public DaoSession getDaoSession() {
        return daoSession;
    }

    public static class DaoSession extends SQLiteOpenHelper {
        public DaoSession(Context context) {
            // Database "avg_sdk_data" at schema version 1.
            super(context, "avg_sdk_data", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Saves: one row per save id. image and save hold keys into game_save.
            db.execSQL("CREATE TABLE IF NOT EXISTS archive (id TEXT PRIMARY KEY NOT NULL, gameid TEXT, userid TEXT, image TEXT, save TEXT, savename TEXT, creattime INTEGER, modifytime INTEGER, isauto INTEGER, iszip INTEGER, position INTEGER)");
            // Save payloads and images by key ("save_" / "image_" + save id).
            db.execSQL("CREATE TABLE IF NOT EXISTS game_save (key TEXT PRIMARY KEY NOT NULL, value TEXT)");
            // The engine's localStorage.
            db.execSQL("CREATE TABLE IF NOT EXISTS local_storage (key TEXT PRIMARY KEY NOT NULL, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Runs the runnable inside one transaction on this database. The writes it makes on the
         * same thread are committed together, or rolled back when it throws; the exception is
         * passed on.
         */
        public void runInTx(Runnable runnable) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                runnable.run();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
