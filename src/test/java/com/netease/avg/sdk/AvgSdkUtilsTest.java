/*
 * Exercises AvgSdkUtils' command dispatcher cpp2SDKWithCmdHandler, through which the engine sends
 * a command name, a request id and JSON; each reply is read with TestSupport.answer, keyed by that
 * name and id. Setup puts the SDK in the state of a native game playing game 12 at version 3, and
 * points downloads at a "game" folder. It also subscribes the test to the EventBus, so ad, chance
 * and share events land in one list in arrival order. The mock server serves /fp/file/ paths as
 * image bodies, fails the flaky path once and answers the chance path with fixed numbers. Any
 * other path is echoed back as JSON, so assertions can see the exact path and query requested.
 * Teardown undoes the static playing flag, the preload and the subscription.
 */
package com.netease.avg.sdk;

import static com.netease.avg.sdk.TestSupport.answer;
import static com.netease.avg.sdk.TestSupport.screenshot;
import static com.netease.avg.sdk.TestSupport.waitAsClockRuns;
import static com.netease.avg.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.avg.sdk.download.cache.DownloadPaths;
import com.netease.avg.sdk.event.AdEvent;
import com.netease.avg.sdk.event.ChanceEvent;
import com.netease.avg.sdk.event.ShareImageEvent;
import com.netease.avg.sdk.util.AppUtils;
import com.netease.avg.sdk.util.StorageUtils;
import com.netease.avg.sdk.view.ShareDialog;

import org.cocos2dx.lib.AVGHelper;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AvgSdkUtilsTest {
    /**
     * Config URL for game 12; with version 3 from initGameInfo, the test expects it to be stored
     * as config_12_3.
     */
    private static final String CONFIG = "http://api.example/avg-portal-api/game/12/config";
    private final List<Object> events = new ArrayList<>();
    private MockWebServer server;
    private Activity activity;
    private File done;
    /**
     * Set by the first request to /fp/file/flaky, so only that one request answers 500;
     * compareAndSet keeps it to exactly one even if requests arrive together.
     */
    private final AtomicBoolean flakyFailed = new AtomicBoolean();

    @Before
    public void setUp() throws Exception {
        ShadowLog.clear();
        server = TestSupport.serve(r -> {
            if (r.getPath().equals("/fp/file/flaky") && flakyFailed.compareAndSet(false, true)) {
                return new MockResponse().setResponseCode(500);
            }
            if (r.getPath().startsWith("/fp/file/")) {
                return new MockResponse().setHeader("Content-Type", "image/png").setBody("bytes of " + r.getPath());
            }
            if (r.getPath().contains("/ad/sdk/credit/chance")) {
                return new MockResponse().setBody("{\"data\":{\"chance\":2,\"credit\":30}}");
            }
            // Echoing the path with its query lets tests check how a proxied API URL was built,
            // for example /avg-portal-api/user/info?page=2.
            return new MockResponse().setBody("{\"path\":\"" + r.getPath() + "\"}");
        });
        activity = TestSupport.startSdk();
        // as GameEngineLauncher, BasePlayingFragment and NativePlayingFragment set up a native game
        NTAvg.sEngineType = 1;
        AVGHelper.initCocosEngine("{\"gameId\":12}");
        NTAvg.IS_PLAYING = true;
        AvgSdkUtils.initGameInfo(12, 3);
        DownloadPaths.setGame("game");
        // Read after setGame so that it names the game's done folder; put and the file checks all
        // use it.
        done = new File(DownloadPaths.getDoneDir());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        NTAvg.IS_PLAYING = false;
        // Ends any delayed preload that the preload test started, so that it does not run on into
        // the next test.
        AvgSdkUtils.stopPreloadGame();
        TestSupport.stop(server);
    }

    /**
     * The three subscribers all append to events, so tests index into it by arrival order: an
     * AdEvent, then a ChanceEvent, then a ShareImageEvent.
     */
    @Subscribe
    public void onEvent(AdEvent e) {
        events.add(e);
    }

    @Subscribe
    public void onEvent(ChanceEvent e) {
        events.add(e);
    }

    @Subscribe
    public void onEvent(ShareImageEvent e) {
        events.add(e);
    }

    /** An answer's response, which the code sends as JSON text. */
    private static JsonObject response(JsonObject answer) {
        // The engine answer carries its response as a JSON string rather than an object, so the
        // string is parsed a second time.
        return JsonParser.parseString(answer.get("response").getAsString()).getAsJsonObject();
    }

    private static String get(String url) {
        // The url is inserted without escaping, so it must hold no quote or backslash.
        return "{\"url\":\"" + url + "\",\"method\":\"GET\",\"timeout\":60000}";
    }

    private static void cmd(String cmd, String requestId, String json) {
        AvgSdkUtils.cpp2SDKWithCmdHandler(cmd, requestId, json);
    }

    private void put(String name, String text) {
        // Writing straight into the done dir makes a later lookup find the file as if it had been
        // downloaded, with no request.
        AppUtils.writeFile(new File(done, name).getPath(), text);
    }

    @Test
    public void engineCommandsDoTheirWorkAndAnswerAndUnknownOneGetsNoMethod() throws Exception {
        // getAppInfo takes no arguments, so the JSON is empty.
        cmd("getAppInfo", "c1", "");
        JsonObject info = answer("getAppInfo", "c1");
        assertEquals(200, info.getAsJsonObject("state").get("code").getAsInt());
        assertEquals("manhua", response(info).get("appChannel").getAsString());
        // The reported deviceId must equal the static NTAvg.sDeviceId set when the SDK started.
        assertEquals(NTAvg.sDeviceId, response(info).get("deviceId").getAsString());

        cmd("avgGamePlayIsStarted", "c2", "");
        assertEquals("1", answer("avgGamePlayIsStarted", "c2").get("response").getAsString());

        // The flag is set true first so that the change made by isExit 0 shows.
        AvgSdkUtils.sCanLeftSlideBack = true;
        cmd("setLeftSlideExitGame", "c3", "{\"isExit\":0}");
        assertFalse(AvgSdkUtils.sCanLeftSlideBack);

        cmd("noSuchCommand", "c4", "{}");
        JsonObject none = answer("noSuchCommand", "c4");
        // An unknown command still gets an answer, with code 4004, rather than being dropped.
        assertEquals(4004, none.getAsJsonObject("state").get("code").getAsInt());
        assertEquals("No method found", none.getAsJsonObject("state").get("message").getAsString());
    }

    @Test
    public void httpProxyStoresConfigAndFileInDoneDirAndAnswersThemFromThereTheSecondTime() throws Exception {
        cmd("avgHttpHandler", "h1", get(CONFIG));
        JsonObject config = answer("avgHttpHandler", "h1");
        assertEquals(200, config.getAsJsonObject("state").get("code").getAsInt());
        // The first call downloads; path is the file name under the done dir that the engine
        // should read.
        assertEquals("config_12_3", config.get("path").getAsString());
        assertEquals("{\"path\":\"/avg-portal-api/game/12/config\"}",
                StorageUtils.readText(new File(done, "config_12_3")));

        cmd("avgHttpHandler", "h2", get(server.url("/fp/file/a1b2").toString()));
        // A /fp/file/ URL is stored under its last segment, here a1b2.
        assertEquals("a1b2", answer("avgHttpHandler", "h2").get("path").getAsString());
        assertEquals("bytes of /fp/file/a1b2", StorageUtils.readText(new File(done, "a1b2")));

        cmd("avgHttpHandler", "h3", "{\"url\":\"http://api.example/avg-portal-api/user/info\",\"method\":\"GET\","
                + "\"params\":\"{\\\"page\\\":2}\",\"timeout\":60000}");
        JsonObject api = answer("avgHttpHandler", "h3");
        // urlType 1 marks an API call answered inline with the body rather than a path; the params
        // JSON {"page":2} became the query page=2.
        assertEquals(1, api.get("urlType").getAsInt());
        assertEquals("{\"path\":\"/avg-portal-api/user/info?page=2\"}", api.get("response").getAsString());
        // One request each for the config, the file and the API call.
        assertEquals(3, server.getRequestCount());

        cmd("avgHttpHandler", "h4", get(CONFIG));
        cmd("avgHttpHandler", "h5", get(server.url("/fp/file/a1b2").toString()));
        assertEquals("config_12_3", answer("avgHttpHandler", "h4").get("path").getAsString());
        assertEquals("a1b2", answer("avgHttpHandler", "h5").get("path").getAsString());
        // The count stays at 3, because the second config and file requests are answered from the
        // done dir.
        assertEquals(3, server.getRequestCount());

        cmd("avgFileDamaged", "h6", "{\"url\":\"" + CONFIG + "\"}");
        assertTrue(answer("avgFileDamaged", "h6").get("response").getAsBoolean());
        // avgFileDamaged maps the URL to the same name, config_12_3, and deletes that file, so the
        // next request downloads it again.
        assertFalse(new File(done, "config_12_3").exists());

        // a file download that fails once is tried again
        cmd("avgHttpHandler", "h7", get(server.url("/fp/file/flaky").toString()));
        JsonObject flaky = answer("avgHttpHandler", "h7");
        assertEquals(200, flaky.getAsJsonObject("state").get("code").getAsInt());
        // The first attempt got a 500 and the retry succeeded, so the answer is 200 and the file
        // holds the body of the second attempt.
        assertEquals("bytes of /fp/file/flaky", StorageUtils.readText(new File(done, "flaky")));
    }

    @Test
    public void preloadedFileIsCopiedByGetFileWithSpecialName() throws Exception {
        String url = server.url("/fp/file/v9").toString();
        // The request takes a list of sources, each under src; the download itself starts later,
        // hence the clock-driven wait.
        cmd("preloadResource", "p1", "{\"urls\":[{\"src\":\"" + url + "\"}]}");
        // the download starts 1.5 s on: the clock runs until the file is there
        waitAsClockRuns(() -> new File(done, "v9").length() > 0);
        assertEquals("bytes of /fp/file/v9", StorageUtils.readText(new File(done, "v9")));

        cmd("getFileWithSpecialName", "p3", "{\"url\":\"" + url + "\",\"name\":\"clip.mp4\"}");
        // The copy goes to a subfolder named after the cached file, v9, with the requested name
        // inside it, under the special dir.
        assertEquals("v9/clip.mp4", answer("getFileWithSpecialName", "p3").get("path").getAsString());
        assertEquals("bytes of /fp/file/v9",
                StorageUtils.readText(new File(StorageUtils.getSpecialDir(), "v9/clip.mp4")));
        // Only the preload reached the server; getFileWithSpecialName copied the cached file.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void urlToFileNameRulesFindCachedFilesWithoutRequest() throws Exception {
        // Each put stands for a file already downloaded under the name that its URL rule should
        // produce.
        put("scene_12_start_3", "{\"scene\":\"start\",\"lines\":[]}");
        put("bg", "jpeg");
        put("song.avgmc1", "mp3");
        put("movie", "mp4 bytes, more than ten");
        // scene: scene_<game>_<last segment without query>_<version>
        cmd("avgHttpHandler", "u1", get("http://games.example/avg-portal-api/game/12/scene/start?version=3"));
        assertEquals("scene_12_start_3", answer("avgHttpHandler", "u1").get("path").getAsString());
        // file: query and extension dropped; mp3 kept as .avgmc1
        cmd("avgHttpHandler", "u2", get("http://cdn.example/fp/file/bg.jpg?v=2"));
        assertEquals("bg", answer("avgHttpHandler", "u2").get("path").getAsString());
        cmd("avgHttpHandler", "u3", get("http://cdn.example/fp/file/song.mp3"));
        assertEquals("song.avgmc1", answer("avgHttpHandler", "u3").get("path").getAsString());
        // video: .mp4 dropped; a missing file gives ""
        cmd("getVideoUrl", "u4", "{\"url\":\"http://cdn.example/v/movie.mp4?t=1\"}");
        assertEquals("movie", answer("getVideoUrl", "u4").get("response").getAsString());
        cmd("getVideoUrl", "u5", "{\"url\":\"http://cdn.example/v/other.mp4\"}");
        assertEquals("", answer("getVideoUrl", "u5").get("response").getAsString());
        // No request at all: every answer came from a name rule applied to the URL and a check of
        // the done dir.
        assertEquals(0, server.getRequestCount());
        // damaged: the scene, the video and the file with extension are removed by the same rules
        put("pic", "damaged");
        cmd("avgFileDamaged", "u6", "{\"url\":\"http://games.example/avg-portal-api/game/12/scene/start?version=3\"}");
        cmd("avgFileDamaged", "u7", "{\"url\":\"http://cdn.example/v/movie.mp4\"}");
        cmd("avgFileDamaged", "u8", "{\"url\":\"http://cdn.example/fp/file/pic.png\"}");
        answer("avgFileDamaged", "u8");
        assertFalse(new File(done, "scene_12_start_3").exists());
        assertFalse(new File(done, "movie").exists());
        assertFalse(new File(done, "pic").exists());
        // special name: missing source and a name leaving the special dir are refused
        cmd("getFileWithSpecialName", "u9", "{\"url\":\"http://cdn.example/fp/file/none\",\"name\":\"x\"}");
        // -1 when there is no cached source to copy.
        assertEquals(-1, answer("getFileWithSpecialName", "u9").getAsJsonObject("state").get("code").getAsInt());
        put("f1", "data");
        cmd("getFileWithSpecialName", "u10", "{\"url\":\"http://cdn.example/fp/file/f1\",\"name\":\"../../escape\"}");
        assertEquals(-1, answer("getFileWithSpecialName", "u10").getAsJsonObject("state").get("code").getAsInt());
        // Inside the f1 subfolder, ../../escape would resolve to getSpecialDir()/../escape, which
        // is the path checked here.
        assertFalse(new File(StorageUtils.getSpecialDir(), "../escape").exists());
    }

    @Test
    public void rewardAdAnswersResultAndFetchesChanceAndShareAnswersTheDialogResult() throws Exception {
        cmd("avgStartAD", "a1", "{\"type\":0,\"id\":\"ad\"}");
        // A type 0 request answers at once with result 4 and posts no AdEvent, since events.get(0)
        // below is the one from the type 1 request.
        assertEquals(4, response(answer("avgStartAD", "a1")).get("result").getAsInt());

        cmd("avgStartAD", "a2", "{\"type\":1,\"id\":\"ad\"}");
        AdEvent ad = (AdEvent) events.get(0);
        assertEquals("a2", ad.adId);
        // The event carries the engine's request id a2 as adId and a numeric request id, 1 here,
        // which the result call passes back.
        assertEquals(1, ad.requestId);
        // the ad service (a stand-in) reports the video watched
        AvgSdkUtils.showRewardVideoAdResult(activity, ad.adId, 0, ad.requestId);
        // Result 0, passed to showRewardVideoAdResult with a2's ids, is answered to a2 as result
        // 0.
        assertEquals(0, response(answer("avgStartAD", "a2")).get("result").getAsInt());
        // a watched credit ad (type 0) fetches the chance left
        AvgSdkUtils.loadRewardVideoAdA(activity, 0);
        // An empty adId and request id 0 match no waiting engine request; after loadRewardVideoAdA
        // with type 0, the watched result fetches the chance instead.
        AvgSdkUtils.showRewardVideoAdResult(activity, "", 0, 0);
        waitFor(() -> events.size() >= 2);
        ChanceEvent chance = (ChanceEvent) events.get(1);
        assertEquals(2, chance.chance);
        assertEquals(30, chance.credit);
        // takeRequest returns the oldest recorded request, and this is the first request the
        // server received in this test.
        assertEquals("/avg-portal-api/ad/sdk/credit/chance", server.takeRequest().getPath());

        File img = screenshot(activity);
        cmd("avgStartShare", "s1", "{\"img\":\"" + img.getPath() + "\"}");
        ShareImageEvent share = (ShareImageEvent) events.get(2);
        assertEquals("s1", share.id);
        // as the playing screen does on ShareImageEvent
        LinearLayout container = new LinearLayout(activity);
        activity.setContentView(container);
        // share.img and share.id come from the event, so the dialog's outcome is answered to s1.
        AvgSdkUtils.shareGameImg(activity, container, 12, "game", share.img, share.id);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.cancel();
        // Cancelling the dialog answers result -1.
        assertEquals(-1, response(answer("avgStartShare", "s1")).get("result").getAsInt());
    }
}
