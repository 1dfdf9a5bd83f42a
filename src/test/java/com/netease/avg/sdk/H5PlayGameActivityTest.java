package com.netease.avg.sdk;

import static com.netease.avg.sdk.GamePlayingActivityTest.body;
import static com.netease.avg.sdk.GamePlayingActivityTest.request;
import static com.netease.avg.sdk.GamePlayingActivityTest.write;
import static com.netease.avg.sdk.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class H5PlayGameActivityTest {
    private MockWebServer server;
    private ActivityController<H5PlayGameActivity> controller;
    private final List<File> written = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = GamePlayingActivityTest.startSignedIn();
    }

    @After
    public void tearDown() throws Exception {
        GamePlayingActivityTest.close(controller, written, server);
    }

    @Test
    public void loadsLocalEnginePageWithCookiesAndBridgeAndServesCachedFiles() throws Exception {
        write(written, StorageUtils.getEngineDir() + "index.html", "<html>engine</html>");
        write(written, StorageUtils.getGameResourceDir() + "/game/filedone/bg1.png", "PNG!");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), H5PlayGameActivity.class)
                .putExtra(H5PlayGameActivity.GAME_ID, 7)
                .putExtra(H5PlayGameActivity.GAME_VERSION, 3);
        controller = Robolectric.buildActivity(H5PlayGameActivity.class, intent).setup();
        H5PlayGameActivity activity = controller.get();
        idle();
        String base = System.getProperty("avg.server");

        WebView web = (WebView) ((X5WebView) activity.findViewById(R.id.webview)).getView();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertTrue(page.baseUrl, page.baseUrl.startsWith(base + "/engine/?gameId=7&jpgp=40"));
        assertEquals("<html>engine</html>", page.data);
        assertTrue(web.getSettings().getUserAgentString().endsWith(";AvgAndroid 1.2.6"));
        assertSame(activity, shadowOf(web).getJavascriptInterface("AVG_BRIDGE"));
        assertEquals("A13_SDK_TOKEN=s1; NTES_SESS=abc; AVG_USER=42", CookieManager.getInstance().getCookie(base));

        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse response = client.shouldInterceptRequest(web, request("GET", base + "/res/bg1.png?v=2", "image/webp,*/*"));
        assertEquals("image/webp", response.getMimeType());
        assertEquals("PNG!", body(response));
    }
}
