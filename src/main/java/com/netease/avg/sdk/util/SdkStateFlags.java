package com.netease.avg.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK state flags in the "avg_sdk_state" SharedPreferences file. Before init, getters return
 * their defaults and setters do nothing.
 */
public class SdkStateFlags {
    private static SharedPreferences prefs;

    public static void init(Context context) {
        if (context != null) {
            prefs = context.getSharedPreferences("avg_sdk_state", Context.MODE_PRIVATE);
        }
    }

    /**
     * Whether the old saves were offered for copy already (or there were none).
     */
    public static boolean isOldArchiveCopied() {
        if (prefs != null) {
            return prefs.getBoolean("old_archive_copied", false);
        }
        return false;
    }

    public static void setOldArchiveCopied(boolean copied) {
        if (prefs != null) {
            // commit, so the flag is on disk before the game starts
            prefs.edit().putBoolean("old_archive_copied", copied).commit();
        }
    }
}
