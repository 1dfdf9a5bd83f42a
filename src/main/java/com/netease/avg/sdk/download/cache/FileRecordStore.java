/*
 * Holds its own DownloadDbHelper; DownloadTask calls saveRecord with group key and file name after
 * a move.
 */
package com.netease.avg.sdk.download.cache;

import android.content.Context;

public class FileRecordStore {
    private DownloadDbHelper dbHelper;
    private int version = 0;

    public FileRecordStore(Context context) {

        dbHelper = new DownloadDbHelper(context);
    }

    public void saveRecord(String userID, String fileName) {
    }
}
