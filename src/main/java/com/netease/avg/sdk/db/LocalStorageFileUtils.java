/*
 * Every method looks up the shared session itself, so init or another opener of DaoManager must
 * run first; without it writes return false, lookups null and queryAll an empty list. The key is
 * the primary key, so an insert under an existing key replaces its value, and reads rebuild
 * LocalStorageBean objects from the key and value columns.
 */
package com.netease.avg.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.netease.avg.sdk.db.entity.LocalStorageBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's localStorage, in the local_storage table of DaoManager's database.
 */
public class LocalStorageFileUtils {

    public static void init(Context context) {
        DaoManager.getInstance().init(context);
    }

    /**
     * Inserts the entry, or replaces the one with the same key.
     */
    public static boolean insertData(LocalStorageBean bean) {
        DaoManager.DaoSession session = DaoManager.getInstance().getDaoSession();
        // A null key is refused here, as the table's key column is NOT NULL.
        if (session == null || bean == null || bean.getKey() == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("key", bean.getKey());
        // A null value is stored as SQL NULL and comes back as a null value.
        values.put("value", bean.getValue());
        return session.getWritableDatabase().insertWithOnConflict("local_storage", null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * True when the delete ran, also when there was no such key (as localStorage.removeItem).
     */
    public static boolean deleteOne(String key) {
        DaoManager.DaoSession session = DaoManager.getInstance().getDaoSession();
        if (session == null || key == null) {
            return false;
        }
        try {
            // The count of deleted rows is ignored, so 0 and 1 both give true.
            session.getWritableDatabase().delete("local_storage", "key = ?", new String[]{key});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The entry with the key, or null when there is none.
     */
    public static LocalStorageBean queryOne(String key) {
        DaoManager.DaoSession session = DaoManager.getInstance().getDaoSession();
        if (session == null || key == null) {
            return null;
        }
        Cursor cursor = session.getReadableDatabase().query("local_storage", new String[]{"key", "value"},
                "key = ?", new String[]{key}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                // Column 0 is key and column 1 is value, in the order of the projection above.
                return new LocalStorageBean(cursor.getString(0), cursor.getString(1));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Every entry; empty before init.
     */
    public static List<LocalStorageBean> queryAll() {
        List<LocalStorageBean> list = new ArrayList<>();
        DaoManager.DaoSession session = DaoManager.getInstance().getDaoSession();
        if (session == null) {
            // The same empty list comes back when unopened, so callers can't tell that apart from
            // an empty table.
            return list;
        }
        Cursor cursor = session.getReadableDatabase().query("local_storage", new String[]{"key", "value"},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                list.add(new LocalStorageBean(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
