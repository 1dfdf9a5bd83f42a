/*
 * Opens the SQLite database "filedownloader" at schema version 1 and creates the downloadinfo
 * table on first open.
 */
package com.netease.avg.sdk.download.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper {
    private static SQLiteDatabase.CursorFactory cursorFactory = null;

    public DownloadDbHelper(Context context) {
        super(context, "filedownloader", cursorFactory, 1);
    }

    public void onCreate(SQLiteDatabase db) {
        // Every data column is VARCHAR, so sizes and ids are stored as text.
        db.execSQL("CREATE TABLE IF NOT EXISTS downloadinfo (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , userID VARCHAR, taskID VARCHAR, url VARCHAR, filePath VARCHAR, fileName VARCHAR, fileSize VARCHAR, downLoadSize VARCHAR, gameId VARCHAR )");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
}
