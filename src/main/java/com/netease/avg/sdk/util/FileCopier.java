/*
 * Extracts a zip archive into a directory, streaming each entry through one 8 KB buffer. The
 * target directory's canonical path is worked out once, and each entry's canonical path is checked
 * against it before anything is written for that entry. Any exception from reading the archive or
 * writing a file ends the whole extraction with false, and files already written stay on disk.
 */
package com.netease.avg.sdk.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileCopier {
    private static final String TAG = "FileCopier";

    /**
     * Unzips the zip file into dir. An entry whose path would land outside dir (such as
     * "../x") is skipped. False when the zip can't be read or a file can't be written.
     */
    public static boolean unzip(String zip, String dir) {
        ZipInputStream in = null;
        try {
            File targetDir = new File(dir);
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
            // The trailing separator stops a sibling directory from passing the prefix test: for
            // dir "/data/game", entry "../game2/a" resolves to "/data/game2/a", which does not
            // start with "/data/game/", so it is skipped.
            String base = targetDir.getCanonicalPath() + File.separator;
            in = new ZipInputStream(new FileInputStream(zip));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            // getNextEntry positions the stream at that entry's data, so the inner read loop below
            // reaches -1 at the end of the entry, not the end of the archive.
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(targetDir, entry.getName());
                if (!file.getCanonicalPath().startsWith(base)) {
                    Log.e(TAG, "entry outside the target dir skipped: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Archives may list a file without an earlier directory entry for its folder, so
                // missing parents are created here.
                if (file.getParentFile() != null && !file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                OutputStream out = new FileOutputStream(file);
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    // Closed in finally so the file handle is released even when a read throws,
                    // before the exception reaches the outer catch.
                    out.close();
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "unzip " + zip + ": " + e.toString());
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
