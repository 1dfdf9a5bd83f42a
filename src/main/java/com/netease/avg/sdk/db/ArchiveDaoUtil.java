/*
 * Each method fetches DaoManager's session itself and returns false or null when there is none, so
 * the database must be opened first, as the constructor does. Writes replace any row with the same
 * save id, and every read goes through one private query that turns cursor rows into
 * ArchiveDataBean objects.
 */
package com.netease.avg.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.netease.avg.sdk.db.entity.ArchiveDataBean;
import com.netease.avg.sdk.util.AvgPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Save rows in the archive table of DaoManager's database.
 */
public class ArchiveDaoUtil {

    /**
     * Opens the database only if nothing has opened it yet; a null context leaves it closed, so
     * later calls return false or null.
     */
    public ArchiveDaoUtil(Context context) {
        DaoManager.getInstance().init(context);
    }

    /**
     * Inserts the row, or replaces the row with the same save id.
     */
    public boolean insertData(ArchiveDataBean bean) {
        DaoManager.DaoSession session = DaoManager.getInstance().getDaoSession();
        if (session == null || bean == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        // userid is stored as the bean has it; queryAll(gameId) later matches it against
        // AvgPrefs.getUserIdOrGuest(), so a row with another userid won't show for that game.
        values.put("id", bean.getId());
        values.put("gameid", bean.getGameid());
        values.put("userid", bean.getUserid());
        values.put("image", bean.getImage());
        values.put("save", bean.getSave());
        values.put("savename", bean.getSavename());
        values.put("creattime", bean.getCreattime());
        values.put("modifytime", bean.getModifytime());
        values.put("isauto", bean.getIsauto());
        values.put("iszip", bean.getIszip());
        values.put("position", bean.getPosition());
        // insertWithOnConflict returns -1 on failure, e.g. a null save id.
        return session.getWritableDatabase().insertWithOnConflict("archive", null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * The save with this id, or null when there is none.
     */
    public ArchiveDataBean queryOne(String saveId) {
        // A null saveId becomes the text "null" through String.valueOf, so it matches only a row
        // whose id is that text.
        List<ArchiveDataBean> list = query("id = ?", new String[]{String.valueOf(saveId)});
        if (list == null || list.isEmpty()) {
            return null;
        }
        // id is the primary key, so the list holds at most one row.
        return list.get(0);
    }

    /**
     * The current user's saves of one game.
     */
    public List<ArchiveDataBean> queryAll(String gameId) {
        // Rows must match both the game id and the id AvgPrefs.getUserIdOrGuest returns at call
        // time; gameId "12" with a different stored userid gives an empty list.
        return query("gameid = ? AND userid = ?", new String[]{String.valueOf(gameId), AvgPrefs.getUserIdOrGuest()});
    }

    /**
     * All saves kept here, of any user: the old saves a signed-in user's copy takes over.
     */
    public List<ArchiveDataBean> queryAll() {
        return query(null, null);
    }

    /**
     * Null when the database isn't open.
     */
    private List<ArchiveDataBean> query(String selection, String[] selectionArgs) {
        DaoManager.DaoSession session = DaoManager.getInstance().getDaoSession();
        if (session == null) {
            return null;
        }
        List<ArchiveDataBean> list = new ArrayList<>();
        // No order is given, so rows come in whatever order SQLite returns.
        Cursor cursor = session.getReadableDatabase().query("archive", null, selection, selectionArgs,
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                int positionIndex = cursor.getColumnIndexOrThrow("position");
                // The isNull check keeps a NULL position as null; getInt alone would give 0.
                ArchiveDataBean bean = new ArchiveDataBean(
                        cursor.getString(cursor.getColumnIndexOrThrow("gameid")),
                        cursor.getString(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("image")),
                        cursor.getString(cursor.getColumnIndexOrThrow("save")),
                        cursor.getString(cursor.getColumnIndexOrThrow("savename")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("creattime")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("modifytime")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("isauto")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("iszip")),
                        cursor.isNull(positionIndex) ? null : cursor.getInt(positionIndex));
                bean.setUserid(cursor.getString(cursor.getColumnIndexOrThrow("userid")));
                list.add(bean);
            }
        } finally {
            // Closing in finally frees the cursor even when a column lookup throws.
            cursor.close();
        }
        return list;
    }
}
