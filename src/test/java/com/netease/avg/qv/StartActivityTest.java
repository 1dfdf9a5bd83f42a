package com.netease.avg.qv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.netease.avg.sdk.LocalNetwork;
import com.netease.avg.sdk.NTAvg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private static final String P = "/avg-portal-api";
    private final MockWebServer server = new MockWebServer();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        LocalNetwork.install();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String path = request.getRequestUrl().encodedPath();
                String ok = "{\"state\":{\"code\":200000,\"message\":\"ok\"},\"data\":";
                if (path.equals(P + "/session/signin")) {
                    return new MockResponse().setBody(ok + "{\"id\":5001,\"hostId\":\"host-5001\",\"matrixAid\":7001}}");
                } else if (path.equals(P + "/third-party/game/recommend")) {
                    return new MockResponse().setBody(ok + "[{\"id\":101,\"gameName\":\"星河旅人\"},{\"id\":102,\"gameName\":\"雨夜来信\"}]}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("avg.server", server.url("/").toString().replaceAll("/$", ""));
        NTAvg.sDeviceId = "";
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("avg.server");
        server.shutdown();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private RecordedRequest request(String path) {
        for (RecordedRequest r : requests) {
            if (r.getRequestUrl().encodedPath().equals(path)) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void startSignsInListsRecommendedGamesAndTapStartsEngineCheck() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .putExtra(StartActivity.EXTRA_UID, "10001")
                .putExtra(StartActivity.EXTRA_SESSION, "good-session");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        LinearLayout root = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        LinearLayout games = (LinearLayout) root.getChildAt(1);
        waitFor(() -> games.getChildCount() == 2);

        // signed in with the values init sets up
        String signIn = request(P + "/session/signin").getBody().readUtf8();
        assertTrue(signIn, signIn.contains("\"sdkUid\":10001") && signIn.contains("\"appVersion\":\"1.2.6\""));
        assertTrue(NTAvg.getLoginStatus());
        Button second = (Button) games.getChildAt(1);
        assertEquals("雨夜来信", second.getText().toString());

        second.performClick();
        assertTrue(NTAvg.IS_PLAYING);
        waitFor(() -> request(P + "/app/version") != null);
        RecordedRequest version = request(P + "/app/version");
        assertEquals("2", version.getRequestUrl().queryParameter("platform"));
        assertEquals("manhua", version.getRequestUrl().queryParameter("channel"));
        assertEquals("1.2.6", version.getRequestUrl().queryParameter("version"));
    }
}
