/*
 * Checks StorageUtils.appendLog: each call adds its text and CRLF to the named file under a
 * directory path, and a call that would add a file to a directory already holding more than 100
 * entries writes nothing.
 */
package com.netease.avg.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void appendLogAppendsLinesAndStopsPastHundredFiles() throws Exception {
        File dir = tmp.newFolder("frame");
        // appendLog is given the directory with a trailing separator.
        String path = dir.getAbsolutePath() + File.separator;
        StorageUtils.appendLog("a", "log1", path);
        StorageUtils.appendLog("b", "log1", path);
        assertEquals("a\r\nb\r\n", StorageUtils.readText(new File(dir, "log1")));

        // Together with log1, these 99 empty files make 100 entries before log2 is written; log2
        // then makes 101, so log3 is refused.
        for (int i = 0; i < 99; i++) {
            new File(dir, "f" + i).createNewFile();
        }
        // exactly 100 entries: still written
        StorageUtils.appendLog("c", "log2", path);
        assertTrue(new File(dir, "log2").exists());
        // 101 entries: refused
        StorageUtils.appendLog("d", "log3", path);
        assertFalse(new File(dir, "log3").exists());
    }
}
