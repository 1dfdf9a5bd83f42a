/*
 * Tests file downloads from a local MockWebServer through DownloadTask and FileDownloadThread:
 * where each file ends up, how it is renamed, how many requests a failure costs and that no file
 * or connection is left open. setUp starts the server with a path-based dispatcher, clears
 * avg.server so only the tests' own URLs reach it, and empties both done directories. Each test
 * then starts tasks through download() or a FileDownloadThread and waits with waitAsClockRuns
 * until the listener lists fill. Worker threads add to done and errors while the test thread reads
 * them, which CopyOnWriteArrayList allows. tearDown shuts the executor down before the server
 * stops.
 */
package com.netease.avg.sdk.download;

import static com.netease.avg.sdk.TestSupport.waitAsClockRuns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.avg.download.util.FileDownloadThread;
import com.netease.avg.sdk.NTAvg;
import com.netease.avg.sdk.TestSupport;
import com.netease.avg.sdk.download.cache.DownloadPaths;
import com.netease.avg.sdk.download.cache.model.DownloadItem;
import com.netease.avg.sdk.util.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private MockWebServer server;
    /**
     * Two fixed workers on an unbounded queue: tasks past the second wait their turn rather than
     * being refused, as the five-case rename test needs.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    /**
     * File names the tasks report as finished, in order of arrival; the first test counts them to
     * tell its two runs apart.
     */
    private final List<String> done = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * One listener shared by every DownloadTask that download() builds, so done and errors gather
     * across all tasks of a test.
     */
    private final DownloadTask.DownloadListener listener = new DownloadTask.DownloadListener() {
        @Override
        public void onTaskSuccess(String fileName) {
            done.add(fileName);
        }

        @Override
        public void onError(String fileName) {
            errors.add(fileName);
        }
    };

    @Before
    public void setUp() throws Exception {
        // /f/<name>?type=<content type> answers "content of <name>", cut short for /f/cut.bin;
        // anything else is 404, on a connection the client is to close
        server = TestSupport.serve(request -> {
            // encodedPath leaves out the query, so /f/song?type=audio/mpeg is matched as /f/song.
            String path = request.getRequestUrl().encodedPath();
            if (!path.startsWith("/f/")) {
                // Anything outside /f/ is a 404, which is how download() with a null type and the
                // /missing/x.js thread get their failures.
                return new MockResponse().setResponseCode(404).setHeader("Connection", "close").setBody("not found");
            }
            if (path.equals("/f/cut.bin")) {
                // Content-Length says 100 but only the 7 bytes of "content" are sent before the
                // socket drops, so the client sees a body that ends short.
                return new MockResponse().setBody("content").setHeader("Content-Length", 100)
                        .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END);
            }
            // substring(3) drops "/f/", so /f/data.bin answers "content of data.bin", with the
            // type query echoed as Content-Type.
            return new MockResponse().setBody("content of " + path.substring(3))
                    .setHeader("Content-Type", request.getRequestUrl().queryParameter("type"));
        });
        // the downloads name the server themselves: the app's other requests stay off it
        System.clearProperty("avg.server");
        NTAvg.IS_PLAYING = true;
        NTAvg.mOnDataOperateListener = null;
        // A done file left by an earlier test would be found and nothing downloaded, as the second
        // half of the first test shows.
        StorageUtils.deleteRecursively(new File(DownloadPaths.getDoneDir()));
        StorageUtils.deleteRecursively(new File(DownloadPaths.rootDir + "/app/filedone"));
    }

    @After
    public void tearDown() throws Exception {
        NTAvg.IS_PLAYING = false;
        // shutdownNow interrupts any task still running so it does not reach into the next test's
        // server.
        executor.shutdownNow();
        TestSupport.stop(server);
    }

    @Test
    public void downloadGoesThroughTempToDoneDirAndTellsListener() {
        download("data.bin", "application/octet-stream");
        waitAsClockRuns(() -> done.contains("data.bin"));
        // The test expects the done file under "data", the name without its extension, for this
        // content type.
        assertEquals("content of data.bin", StorageUtils.readText(new File(DownloadPaths.getDoneDir(), "data")));
        assertFalse(new File(DownloadPaths.getTempDir(), "data.bin").exists());

        // a new task for the same item finds the done file and downloads nothing
        download("data.bin", "application/octet-stream");
        waitAsClockRuns(() -> done.size() == 2);
        // One request across both runs shows the second task made none.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void moveToFinalRenamesByContentTypeAndExtension() {
        // Each row is the name asked for, the Content-Type served and the name expected in the
        // done dir: the two MP3 types give .avgmc1 in place of any extension, audio/x-mpeg keeps
        // .ogg, text/css cuts only the last extension, text/plain keeps the name.
        String[][] cases = {
                {"song", "audio/mpeg", "song.avgmc1"},
                {"track.mp3", "audio/mp3", "track.avgmc1"},
                {"clip.ogg", "audio/x-mpeg", "clip.ogg"},
                {"style.min.css", "text/css", "style.min"},
                {"a.bin", "text/plain", "a.bin"},
        };
        for (String[] c : cases) {
            download(c[0], c[1]);
        }
        waitAsClockRuns(() -> done.size() == cases.length);
        for (String[] c : cases) {
            assertTrue(c[2], new File(DownloadPaths.getDoneDir(), c[2]).isFile());
        }
    }

    @Test
    public void fileDownloadThreadMovesFileToDoneDirAndReportsFinish() {
        List<Integer> progress = new CopyOnWriteArrayList<>();
        List<Boolean> finished = new CopyOnWriteArrayList<>();
        // The type query makes the server answer audio/mpeg; the test expects the file under
        // app/filedone as voice.mp3 and no "voice" left in app/filetemp.
        new FileDownloadThread(server.url("/f/voice?type=audio/mpeg").toString(), listener(progress, finished)).start();
        waitAsClockRuns(() -> !finished.isEmpty());
        assertEquals(true, finished.get(0));
        // The last progress value reported is expected to be 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals("content of voice",
                StorageUtils.readText(new File(DownloadPaths.rootDir + "/app/filedone", "voice.mp3")));
        assertFalse(new File(DownloadPaths.rootDir + "/app/filetemp", "voice").exists());
        // openFiles reads the process's descriptor links, so a stream left open on the done file
        // would show here.
        assertFalse("the downloaded file is still open", openFiles().contains(
                new File(DownloadPaths.rootDir + "/app/filedone", "voice.mp3").getAbsolutePath()));
    }

    @Test
    public void failingUrlIsTriedThreeTimesThenReportsError() {
        download("gone.bin", null);
        // the error is posted before the worker's last attempt has ended
        waitAsClockRuns(() -> errors.contains("gone.bin") && executor.getActiveCount() == 0);
        // Three requests for one task means three attempts before onError.
        assertEquals(3, server.getRequestCount());
        assertTrue(done.isEmpty());

        List<Boolean> finished = new CopyOnWriteArrayList<>();
        new FileDownloadThread(server.url("/missing/x.js").toString(), listener(new CopyOnWriteArrayList<>(), finished)).start();
        waitAsClockRuns(() -> !finished.isEmpty());
        assertEquals(false, finished.get(0));
        // The count goes from 3 to 6, so FileDownloadThread also tries the 404 three times before
        // reporting false.
        assertEquals(6, server.getRequestCount());
        // Every 404 carries Connection: close, so no established client socket should remain.
        assertEquals("connections left open", 0, openConnections());

        // a body that ends short of its length fails the same way
        download("cut.bin", "application/octet-stream");
        waitAsClockRuns(() -> errors.contains("cut.bin"));
        // Nine is the six earlier requests plus three attempts at cut.bin.
        assertEquals(9, server.getRequestCount());
    }

    /** The files this process holds open. */
    private static List<String> openFiles() {
        List<String> files = new ArrayList<>();
        // Each entry of /proc/self/fd is a link to what that descriptor has open; an entry closed
        // between listing and reading is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                files.add(Files.readSymbolicLink(fd.toPath()).toString());
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return files;
    }

    /** The connections to the server that the client side holds open (established, in /proc/net). */
    private int openConnections() {
        // /proc/net/tcp shows a port as four uppercase hex digits after a colon, so port 8080
        // becomes ":1F90".
        String port = String.format(":%04X", server.getPort());
        int count = 0;
        for (String table : new String[]{"/proc/net/tcp", "/proc/net/tcp6"}) {
            try {
                for (String line : Files.readAllLines(Paths.get(table))) {
                    String[] fields = line.trim().split("\\s+");
                    // fields[2] is the remote address and fields[3] the state, "01" being
                    // established; a remote port equal to the server's marks the client's end of a
                    // connection, while the header line never matches.
                    if (fields[2].endsWith(port) && fields[3].equals("01")) {
                        count++;
                    }
                }
            } catch (IOException e) {
                // no such table
            }
        }
        return count;
    }

    private void download(String name, String type) {
        // A null type sends the task to /missing/<name>, a 404; otherwise ("song", "audio/mpeg")
        // gives /f/song?type=audio/mpeg.
        String url = type == null ? server.url("/missing/" + name).toString() : server.url("/f/" + name + "?type=" + type).toString();
        // The target path is the done dir plus the name as given, though the rename test expects
        // some done files under other names.
        DownloadItem item = new DownloadItem("1", url, name, DownloadPaths.getDoneDir() + File.separator + name);
        DownloadTask task = new DownloadTask(RuntimeEnvironment.getApplication(), item, executor, "1", true, false);
        task.setListener(listener);
        task.start();
    }

    /**
     * Collects a FileDownloadThread's progress values and its one finish result into the caller's
     * lists.
     */
    private static FileDownloadThread.DownloadListener listener(final List<Integer> progress, final List<Boolean> finished) {
        return new FileDownloadThread.DownloadListener() {
            @Override
            public void onProgress(int p) {
                progress.add(p);
            }

            @Override
            public void onFinish(boolean success) {
                finished.add(success);
            }
        };
    }
}
