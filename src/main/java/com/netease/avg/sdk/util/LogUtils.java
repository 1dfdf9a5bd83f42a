package com.netease.avg.sdk.util;

import android.util.Log;

import com.netease.avg.sdk.NTAvg;

public class LogUtils {
    /**
     * Set by NTAvg.setLogPrint.
     */
    public static boolean logEnabled;

    /**
     * Prints the line when logging is on, and hands it to the host's OnLogListener when one is set.
     */
    public static void log(String line) {
        if (line == null) {
            return;
        }
        if (logEnabled) {
            Log.d("NTAvg", line);
        }
        if (NTAvg.mOnLogListener != null) {
            NTAvg.mOnLogListener.onLog(line);
        }
    }
}
