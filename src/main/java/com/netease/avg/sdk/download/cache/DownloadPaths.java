/*
 * Resolves the temp and done directories under the storage root as root/<game>/filetemp and
 * root/<game>/filedone. setGame switches both paths; DownloadTask reads the temp path at
 * construction, so tasks created earlier keep the old one.
 */
package com.netease.avg.sdk.download.cache;

import com.netease.avg.sdk.util.StorageUtils;

public class DownloadPaths {
    private static String doneDir;
    public static String tempDir;
    public static String gameFolder = "game";
    public static String rootDir = StorageUtils.getGameResourceDir();

    private static String[] illegalChars = {"/", "\\", "*", "?", "<", ">", "\"", "|"};

    static {

        doneDir = rootDir + "/" + gameFolder + "/filedone";
        tempDir = rootDir + "/" + gameFolder + "/filetemp";
    }

    public static String getDoneDir() {
        return doneDir;
    }

    public static String getTempDir() {
        return tempDir;
    }

    public static void setGame(String appid) {
        gameFolder = appid;
        doneDir = rootDir + "/" + gameFolder + "/filedone";
        tempDir = rootDir + "/" + gameFolder + "/filetemp";
    }
}
