/*
 * Runs GamePlayingActivity in a landscape Robolectric configuration for game 7, version 3. It uses
 * engine mode 1 for the native engine and 2 for the H5 page. A mock server answers the platform
 * menu and the server-pause check, and prefs hold a signed-in user. Engine calls are observed
 * through log lines found by TestSupport.engineLine, and pause and resume through the avg log tag.
 * Dialogs, toasts, popups and started intents are seen through Robolectric shadows. The controller
 * and written files live in fields, so tearDown destroys the screen and deletes them even after a
 * failed assertion; several helpers are static and package-visible for reuse.
 */
package com.netease.avg.sdk;

import static com.netease.avg.sdk.TestSupport.engineLine;
import static com.netease.avg.sdk.TestSupport.find;
import static com.netease.avg.sdk.TestSupport.idle;
import static com.netease.avg.sdk.TestSupport.ok;
import static com.netease.avg.sdk.TestSupport.screenshot;
import static com.netease.avg.sdk.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.netease.avg.sdk.util.AppUtils;
import com.netease.avg.sdk.util.AvgPrefs;
import com.netease.avg.sdk.util.StorageUtils;
import com.netease.avg.sdk.view.ExitConfirmDialog;
import com.netease.avg.sdk.view.GameInfoView;
import com.netease.avg.sdk.view.GameStopDialog;
import com.netease.avg.sdk.view.ShareDialog;
import com.netease.avg.sdk.view.X5WebView;

import org.cocos2dx.lib.AVGGameView;
import org.cocos2dx.lib.AVGHelper;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class GamePlayingActivityTest {
    private MockWebServer server;
    private ActivityController<GamePlayingActivity> controller;
    /**
     * Files a test creates on storage, deleted in tearDown so that they do not affect later tests.
     */
    private final List<File> written = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = startSignedIn();
    }

    @After
    public void tearDown() throws Exception {
        close(controller, written, server);
    }

    /** A local server, the SDK initialised as the app does and a signed-in user. */
    static MockWebServer startSignedIn() throws Exception {
        MockWebServer server = TestSupport.serve(request -> {
            // Only game 7's menu is answered; any other path not matched below gets a 404.
            if (request.getPath().contains("/game/7/platform-menu")) {
                return ok("{\"id\":7,\"gameName\":\"雨夜\",\"description\":\"一个故事\",\"cover\":\"\"}");
            } else if (request.getPath().contains("/config/server-pause")) {
                // isStop 1 makes the pause check report a stop, with the title and content that
                // the stop dialog test looks for.
                return ok("{\"isStop\":1,\"title\":\"停服维护\",\"content\":\"十点恢复\"}");
            }
            return new MockResponse().setResponseCode(404);
        });
        ShadowLog.clear();
        // The engine's native library is loaded before any engine call is made.
        System.loadLibrary("cocos2djs");
        AVGHelper.setCocosEngineLogPrint(true);
        // Static dialog and share flags are reset so that a previous test's values do not carry
        // over.
        AvgSdkUtils.sDialog = null;
        AvgSdkUtils.sShareGameWX = false;
        TestSupport.startSdk();
        // Stored as cookie strings; the H5 test expects them joined as A13_SDK_TOKEN=s1;
        // NTES_SESS=abc; AVG_USER=42, with the path attribute gone, and the native test expects
        // setUserInfo to receive "abc 42".
        AvgPrefs.setA13Token("A13_SDK_TOKEN=s1");
        AvgPrefs.setToken("NTES_SESS=abc;path=/");
        AvgPrefs.setHasLogin(true);
        AvgPrefs.setAppUserId("AVG_USER=42");
        AvgPrefs.setAppUserId1(42);
        return server;
    }

    /** Closes the screen if still open, deletes the files written and stops the server. */
    static void close(ActivityController<?> controller, List<File> written, MockWebServer server) throws Exception {
        // A test may already have destroyed the screen, or failed before start and left controller
        // null.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        for (File file : written) {
            // deleteRecursively because written can hold the engine resource folder as well as
            // single files.
            StorageUtils.deleteRecursively(file);
        }
        TestSupport.stop(server);
    }

    static WebResourceRequest request(String method, String url, String accept) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Accept", accept); }
        };
    }

    static String body(WebResourceResponse response) {
        // The \A delimiter makes next() return the whole stream as one token.
        return new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next();
    }

    static void write(List<File> written, String path, String text) throws Exception {
        File file = new File(path);
        // Parent folders are created because the engine and resource paths may not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        // A file is recorded only after its write succeeds, so that close deletes it.
        written.add(file);
    }

    private GamePlayingActivity start(int engineMode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamePlayingActivity.class)
                .putExtra(BasePlayingFragment.GAME_ID_EXTRA, 7)
                .putExtra(BasePlayingFragment.GAME_VERSION_EXTRA, 3)
                .putExtra(BasePlayingFragment.GAME_ENGINE_MODE_EXTRA, engineMode);
        // setup() drives the activity through create, start, resume and visible; idle() then runs
        // main-looper work that was posted along the way.
        controller = Robolectric.buildActivity(GamePlayingActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** What the game view last did to the engine, as it logs it: "pause" or "resume". */
    static String engineState() {
        String state = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("avg")) {
            // The last match wins, so the result is the most recent action, or null if none was
            // logged; the word after the last space is "pause" or "resume".
            if (item.msg.endsWith(", do pause") || item.msg.endsWith(", do resume")) {
                state = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
            }
        }
        return state;
    }

    /** Pause and resume reach the engine: it runs only while the screen is resumed with focus. */
    static void checkEngineFollowsPauseAndResume(ActivityController<?> controller) {
        // Focus is given first, because the engine resumes only once the window has focus.
        controller.windowFocusChanged(true);
        assertEquals("resume", engineState());
        controller.pause();
        assertEquals("pause", engineState());
        controller.resume();
        assertEquals("resume", engineState());
    }

    /** Sets the screen's resume time, from which its back rules count 800 ms on the wall clock. */
    static void resumedAt(Object screen, Class<?> cls, String field, long time) throws Exception {
        Field resumed = cls.getDeclaredField(field);
        resumed.setAccessible(true);
        // setLong needs the field to be a primitive long.
        resumed.setLong(screen, time);
    }

    private GameInfoView openMenu(Activity activity) throws Exception {
        AvgSdkUtils.cpp2SDKWithCmdHandler("avgGamePlayerShowPlatformMenu", "1", "");
        // The menu appears asynchronously after the menu fetch, so the test waits for the view to
        // be attached.
        waitFor(() -> find(activity.getWindow().getDecorView(), GameInfoView.class, null) != null);
        return find(activity.getWindow().getDecorView(), GameInfoView.class, null);
    }

    static void back(Activity activity) {
        // A single ACTION_UP event, which these tests treat as one back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void nativeScreenInitialisesEngineAndShowsGameView() throws Exception {
        String engineDir = StorageUtils.rootDir + "AvgNetease/engine/avg_engine";
        // The two bar images are placed under the engine path so that the game view can read its
        // cover bars, giving it four children below.
        write(written, engineDir + "/resource/images/bg/singleGameBg_horizontal", "bar");
        write(written, engineDir + "/resource/images/bg/singleGameBg_vertical", "bar");
        // The resource folder is recorded as well, so that close also removes the folders created
        // by write.
        written.add(new File(engineDir + "/resource"));
        GamePlayingActivity activity = start(1);

        String config = engineLine("initCocosEngine ");
        assertTrue(config, config.contains("\"appChannel\":\"manhua\"") && config.contains("\"appVersion\":\"1.2.6\"")
                && config.contains("\"deviceId\":\"" + NTAvg.sDeviceId + "\""));
        String paths = engineLine("setupCocosEnginePath ");
        String files = activity.getExternalFilesDir(null).getPath();
        // The engine path string is the engine dir, then ';', then the local and save folders
        // under the app's external files dir.
        assertTrue("engine path: " + paths, paths.startsWith(engineDir + ";") && paths.endsWith(files + "/local;" + files + "/save"));
        // setUserInfo receives the NTES_SESS value abc and the user id 42 that startSignedIn
        // stored.
        assertEquals("abc 42", engineLine("setUserInfo "));
        assertEquals("7", engineLine("setGameId "));
        assertEquals("", engineLine("engine runs, game 7"));

        ViewGroup container = activity.findViewById(R.id.avg_game_view);
        AVGGameView gameView = (AVGGameView) container.getChildAt(0);
        assertSame(gameView, AVGGameView.getInstance());
        assertTrue(gameView.getGLSurfaceView() instanceof Cocos2dxGLSurfaceView);
        // edit box, GL surface and the two cover bars read from the engine path
        assertEquals(4, gameView.getChildCount());

        checkEngineFollowsPauseAndResume(controller);
        // recreated with its saved state (a locale change): one game fragment, that of game 7
        controller.recreate();
        activity = controller.get();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        assertEquals(1, fragments.size());
        assertEquals(7, ((BasePlayingFragment) fragments.get(0)).gameId);
        container = activity.findViewById(R.id.avg_game_view);
        controller.pause().stop().destroy();
        // Destroying the screen releases the singleton game view, empties the container and clears
        // IS_PLAYING.
        assertNull(AVGGameView.getInstance());
        assertEquals(0, container.getChildCount());
        assertFalse(NTAvg.IS_PLAYING);
    }

    @Test
    public void backIsIgnoredRightAfterResumeThenClosesMenuAndOtherwiseOpensNothing() throws Exception {
        GamePlayingActivity activity = start(1);
        View decor = activity.getWindow().getDecorView();
        openMenu(activity);
        // Pausing and resuming again sets a fresh resume time, which the back rules count from.
        controller.pause().resume();
        // within 800 ms of onResume the first press only counts, the second goes through; the
        // resume time is set to now so that a slow machine stays within the window
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container1);
        resumedAt(fragment, BasePlayingFragment.class, "resumeTime", System.currentTimeMillis());
        back(activity);
        assertTrue(find(decor, GameInfoView.class, null) != null);
        back(activity);
        // The second press within the window goes through and closes the menu.
        assertNull(find(decor, GameInfoView.class, null));

        // A resume one minute earlier is well outside the 800 ms window; with no menu open, back
        // neither finishes the screen nor opens a dialog.
        resumedAt(fragment, BasePlayingFragment.class, "resumeTime", System.currentTimeMillis() - 60_000);
        back(activity);
        assertFalse(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuShowsGameInfoSharesPerChannelAndExitClosesEngineAndScreen() throws Exception {
        GamePlayingActivity activity = start(1);
        GameInfoView info = openMenu(activity);
        assertTrue(find(info, TextView.class, "雨夜") != null && find(info, TextView.class, "一个故事") != null);

        find(info, TextView.class, "分享").performClick();
        // The share button shows a popup window, which is found through the application's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.wx).performClick();
        idle();
        // With the app not installed, each channel only shows a toast and starts nothing.
        assertEquals("未安装微信客户端", ShadowToast.getTextOfLatestToast());
        popup.getContentView().findViewById(R.id.qqhy).performClick();
        idle();
        assertEquals("未安装qq客户端", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing a package with that name in the shadow package manager makes the first
        // channel available.
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        popup.getContentView().findViewById(R.id.wx).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", share.getPackage());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text holds the game name between 《》 and a detail link built from the
        // avg.server property and game id 7.
        assertTrue(text, text.contains("《雨夜》") && text.contains(System.getProperty("avg.server") + "/game/detail/7"));
        // The popup is dismissed once the share has started.
        assertFalse(popup.isShowing());

        find(info, TextView.class, "退出作品").performClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitConfirmDialog && exit.isShowing());
        find(exit.getWindow().getDecorView(), TextView.class, "退出").performClick();
        // Confirming exit closes the engine for game 7 and sets the stored last game id to 0.
        assertEquals("", engineLine("closeCocosEngine, game 7"));
        assertEquals(0, AvgPrefs.getLastGameId());
        // the engine's closeCocosEngineFinish closes the screen
        waitFor(activity::isFinishing);
    }

    @Test
    public void serverPauseShowsStopDialogThatLeavesTheGame() throws Exception {
        GamePlayingActivity activity = start(1);
        // Called directly instead of waiting for the screen's own check; the server answers isStop
        // 1.
        AvgSdkUtils.checkServiceAvailable();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof GameStopDialog);
        Dialog stop = ShadowDialog.getLatestDialog();
        View content = stop.getWindow().getDecorView();
        assertTrue(stop.isShowing() && find(content, TextView.class, "停服维护") != null
                && find(content, TextView.class, "十点恢复") != null);
        find(content, TextView.class, "退出作品").performClick();
        // The dialog's exit button finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void h5ScreenLoadsEnginePageWithCookiesAndBridgeAndServesCachedFiles() throws Exception {
        // With no local index.html present, the test expects the engine page to load from the
        // server URL.
        new File(StorageUtils.getEngineDir() + "index.html").delete();
        // bg1.png is placed in the game's filedone folder so that the interceptor can serve it
        // from there.
        write(written, StorageUtils.getGameResourceDir() + "/game/filedone/bg1.png", "PNG!");
        GamePlayingActivity activity = start(2);
        String base = System.getProperty("avg.server");

        WebView web = (WebView) ((X5WebView) activity.findViewById(R.id.webview)).getView();
        // The loaded URL must start with the server's engine page and the query gameId=7&jpgp=40.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(base + "/engine/?gameId=7&jpgp=40"));
        // the H5 storage is not copied yet, so the page keeps its own localStorage
        assertFalse(shadowOf(web).getLastLoadedUrl().contains("useNativeLocalStorage"));
        assertTrue(web.getSettings().getUserAgentString().endsWith(";AvgAndroid 1.2.6"));
        assertTrue(shadowOf(web).getJavascriptInterface("AVG_BRIDGE") instanceof H5PlayingFragment);
        // The cookies are set for the server address in the order A13 token, session, user, each
        // without attributes.
        assertEquals("A13_SDK_TOKEN=s1; NTES_SESS=abc; AVG_USER=42", android.webkit.CookieManager.getInstance().getCookie(base));

        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // The ?v=2 query is ignored when matching the cached bg1.png.
        WebResourceResponse response = client.shouldInterceptRequest(web, request("GET", base + "/res/bg1.png?v=2", "image/webp,*/*"));
        assertEquals("image/webp", response.getMimeType());
        assertEquals("PNG!", body(response));
        // Null hands the request back to the WebView; both a file that is not cached and a POST
        // get null.
        assertNull(client.shouldInterceptRequest(web, request("GET", base + "/res/none.png", "image/png")));
        assertNull(client.shouldInterceptRequest(web, request("POST", base + "/res/bg1.png", "image/png")));

        // the engine asks for the platform menu through the bridge
        ((H5PlayingFragment) shadowOf(web).getJavascriptInterface("AVG_BRIDGE")).avgGamePlayerShowPlatformMenu();
        waitFor(() -> find(activity.findViewById(R.id.game_info_layout), TextView.class, "雨夜") != null);
    }

    /** The share dialog of an engine avgStartShare of this picture, once shown. */
    private static Dialog shareFromGame(String requestId, File img) throws Exception {
        AvgSdkUtils.cpp2SDKWithCmdHandler("avgStartShare", requestId, "{\"img\":\"" + img.getPath() + "\"}");
        // Both the dialog type and isShowing are awaited, since the dialog is shown
        // asynchronously.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void qqAndWeiboShareResultsReachTheEngineThroughTheActivityAndALaterMenuShareIsLogged() throws Exception {
        NTAvg.sEngineType = 1; // as GameEngineLauncher sets it for a native game
        GamePlayingActivity activity = start(1);
        // Both packages are installed so that their channels open the apps instead of showing a
        // toast.
        for (String app : new String[]{"com.tencent.mobileqq", "com.sina.weibo"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        File img = screenshot(activity);
        written.add(img);
        // Common prefix of each engine answer: code 200, urlType 0, then the response as JSON
        // text.
        String answer = "{\"state\":{\"code\":200,\"message\":\"成功\"},\"urlType\":0,\"response\":";

        // QQ: the app opens QQ for a result, QQ answers "complete" through onActivityResult
        shareFromGame("s1", img).findViewById(R.id.qqhy).performClick();
        Intent qq = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        // The "complete" result is answered to s1 as result 1.
        shadowOf(activity).receiveResult(qq, Activity.RESULT_OK, new Intent().putExtra("result", "complete"));
        assertEquals(answer + "\"{\\\"result\\\":1}\"}", engineLine("SDK2CppCommendApi avgStartShare s1 "));

        // Weibo: the share sets the handler, Weibo answers "cancel" through onNewIntent
        AppUtils.sWbShareHandler = null;
        shareFromGame("s2", img).findViewById(R.id.wb).performClick();
        assertEquals("com.sina.weibo", shadowOf(activity).getNextStartedActivity().getPackage());
        assertNotNull(AppUtils.sWbShareHandler);
        // Error code 1 in the new intent is answered to s2 as result 0.
        activity.onNewIntent(new Intent().putExtra("_weibo_resp_errcode", 1));
        assertEquals(answer + "\"{\\\"result\\\":0}\"}", engineLine("SDK2CppCommendApi avgStartShare s2 "));

        // a later share from the menu via QQ is logged as the menu's, not answered to the game
        find(openMenu(activity), TextView.class, "分享").performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.qqhy).performClick();
        qq = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(qq, Activity.RESULT_OK, new Intent().putExtra("result", "complete"));
        String log = "";
        // The server also receives other requests, so bodies are read until the share log with
        // channel 2 and step 1 arrives; each takeRequest waits up to 5 s, and null fails the test.
        while (!log.contains("\"channel\":2,\"step\":1")) {
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertNotNull("no share result log", request);
            log = request.getBody().readUtf8();
        }
        // Exactly two engine answers, for s1 and s2: the share made from the menu sent none.
        assertEquals(2, ShadowLog.getLogsForTag("engine").stream().filter(i -> i.msg.startsWith("SDK2CppCommendApi avgStartShare")).count());
    }
}
