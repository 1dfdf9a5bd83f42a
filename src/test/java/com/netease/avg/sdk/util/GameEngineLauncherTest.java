/*
 * Drives NTAvg.playGame end to end against a MockWebServer that answers the engine version check,
 * the game brief (listing only gameId 7), the native or H5 switch read from updateFlag, and log
 * reports, and serves the engine zips. Each test queues its zips in order and releases them
 * through the serveZip latch. It then advances the Robolectric clock until the activity starts its
 * next activity. The server thread records request paths and log bodies into copy-on-write lists
 * and reads the volatile flag. setUp deletes any engine, the data listener and all archive rows,
 * so no test finds state left by another.
 */
package com.netease.avg.sdk.util;

import static com.netease.avg.sdk.TestSupport.ok;
import static com.netease.avg.sdk.TestSupport.waitAsClockRuns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.netease.avg.sdk.BasePlayingFragment;
import com.netease.avg.sdk.GamePlayingActivity;
import com.netease.avg.sdk.NTAvg;
import com.netease.avg.sdk.TestSupport;
import com.netease.avg.sdk.db.ArchiveDaoUtil;
import com.netease.avg.sdk.db.DaoManager;
import com.netease.avg.sdk.db.entity.ArchiveDataBean;
import com.netease.avg.sdk.view.ArchiveDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class GameEngineLauncherTest {
    /**
     * Goes into every engine zip; the first test reads it back from the engine directory to show
     * the zip was unpacked.
     */
    private static final String MAIN_JS = "cc.game.run();";
    private MockWebServer server;
    /**
     * Served in order: the n-th request for /engine.zip gets the n-th zip, and any request after
     * the last zip gets the last one again.
     */
    private final List<byte[]> zips = new CopyOnWriteArrayList<>();
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private final List<String> logs = new CopyOnWriteArrayList<>();
    /**
     * Read on the server thread at each native-engine request; the tests expect value 1 to give
     * engine mode 1 and value 2 mode 2.
     */
    private volatile int updateFlag = 1;
    /**
     * Holds every /engine.zip response until a test counts it down, so a test can act while a
     * download is pending; a waiting request gives up after 15 seconds.
     */
    private final CountDownLatch serveZip = new CountDownLatch(1);
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serve(request -> {
            String path = request.getRequestUrl().encodedPath();
            paths.add(path);
            if (path.equals("/engine.zip")) {
                try {
                    serveZip.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // The path was added above, so n counts this request too: with three zips the
                // first request gets index 0, and a fourth gets min(4, 3) - 1 = 2.
                int n = (int) paths.stream().filter(path::equals).count();
                return new MockResponse().setHeader("Content-Type", "application/zip")
                        .setBody(new Buffer().write(zips.get(Math.min(n, zips.size()) - 1)));
            } else if (path.endsWith("/app/version")) {
                // Sends the download to this server's own /engine.zip; the first test expects the
                // version 2.0 to be stored.
                return ok("{\"engine\":{\"version\":\"2.0\",\"url\":\"" + server.url("/engine.zip") + "\"}}");
            } else if (path.endsWith("/game/brief")) {
                // Game 99 gets an empty list, which is what the not-on-shelf test needs;
                // latestVersionId 3 becomes the version extra.
                boolean listed = "7".equals(request.getRequestUrl().queryParameter("gameId"));
                return ok(listed ? "[{\"gameName\":\"g\",\"latestVersionId\":3,\"orientationMode\":1}]" : "[]");
            } else if (path.endsWith("/app/version/engine/native")) {
                return ok("{\"updateFlag\":" + updateFlag + "}");
            } else if (path.endsWith("/report/log")) {
                logs.add(request.getBody().readUtf8());
                return ok("null");
            }
            return new MockResponse().setResponseCode(404);
        });
        // Every test starts without an engine on disk, so its first playGame has to download one.
        StorageUtils.deleteEngine();
        NTAvg.mOnDataOperateListener = null;
        activity = TestSupport.startSdk();
        AvgPrefs.setHadCopyH5Storage(true);
        // saves left in the shared database by other tests would bring up the copy offer
        DaoManager.getInstance().getDaoSession().getWritableDatabase().delete("archive", null, null);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stop(server);
    }

    @Test
    public void playGameDownloadsEngineAndStartsNativeOrH5AsUpdateFlagSays() {
        zips.add(engineZip(null, null));
        serveZip.countDown();
        // The latch is already open, so this download isn't held back.
        NTAvg.playGame(activity, 7, "g", null);
        Intent started = waitForStart();
        assertEquals(GamePlayingActivity.class.getName(), started.getComponent().getClassName());
        // Mode 1 follows updateFlag 1, gameId 7 is the one passed in, and version 3 comes from the
        // brief.
        assertEquals(1, started.getIntExtra(BasePlayingFragment.GAME_ENGINE_MODE_EXTRA, 0));
        assertEquals(7, started.getIntExtra(BasePlayingFragment.GAME_ID_EXTRA, 0));
        assertEquals(3, started.getIntExtra(BasePlayingFragment.GAME_VERSION_EXTRA, 0));
        assertEquals(MAIN_JS, StorageUtils.readText(new File(StorageUtils.getAvgEngineDir(), "main.js")));
        assertEquals("2.0", AvgPrefs.getEngineVersion());

        // same version: not downloaded again (the code also counts the engine as missing when its
        // directory's length() is 1000 or less, as on some file systems); updateFlag 2 starts H5
        updateFlag = 2;
        NTAvg.playGame(activity, 7, "g", null);
        started = waitForStart();
        assertEquals(2, started.getIntExtra(BasePlayingFragment.GAME_ENGINE_MODE_EXTRA, 0));
        assertEquals(new File(StorageUtils.getAvgEngineDir()).length() > 1000 ? 1 : 2, count("/engine.zip"));
    }

    @Test
    public void gameNotListedByServerToastsNotOnShelf() {
        zips.add(engineZip(null, null));
        serveZip.countDown();
        NTAvg.playGame(activity, 99, "g", null);
        waitAsClockRuns(() -> "作品未上架".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void engineFailingMd5CheckIsDeletedAndDownloadedAgain() {
        // wrong md5, then a listed file missing, then a good engine
        zips.add(engineZip("main.js", null));
        zips.add(engineZip(null, "res/a.txt"));
        zips.add(engineZip(null, null));
        // The latch is still closed, so the first download waits until the loading dialog check
        // below.
        NTAvg.playGame(activity, 7, "g", null);
        // the first zip comes once the loading dialog is up, as with a real engine download
        waitAsClockRuns(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        serveZip.countDown();
        Intent started = waitForStart();
        assertEquals(3, count("/engine.zip"));
        // Each failed check posts a report/log body naming the reason and the file, which these
        // two asserts look for.
        assertTrue(logs.toString(), logs.stream().anyMatch(l -> l.contains("engine_file_verification_failed:md5_mismatch_main.js")));
        assertTrue(logs.toString(), logs.stream().anyMatch(l -> l.contains("engine_file_verification_failed:file_missed_res/a.txt")));
        assertEquals(1, started.getIntExtra(BasePlayingFragment.GAME_ENGINE_MODE_EXTRA, 0));
    }

    @Test
    public void oldSavesAreOfferedForCopyBeforeTheGameStarts() {
        zips.add(engineZip(null, null));
        serveZip.countDown();
        // A save for game 7 under the current user or guest id, so playGame has an old save to
        // offer.
        ArchiveDataBean save = new ArchiveDataBean("7", "s1", "image_s1", "save_s1", "save 1", 1L, 1L, 0, 0, 0);
        save.setUserid(AvgPrefs.getUserIdOrGuest());
        new ArchiveDaoUtil(activity).insertData(save);
        NTAvg.playGame(activity, 7, "g", null);
        waitAsClockRuns(() -> ShadowDialog.getLatestDialog() instanceof ArchiveDialog);
        // The copy offer comes before any engine version request: the version path hasn't been
        // requested yet.
        assertEquals(0, count("/avg-portal-api/app/version"));

        ArrayList<View> confirm = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(confirm, "复制存档", View.FIND_VIEWS_WITH_TEXT);
        confirm.get(0).performClick();
        waitForStart();
        assertTrue(SdkStateFlags.isOldArchiveCopied());
    }

    private long count(String path) {
        return paths.stream().filter(path::equals).count();
    }

    private Intent waitForStart() {
        // The one-element array lets the lambda keep the intent it saw; each check takes the next
        // started activity off Robolectric's queue, so each wait sees a later start.
        Intent[] started = new Intent[1];
        waitAsClockRuns(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * An engine zip holding main.js and res/a.txt (minus missing) and a checkList.json with the md5
     * of each, the one of badMd5 spoiled.
     */
    private static byte[] engineZip(String badMd5, String missing) {
        try {
            String[][] files = {{"main.js", MAIN_JS}, {"res/a.txt", "hello"}};
            StringBuilder check = new StringBuilder("{\"files\":[");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (String[] f : files) {
                    // %032x writes the digest as lower-case hex padded to 32 digits, keeping the
                    // leading zeros a BigInteger value drops.
                    String md5 = String.format("%032x", new BigInteger(1,
                            MessageDigest.getInstance("MD5").digest(f[1].getBytes("UTF-8"))));
                    // The builder starts with 10 characters, {"files":[, so its length passes 10
                    // only after the first entry, and every later entry gets a leading comma.
                    check.append(check.length() > 10 ? "," : "").append("{\"name\":\"").append(f[0])
                            .append("\",\"md5\":\"").append(f[0].equals(badMd5) ? "00000000000000000000000000000000" : md5).append("\"}");
                    // A missing file is still listed in checkList.json, so the check finds a
                    // listed file absent.
                    if (!f[0].equals(missing)) {
                        zip.putNextEntry(new ZipEntry(f[0]));
                        zip.write(f[1].getBytes("UTF-8"));
                    }
                }
                // checkList.json goes in after both data files.
                zip.putNextEntry(new ZipEntry("checkList.json"));
                zip.write(check.append("]}").toString().getBytes("UTF-8"));
            }
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
