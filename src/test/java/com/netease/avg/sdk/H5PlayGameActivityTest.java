/*
 * Robolectric tests for the web-engine game screen, each run against a signed-in mock server from
 * GamePlayingActivityTest.startSignedIn. tearDown hands the server, the controller and any files
 * the test wrote to GamePlayingActivityTest.close. start() launches the activity for game 7,
 * version 3, and calls idle() before returning it. One test checks the page load, user agent,
 * JavaScript bridge and cookies, and that requests are served from the game cache. The other
 * checks that a pay-method answer arriving after the screen is destroyed is dropped without
 * failing.
 */
package com.netease.avg.sdk;

import static com.netease.avg.sdk.GamePlayingActivityTest.body;
import static com.netease.avg.sdk.GamePlayingActivityTest.request;
import static com.netease.avg.sdk.GamePlayingActivityTest.write;
import static com.netease.avg.sdk.TestSupport.idle;
import static com.netease.avg.sdk.TestSupport.ok;
import static com.netease.avg.sdk.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.avg.sdk.http.HttpClient;
import com.netease.avg.sdk.util.StorageUtils;
import com.netease.avg.sdk.view.X5WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class H5PlayGameActivityTest {
    private MockWebServer server;
    private ActivityController<H5PlayGameActivity> controller;
    /**
     * Files created with write during a test, collected here so tearDown can pass them to close.
     */
    private final List<File> written = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = GamePlayingActivityTest.startSignedIn();
    }

    @After
    public void tearDown() throws Exception {
        GamePlayingActivityTest.close(controller, written, server);
    }

    private H5PlayGameActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), H5PlayGameActivity.class)
                .putExtra(H5PlayGameActivity.GAME_ID, 7)
                .putExtra(H5PlayGameActivity.GAME_VERSION, 3);
        // setup() runs the whole create-to-resume lifecycle. The controller is kept in the field
        // so tearDown can close it and the pay test can drive it through pause, stop and destroy.
        controller = Robolectric.buildActivity(H5PlayGameActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    @Test
    public void loadsLocalEnginePageWithCookiesAndBridgeAndServesCachedFiles() throws Exception {
        // The engine page and one cached game image are written before start so that the activity
        // finds them while loading.
        write(written, StorageUtils.getEngineDir() + "index.html", "<html>engine</html>");
        write(written, StorageUtils.getGameResourceDir() + "/game/filedone/bg1.png", "PNG!");
        H5PlayGameActivity activity = start();
        // The avg.server property gives the base URL that the page URL, the cookies and the
        // intercepted request are all compared against.
        String base = System.getProperty("avg.server");

        WebView web = (WebView) ((X5WebView) activity.findViewById(R.id.webview)).getView();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // The page's base URL carries gameId 7 from the intent, followed by a jpgp parameter of
        // 40.
        assertTrue(page.baseUrl, page.baseUrl.startsWith(base + "/engine/?gameId=7&jpgp=40"));
        assertEquals("<html>engine</html>", page.data);
        assertTrue(web.getSettings().getUserAgentString().endsWith(";AvgAndroid 1.2.6"));
        // The activity itself is registered under the name AVG_BRIDGE, so page scripts call into
        // it directly.
        assertSame(activity, shadowOf(web).getJavascriptInterface("AVG_BRIDGE"));
        assertEquals("A13_SDK_TOKEN=s1; NTES_SESS=abc; AVG_USER=42", CookieManager.getInstance().getCookie(base));

        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse response = client.shouldInterceptRequest(web, request("GET", base + "/res/bg1.png?v=2", "image/webp,*/*"));
        assertEquals("image/webp", response.getMimeType());
        assertEquals("PNG!", body(response));
    }

    @Test
    public void payMethodsAnsweredAfterTheScreenClosedAreDropped() throws Exception {
        // Holds back the pay-method answer until the screen has been destroyed.
        CountDownLatch left = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // If the latch is not released within 10 s, await returns false and the request
                // falls through to a 404.
                if (request.getPath().contains("/charge/method") && left.await(10, TimeUnit.SECONDS)) {
                    return ok("[{\"id\":4,\"name\":\"支付宝\",\"method\":\"alipay\"}]");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        start();
        // the user leaves before the methods asked for on resume arrive
        controller.pause().stop().destroy();
        left.countDown();
        // the answer reaches the closed screen, which drops it without failing
        waitFor(() -> HttpClient.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
        idle();
    }
}
