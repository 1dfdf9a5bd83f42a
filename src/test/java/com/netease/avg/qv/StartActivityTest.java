/*
 * Drives StartActivity under Robolectric against a local mock server that answers only the sign-in
 * and recommendation paths. It checks the start flow from the launch intent's uid and session
 * onward. Sign-in must carry that uid and the app version. The recommended list must become one
 * button per game. Tapping a button must mark the SDK as playing and send a version check.
 * Requests are collected in a list that the server thread fills and the test thread then searches
 * by path.
 */
package com.netease.avg.qv;

import static com.netease.avg.sdk.TestSupport.ok;
import static com.netease.avg.sdk.TestSupport.requestsTo;
import static com.netease.avg.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.netease.avg.sdk.NTAvg;
import com.netease.avg.sdk.TestSupport;
import com.netease.avg.sdk.util.AvgPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * Prefix shared by every portal API path that the server handler matches and the test looks
     * up.
     */
    private static final String P = "/avg-portal-api";
    /**
     * Copy-on-write because the server handler adds requests from its own thread while the test
     * thread reads them.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // Any path other than the two below gets a 404, so an unexpected call gets no data to work
        // with.
        server = TestSupport.serve(request -> {
            requests.add(request);
            String path = request.getRequestUrl().encodedPath();
            if (path.equals(P + "/session/signin")) {
                return ok("{\"id\":5001,\"hostId\":\"host-5001\",\"matrixAid\":7001}");
            } else if (path.equals(P + "/third-party/game/recommend")) {
                return ok("[{\"id\":101,\"gameName\":\"星河旅人\"},{\"id\":102,\"gameName\":\"雨夜来信\"}]");
            }
            return new MockResponse().setResponseCode(404);
        });
        // Static SDK state outlives a single test in the same process, so the device id is reset
        // before each run.
        NTAvg.sDeviceId = "";
        AvgPrefs.init(RuntimeEnvironment.getApplication()); // this run's prefs: signed out
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stop(server);
    }

    @Test
    public void startSignsInListsRecommendedGamesAndTapStartsEngineCheck() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .putExtra(StartActivity.EXTRA_UID, "10001")
                .putExtra(StartActivity.EXTRA_SESSION, "good-session");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // The content root is a LinearLayout whose second child holds the game buttons; these
        // child indexes must follow any change in the layout's order.
        LinearLayout root = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        LinearLayout games = (LinearLayout) root.getChildAt(1);
        // sign-in and catalogue go out together: wait for each
        waitFor(NTAvg::getLoginStatus);
        // Two children because the server returns two games and each becomes one button.
        waitFor(() -> games.getChildCount() == 2);

        // signed in with the values init sets up
        String signIn = requestsTo(requests, P + "/session/signin").get(0).getBody().readUtf8();
        // The uid extra is the string "10001", but the sign-in body must carry it as a JSON
        // number.
        assertTrue(signIn, signIn.contains("\"sdkUid\":10001") && signIn.contains("\"appVersion\":\"1.2.6\""));
        Button second = (Button) games.getChildAt(1);
        assertEquals("雨夜来信", second.getText().toString());

        // Clicking the second game's button must set IS_PLAYING at once; the version request
        // follows asynchronously, hence the wait.
        second.performClick();
        assertTrue(NTAvg.IS_PLAYING);
        waitFor(() -> !requestsTo(requests, P + "/app/version").isEmpty());
        RecordedRequest version = requestsTo(requests, P + "/app/version").get(0);
        // The version check must use platform 2 with the same channel and version that sign-in and
        // app info use.
        assertEquals("2", version.getRequestUrl().queryParameter("platform"));
        assertEquals("manhua", version.getRequestUrl().queryParameter("channel"));
        assertEquals("1.2.6", version.getRequestUrl().queryParameter("version"));
    }
}
