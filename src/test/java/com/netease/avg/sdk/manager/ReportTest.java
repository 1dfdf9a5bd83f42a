/*
 * Tests that engine logs passed to AvgSdkUtils.cpp2SDKWithCmdHandler and A13SdkLogManager are
 * written to the frame, loading and crash directories, then posted to the local server's report
 * paths and removed once sent. The server records each request as "path body" in reports and
 * answers with answerCode, which a test sets to 500 to make uploads fail and leave the logs in
 * place. setUp starts the SDK, empties the three log directories, sets game 7 and resets the
 * private static frame count by reflection. Tests drive the main looper with advance, waitFor and
 * waitAsClockRuns so the posted writes and uploads run.
 */
package com.netease.avg.sdk.manager;

import static com.netease.avg.sdk.TestSupport.advance;
import static com.netease.avg.sdk.TestSupport.idle;
import static com.netease.avg.sdk.TestSupport.waitAsClockRuns;
import static com.netease.avg.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.avg.sdk.AvgSdkUtils;
import com.netease.avg.sdk.TestSupport;
import com.netease.avg.sdk.util.AvgPrefs;
import com.netease.avg.sdk.util.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /** "path body" of each report the server took. */
    private final List<String> reports = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server's dispatcher thread reads it while the test thread changes it.
     */
    private volatile int answerCode = 200;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serve(request -> {
            // getPath keeps any query; the body is read here once, as the request is handed over
            // only to this dispatcher.
            reports.add(request.getPath() + " " + request.getBody().readUtf8());
            return new MockResponse().setResponseCode(answerCode).setBody("{\"state\":{\"code\":200000}}");
        });
        TestSupport.startSdk();
        // Only the files are deleted; records() counts lines in whatever files the directory
        // holds.
        for (String dir : new String[]{StorageUtils.getFrameDir(), StorageUtils.getLoadingDir(), StorageUtils.getCrashDir()}) {
            for (File file : new File(dir).listFiles()) {
                file.delete();
            }
        }
        // Game id 7 set here is what the uploaded frame and crash records are expected to carry.
        AvgSdkUtils.initGameInfo(7, 1); // as the playing screen does
        // the frame count is static and private: start this run from none
        Field frameNum = AvgSdkUtils.class.getDeclaredField("mFrameNum");
        frameNum.setAccessible(true);
        frameNum.setInt(null, 0);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stop(server);
    }

    /**
     * Counts CRLF-separated lines over all files, so one file with "a\r\nb\r\n" counts 2 after the
     * trim.
     */
    private static int records(String dir) {
        int n = 0;
        for (File file : new File(dir).listFiles()) {
            n += StorageUtils.readText(file).trim().split("\r\n").length;
        }
        return n;
    }

    /** The records of the body the server took at /avg-portal-api/report/{kind}. */
    private JsonArray report(String kind, String list) {
        // The trailing space matches the separator added in setUp; only the first report on this
        // path is read.
        String path = "/avg-portal-api/report/" + kind + " ";
        for (String report : reports) {
            if (report.startsWith(path)) {
                return JsonParser.parseString(report.substring(path.length())).getAsJsonObject().getAsJsonArray(list);
            }
        }
        return null;
    }

    @Test
    public void frameLogOfTwentyEngineFramesIsUploadedAndRemoved() throws Exception {
        advance(6000); // the uploads the start posts 5 and 6 s on find no log yet
        String frame = "{\"frameTime\":16,\"sceneId\":3,\"sceneName\":\"s1\",\"currentLine\":5,\"engineInfo\":\"e\"}";
        // Nineteen frames, one short of the twenty the test expects to start an upload.
        for (int i = 0; i < 19; i++) {
            AvgSdkUtils.cpp2SDKWithCmdHandler("avgGameFrameLog", "", frame);
        }
        waitFor(() -> records(StorageUtils.getFrameDir()) == 19);
        // an upload would wait 2 s: the clock runs twice that while real time passes
        long end = SystemClock.uptimeMillis() + 4000;
        // A 200 ms step each 20 ms sleep moves the looper clock 4000 ms in about 20 rounds.
        waitFor(Duration.ofMillis(200), () -> SystemClock.uptimeMillis() >= end);
        assertTrue("19 frames are not sent yet", reports.isEmpty());

        // The twentieth frame is expected to trigger the upload of all twenty and empty the frame
        // dir.
        AvgSdkUtils.cpp2SDKWithCmdHandler("avgGameFrameLog", "", frame);
        waitFor(() -> records(StorageUtils.getFrameDir()) == 20);
        waitAsClockRuns(() -> reports.size() == 1 && new File(StorageUtils.getFrameDir()).listFiles().length == 0);
        assertEquals(20, report("frame", "list").size());
        JsonObject first = report("frame", "list").get(0).getAsJsonObject();
        assertEquals("s1", first.get("sceneName").getAsString());
        assertEquals(7, first.get("gameId").getAsInt());
    }

    @Test
    public void loadingAndCrashLogsGoToTheirUrlsAndStayWhenTheUploadFails() throws Exception {
        // endTime 5 is under the 10 the later assertion names, so loadingEndTime should be
        // dropped.
        AvgSdkUtils.cpp2SDKWithCmdHandler("reportLoading", "", "{\"location\":\"scene1\",\"info\":\"e1\",\"startTime\":100,\"endTime\":5}");
        AvgSdkUtils.cpp2SDKWithCmdHandler("reportCrash", "", "boom");
        waitFor(() -> records(StorageUtils.getLoadingDir()) == 1 && records(StorageUtils.getCrashDir()) == 1);

        answerCode = 500;
        A13SdkLogManager.getInstance().doLoadingReport();
        A13SdkLogManager.getInstance().doCrashReport();
        // With answerCode 500 both posts still reach the server; the logs are checked after idle()
        // runs what the failed answers post.
        waitFor(() -> reports.size() == 2);
        idle();
        assertEquals(1, records(StorageUtils.getLoadingDir()));
        assertEquals(1, records(StorageUtils.getCrashDir()));

        answerCode = 200;
        // Cleared so report() reads the bodies of the second, successful round.
        reports.clear();
        A13SdkLogManager.getInstance().doLoadingReport();
        A13SdkLogManager.getInstance().doCrashReport();
        waitFor(() -> reports.size() == 2 && new File(StorageUtils.getLoadingDir()).listFiles().length == 0
                && new File(StorageUtils.getCrashDir()).listFiles().length == 0);
        JsonObject loading = report("loading", "loadingInfos").get(0).getAsJsonObject();
        assertEquals("scene1", loading.get("loadingLocation").getAsString());
        // engineInfo is expected as the webview core, an underscore, then the engine's info "e1".
        assertEquals(AvgPrefs.getWebviewCore() + "_e1", loading.get("engineInfo").getAsString());
        assertFalse("an end time of 10 or less is left out", loading.has("loadingEndTime"));
        JsonObject crash = report("crash", "crashInfos").get(0).getAsJsonObject();
        assertEquals("boom", crash.get("engineInfo").getAsString());
        assertEquals(7, crash.get("gameId").getAsInt());
    }

    @Test
    public void crashLogOfLastRunIsUploadedWithEngineInfoAfterStart() throws Exception {
        // A crash record written before start, as one left by an earlier run.
        StorageUtils.appendCrashLog("{\"gameId\":7,\"appErrorInfo\":\"trace\"}", "1");
        AvgPrefs.setHadCopyH5Storage(true);
        AvgSdkUtils.avgLocalStorageSetItem("avg_engine_info", "engine 2.0");
        // Moves the clock past the uploads the start posts at 5 and 6 s, which should send this
        // record.
        advance(6000);
        waitFor(() -> reports.size() == 1 && new File(StorageUtils.getCrashDir()).listFiles().length == 0);
        JsonObject crash = report("crash", "crashInfos").get(0).getAsJsonObject();
        assertEquals("trace", crash.get("appErrorInfo").getAsString());
        assertEquals("engine 2.0", crash.get("engineInfo").getAsString());
    }

    @Test
    public void heartbeatAndShareLogsArePostedToTheLogUrl() throws Exception {
        A13SdkLogManager.getInstance().heartHeat(1, 7, "page_playing", 120000, "", "", 0);
        A13SdkLogManager.getInstance().logShare(0, 7, 2, 1, 1, "trace1");
        waitFor(() -> reports.size() == 2);
        String all = String.join("\n", reports);
        // The body is expected to begin with its type field right after the path and space.
        assertTrue(all, all.contains("/avg-portal-api/report/log {\"type\":\"heartbeat\""));
        assertTrue(all, all.contains("\"page\":\"page_playing\",\"duration\":120000"));
        assertTrue(all, all.contains("/avg-portal-api/report/log {\"type\":\"share\""));
        assertTrue(all, all.contains("\"step\":1,\"login\":1,\"traceId\":\"trace1\""));
    }
}
