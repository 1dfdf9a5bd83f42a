/*
 * Tests ResultCallback end to end. Each case queues an answer on a local MockWebServer, sends a
 * real OkHttp request whose callback puts what arrives into a queue, and checks that value. The
 * cases cover parsing the JSON body into BaseBean, storing the sign-in cookie as the token,
 * posting RelogEvent through EventBus, and the failure paths, including the network-error toast.
 */
package com.netease.a14.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.avg.sdk.bean.BaseBean;
import com.netease.avg.sdk.event.RelogEvent;
import com.netease.avg.sdk.util.AvgPrefs;
import com.netease.avg.sdk.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ResultCallbackTest {
    /**
     * Each test instance gets its own server, started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * OkHttp's callback thread fills this queue and the test thread drains it with poll. Each call
     * takes its one answer before the next request is sent, so ten slots are enough.
     */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(10);
    /**
     * Counts the RelogEvents delivered to onRelog while this instance is registered.
     */
    private int relogs;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Prefs and toasts are initialised on the test application because the assertions read the
        // stored token and the latest toast.
        AvgPrefs.init(RuntimeEnvironment.getApplication());
        ToastUtils.init(RuntimeEnvironment.getApplication());
        // Registering lets onRelog receive events; tearDown unregisters, so the next test's
        // instance is the only subscriber.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        server.shutdown();
    }

    @Subscribe
    public void onRelog(RelogEvent event) {
        relogs++;
    }

    /**
     * Sends a GET to path through a real OkHttpClient with a ResultCallback<BaseBean> as the app
     * would, and returns what reached the callback: the BaseBean, null, or the failure text.
     */
    private Object call(OkHttpClient client, String path) throws InterruptedException {
        client.newCall(new Request.Builder().url(server.url(path)).build()).enqueue(new ResultCallback<BaseBean>() {
            @Override
            public void onResponse(BaseBean result) {
                // ArrayBlockingQueue rejects null elements, so a null result is queued as the
                // string "null".
                results.add(result == null ? "null" : result);
            }

            @Override
            public void onFailure(String error) {
                // The base handling runs first; the last test relies on it for the network-error
                // toast.
                super.onFailure(error);
                results.add("failure: " + error);
            }
        });
        // Waits up to 5 seconds; on a timeout poll returns null, and the assertion fails with "no
        // answer".
        Object result = results.poll(5, TimeUnit.SECONDS);
        assertTrue("no answer", result != null);
        return result;
    }

    private Object call(String path, MockResponse response) throws InterruptedException {
        // MockWebServer answers requests in the order the responses were queued, one response per
        // request.
        server.enqueue(response);
        return call(new OkHttpClient(), path);
    }

    private static MockResponse code(int code) {
        // The body holds only a state object with the given code and the message "m".
        return new MockResponse().setBody("{\"state\":{\"code\":" + code + ",\"message\":\"m\"}}");
    }

    @Test
    public void jsonBodyBecomesT() throws Exception {
        BaseBean bean = (BaseBean) call("/avg-portal-api/game/1", code(200000));
        assertEquals(200000, bean.getState().getCode());
        assertEquals("m", bean.getState().getMessage());
    }

    @Test
    public void signInCookieIsStoredAsToken() throws Exception {
        // The token is cleared first, so the next assertion cannot pass on a token stored by an
        // earlier test.
        AvgPrefs.setToken("");
        // The header value arrives as sent, so the whole value, including Path, is expected as the
        // token.
        call("/avg-portal-api/session/signin", code(200000).addHeader("Set-Cookie", "NTES_SESS=abc; Path=/"));
        assertEquals("NTES_SESS=abc; Path=/", AvgPrefs.getToken());
        call("/avg-portal-api/game/1", code(200000).addHeader("Set-Cookie", "OTHER=1"));
        assertEquals("only the sign-in URL stores it", "NTES_SESS=abc; Path=/", AvgPrefs.getToken());
    }

    @Test
    public void relogEventOnlyFor502001And502106WhileLoggedIn() throws Exception {
        // An A13 token and the logged-in flag are both set, since relog events are expected only
        // while logged in.
        AvgPrefs.setA13Token("A13_SDK_TOKEN=s");
        AvgPrefs.setHasLogin(true);
        call("/avg-portal-api/game/1", code(502001));
        call("/avg-portal-api/game/1", code(502106));
        // Each of 502001 and 502106 posts exactly one event.
        assertEquals(2, relogs);
        call("/avg-portal-api/game/1", code(502002));
        call("/avg-portal-api/session/signin", code(502001));
        assertEquals("other codes and the sign-in answer post none", 2, relogs);
        AvgPrefs.setHasLogin(false);
        call("/avg-portal-api/game/1", code(502001));
        assertEquals("signed out posts none", 2, relogs);
    }

    @Test
    public void failingAnswersReachOnFailure() throws Exception {
        // A non-2xx status goes to onFailure, with the status code in the text.
        assertEquals("failure: request fail on code = 500",
                call("/avg-portal-api/game/1", new MockResponse().setResponseCode(500)));
        // MockResponse's default status is 200, so "<html>" arrives as a success that cannot be
        // parsed into BaseBean.
        assertEquals("a 2xx body that is not JSON gives null", "null",
                call("/avg-portal-api/game/1", new MockResponse().setBody("<html>")));

        // This resolver throws for every host, so the request fails before any connection and the
        // server's queue is left untouched.
        OkHttpClient noDns = new OkHttpClient.Builder().dns(host -> {
            throw new UnknownHostException(host);
        }).build();
        // The failure text starts with the exception's toString, which begins with its class name.
        assertTrue(((String) call(noDns, "/x")).startsWith("failure: java.net.UnknownHostException"));
        // The toast is posted to the main looper, so the looper is run before the latest toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
    }
}
