/*
 * Robolectric tests for NTAvg's public calls against a MockWebServer. The server answers from the
 * answers map, keyed by path without the query, and records every request. setUp saves the
 * StorageUtils and DownloadPaths roots, registers this class on EventBus for LoginStatusEvent,
 * builds a bare Activity and initialises the SDK as type 1. The host login listener records each
 * prompt in showLogins. tearDown restores the saved roots and re-initialises AvgSdkUtils if a test
 * switched to type 2. The tests cover init side effects, sign-in, token refresh and sign-out, game
 * queries, refused-session codes and request caps.
 */
package com.netease.avg.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static com.netease.avg.sdk.TestSupport.idle;
import static com.netease.avg.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.avg.sdk.bean.GameBean;
import com.netease.avg.sdk.callback.LoginCallback3;
import com.netease.avg.sdk.callback.LoginStatusCallback;
import com.netease.avg.sdk.callback.OnShowLoginListener;
import com.netease.avg.sdk.db.DaoManager;
import com.netease.avg.sdk.download.cache.DownloadPaths;
import com.netease.avg.sdk.event.LoginStatusEvent;
import com.netease.avg.sdk.http.HttpClient;
import com.netease.avg.sdk.util.AvgPrefs;
import com.netease.avg.sdk.util.StorageUtils;
import com.netease.avg.sdk.util.ToastUtils;
import com.tencent.smtt.sdk.QbSdk;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NTAvgTest {
    /**
     * Path prefix of every portal endpoint the tests answer.
     */
    private static final String PORTAL_API = "/avg-portal-api";
    private MockWebServer server;
    /** path (without query) -> answer body; unknown paths get 404 */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Every request the server received, in arrival order, so tests can count and inspect calls
     * per path.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /**
     * The isLogin flag of each LoginStatusEvent, in posting order.
     */
    private final List<Boolean> loginEvents = new CopyOnWriteArrayList<>();
    /**
     * One entry per host login prompt: the request id for the two-argument showLogin, or "3" for
     * the LoginCallback3 variant.
     */
    private final List<String> showLogins = new CopyOnWriteArrayList<>();
    /**
     * The client passed to init; the first test asserts that HttpClient uses this very instance.
     */
    private final OkHttpClient client = new OkHttpClient();
    private Activity activity;
    /**
     * Saved before each test because a type-2 init moves both roots under the external files dir.
     */
    private String storageRoot, pathsRoot;

    @Before
    public void setUp() throws Exception {
        // Keeps MockWebServer's per-request logging out of the test output.
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server = TestSupport.serve(request -> {
            requests.add(request);
            // Because encodedPath drops the query, a request such as recommend?isProd=1 still
            // matches its map key.
            String body = answers.get(request.getRequestUrl().encodedPath());
            return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
        });
        storageRoot = StorageUtils.rootDir;
        pathsRoot = DownloadPaths.rootDir;
        EventBus.getDefault().register(this);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        initSdk(1);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        StorageUtils.rootDir = storageRoot;
        DownloadPaths.rootDir = pathsRoot;
        DownloadPaths.setGame(DownloadPaths.gameFolder);
        if (NTAvg.sAppType == 2) {
            // AvgSdkUtils keeps its own copy of the type-2 dirs: point it back for later tests
            AvgSdkUtils.init(activity);
        }
        TestSupport.stop(server);
    }

    @Subscribe
    public void onLoginStatus(LoginStatusEvent event) {
        loginEvents.add(event.isLogin);
    }

    /**
     * Initialises with channel "manhua", key "key", the shared client and the given type. The 0
     * argument is read back as the net_type pref in the first test.
     */
    private void initSdk(int type) {
        TestSupport.initSdk(() -> NTAvg.init(activity, "manhua", "key", 0, client, null, null, new OnShowLoginListener() {
            @Override
            public void showLogin(String requestId, LoginStatusCallback callback) {
                showLogins.add(requestId);
            }

            @Override
            public void showLogin(LoginCallback3 callback) {
                showLogins.add("3");
            }
        }, null, type));
    }

    /**
     * Builds the portal reply envelope. For example, answer(200000, null) gives
     * {"state":{"code":200000,"message":"m"}}, while non-null data is appended as ,"data":<data>.
     * The tests treat 200000 as success.
     */
    private static String answer(int code, String data) {
        return "{\"state\":{\"code\":" + code + ",\"message\":\"m\"}" + (data == null ? "" : ",\"data\":" + data) + "}";
    }

    /**
     * After sign-in, id 5001 becomes the role id, hostId becomes the token and matrixAid 7001
     * becomes the aId.
     */
    private static final String USER = "{\"id\":5001,\"hostId\":\"host-5001\",\"matrixAid\":7001}";

    private List<RecordedRequest> requestsTo(String path) {
        return TestSupport.requestsTo(requests, path);
    }

    @Test
    public void initSetsUpPrefsClientDatabaseToastsDeviceIdX5AndVersionAndType2MovesRoots() throws Exception {
        assertEquals(0, activity.getSharedPreferences("avg_info", 0).getInt("net_type", -1));
        assertSame(client, HttpClient.getInstance().getOkHttpClient());
        assertNotNull(DaoManager.getInstance().getDaoSession());
        ToastUtils.getInstance().show("你好");
        idle();
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertFalse(NTAvg.sDeviceId.isEmpty());
        assertTrue(QbSdk.getIsInitX5Environment());
        assertEquals("1.2.6", NTAvg.mVersionCode);
        assertFalse(NTAvg.sIsTest);

        // Re-initialising as type 2 moves StorageUtils.rootDir to the external files dir and puts
        // game resources under AvgNetease/gameResource there. tearDown sees sAppType == 2 and
        // re-initialises AvgSdkUtils.
        initSdk(2);
        String ext = activity.getExternalFilesDir(null).getPath();
        assertEquals(ext + File.separator, StorageUtils.rootDir);
        assertEquals(ext + "/AvgNetease/gameResource", DownloadPaths.rootDir);
        assertEquals(ext + "/AvgNetease/gameResource/" + DownloadPaths.gameFolder + "/filetemp", DownloadPaths.tempDir);
        assertEquals(ext + "/AvgNetease/gameResource/" + DownloadPaths.gameFolder + "/filedone", DownloadPaths.getDoneDir());
    }

    @Test
    public void goodSessionSignsInRefreshesAndSignsOut() throws Exception {
        answers.put(PORTAL_API + "/session/signin", answer(200000, USER));
        answers.put(PORTAL_API + "/session/signout", answer(200000, null));
        List<Boolean> results = new CopyOnWriteArrayList<>();

        // A good session calls back true and stores the A13 token as "A13_SDK_TOKEN=" + session.
        // It posts a true login event and sends a POST with sdkUid as a number and sdkSessionId as
        // a string.
        NTAvg.loginIn("10001", "good-session", results::add);
        waitFor(() -> results.size() == 1);
        assertTrue(results.get(0));
        assertTrue(AvgPrefs.isLoggedIn());
        assertEquals("A13_SDK_TOKEN=good-session", AvgPrefs.getA13Token());
        assertEquals("host-5001", AvgPrefs.getToken());
        assertEquals("5001", AvgPrefs.getRoleId());
        assertEquals("7001", AvgPrefs.getAId());
        assertTrue(loginEvents.contains(true));
        RecordedRequest signIn = requestsTo(PORTAL_API + "/session/signin").get(0);
        assertEquals("POST", signIn.getMethod());
        String body = signIn.getBody().readUtf8();
        assertTrue(body, body.contains("\"sdkUid\":10001") && body.contains("\"sdkSessionId\":\"good-session\""));

        // updateToken signs in again, so signin has now been called twice, and the stored A13
        // token is replaced with the new session.
        NTAvg.updateToken("10001", "new-session", results::add);
        waitFor(() -> results.size() == 2);
        assertTrue(results.get(1));
        assertEquals("A13_SDK_TOKEN=new-session", AvgPrefs.getA13Token());
        assertEquals(2, requestsTo(PORTAL_API + "/session/signin").size());

        // Sign-out makes one signout request, clears the logged-in state and leaves false as the
        // latest login event.
        NTAvg.loginOut(results::add);
        waitFor(() -> results.size() == 3);
        assertTrue(results.get(2));
        assertFalse(AvgPrefs.isLoggedIn());
        assertFalse(NTAvg.getLoginStatus());
        assertEquals(1, requestsTo(PORTAL_API + "/session/signout").size());
        assertFalse(loginEvents.get(loginEvents.size() - 1));
    }

    @Test
    public void gameListAndGameByNameReachCallbackEmptyNameAndFailureAsCoded() throws Exception {
        answers.put(PORTAL_API + "/third-party/game/recommend", answer(200000,
                "[{\"id\":101,\"gameName\":\"星河旅人\"},{\"id\":102,\"gameName\":\"雨夜来信\"}]"));
        answers.put(PORTAL_API + "/third-party/game", answer(200000, "{\"id\":101,\"gameName\":\"星河旅人\",\"popularity\":12800}"));
        List<List<GameBean>> lists = new CopyOnWriteArrayList<>();
        assertTrue(NTAvg.canPlay());

        // With false as the last argument the request carries isProd=1; the getGame call below
        // passes true and sends isProd=0.
        NTAvg.getGameList(0, 0, lists::add, false);
        waitFor(() -> lists.size() == 1);
        assertEquals(2, lists.get(0).size());
        assertEquals("雨夜来信", lists.get(0).get(1).getGameName());
        assertEquals("1", requestsTo(PORTAL_API + "/third-party/game/recommend").get(0).getRequestUrl().queryParameter("isProd"));

        // The single game object in the by-name reply reaches the callback as a one-element list.
        NTAvg.getGame("星河旅人", lists::add, true);
        waitFor(() -> lists.size() == 2);
        assertEquals(101, lists.get(1).get(0).getId());
        assertEquals("星河旅人", lists.get(1).get(0).getGameName());
        RecordedRequest byName = requestsTo(PORTAL_API + "/third-party/game").get(0);
        assertEquals("0", byName.getRequestUrl().queryParameter("isProd"));
        assertTrue(byName.getBody().readUtf8().contains("\"gameName\":\"星河旅人\""));

        // an empty name neither asks nor calls back
        NTAvg.getGame("", lists::add, false);
        // The pause gives any wrongly sent request time to reach the server before the counts are
        // checked.
        Thread.sleep(200);
        idle();
        assertEquals(2, lists.size());
        assertEquals(1, requestsTo(PORTAL_API + "/third-party/game").size());

        // a failed request gives an empty list
        answers.clear();
        // With no answers left, both endpoints get 404, and each call still calls back with an
        // empty list.
        NTAvg.getGameList(0, 0, lists::add, false);
        NTAvg.getGame("星河旅人", lists::add, false);
        waitFor(() -> lists.size() == 4);
        assertTrue(lists.get(2).isEmpty() && lists.get(3).isEmpty());
    }

    @Test
    public void stateCodes502001_502002_511003ClearLoginAndAskHostWithoutCallback() throws Exception {
        List<Boolean> results = new CopyOnWriteArrayList<>();
        int asked = 0;
        // Each round first signs in through updateToken so that a login exists to be cleared. It
        // then sends loginIn with the refused code and waits for one more host prompt.
        for (int code : new int[]{502001, 502002, 511003}) {
            answers.put(PORTAL_API + "/session/signin", answer(200000, USER));
            NTAvg.updateToken("10001", "good-session", results::add);
            waitFor(AvgPrefs::isLoggedIn);
            answers.put(PORTAL_API + "/session/signin", answer(code, null));
            loginEvents.clear();
            NTAvg.loginIn("10001", "refused", results::add);
            // The expected number of prompts grows 1, 2, 3 across the three codes.
            final int expected = ++asked;
            waitFor(() -> showLogins.size() == expected);
            assertFalse(String.valueOf(code), AvgPrefs.isLoggedIn());
            assertEquals("", AvgPrefs.getToken());
            assertEquals("", AvgPrefs.getA13Token());
            // The channel uid, token and A13 token are all cleared, yet no LoginStatusEvent is
            // posted.
            assertEquals("", AvgPrefs.getChannelUIdStored());
            assertTrue(loginEvents.isEmpty());
        }
        // only the three updateToken calls called back
        assertEquals(3, results.size());
    }

    @Test
    public void loginInSendsAtMostTenRequests() throws Exception {
        answers.put(PORTAL_API + "/session/signin", answer(400000, null));
        // Eleven calls with a failing code and no callback; only ten of them may reach the server.
        for (int i = 0; i < 11; i++) {
            NTAvg.loginIn("10001", "s" + i, null);
        }
        waitFor(() -> requestsTo(PORTAL_API + "/session/signin").size() >= 10);
        // The extra wait would let an eleventh request arrive if one had been sent.
        Thread.sleep(300);
        assertEquals(10, requestsTo(PORTAL_API + "/session/signin").size());
    }

    @Test
    public void gameListRetriesRefusedSessionFourTimesThenStopsSilently() throws Exception {
        // Code 502001 makes getGameList ask again. The test expects four requests and four host
        // prompts, with no callback at all.
        answers.put(PORTAL_API + "/third-party/game/recommend", answer(502001, null));
        List<List<GameBean>> lists = new CopyOnWriteArrayList<>();
        NTAvg.getGameList(0, 0, lists::add, false);
        waitFor(() -> showLogins.size() == 4);
        Thread.sleep(300);
        idle();
        assertEquals(4, requestsTo(PORTAL_API + "/third-party/game/recommend").size());
        assertTrue(lists.isEmpty());

        // the counter went back to 0: the next call asks again
        answers.put(PORTAL_API + "/third-party/game/recommend", answer(200000, "[]"));
        NTAvg.getGameList(0, 0, lists::add, false);
        waitFor(() -> lists.size() == 1);
    }
}
