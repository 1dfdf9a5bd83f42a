package com.netease.avg.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Save payloads and images by key, in the game_save table of DaoManager's database.
 */
public class GameSaveUtils {

    public static void init(Context context) {
        DaoManager.getInstance().init(context);
    }

    /**
     * Inserts the value, or replaces the one under the same key.
     */
    public static boolean insertData(String key, String value) {
        DaoManager.DaoSession session = DaoManager.getInstance().getDaoSession();
        if (session == null || key == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        return session.getWritableDatabase().insertWithOnConflict("game_save", null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * The value under the key, or null when there is none.
     */
    public static String queryOne(String key) {
        DaoManager.DaoSession session = DaoManager.getInstance().getDaoSession();
        if (session == null || key == null) {
            return null;
        }
        Cursor cursor = session.getReadableDatabase().query("game_save", new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
