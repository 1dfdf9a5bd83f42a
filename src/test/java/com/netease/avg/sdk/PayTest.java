/*
 * Robolectric tests for paying through the "a13_sdk" channel. The mock server answers create_order
 * with orderAnswer and the G1 status endpoint with status 0; any other path gets a 404. setUp
 * clears logs, resets AvgSdkUtils' order state and initialises the SDK. onPay records each order
 * as JSON, or "null" for a null order, and the charge handler records "type goodsId count". The
 * engine is then started so its answers can be read back with engineLine. The tests cover creating
 * orders, refusals, engine pay commands, status polling, charge events and the cache.
 */
package com.netease.avg.sdk;

import static com.netease.avg.sdk.TestSupport.engineLine;
import static com.netease.avg.sdk.TestSupport.idle;
import static com.netease.avg.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.avg.sdk.bean.OrderParam;
import com.netease.avg.sdk.callback.OnPayListener;
import com.netease.avg.sdk.event.ChargeResultEvent;
import com.netease.avg.sdk.util.StorageUtils;

import org.cocos2dx.lib.AVGHelper;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private MockWebServer server;
    private final List<String> orderBodies = new CopyOnWriteArrayList<>();
    private final AtomicInteger statusRequests = new AtomicInteger();
    private final List<Object> paid = new ArrayList<>();
    private final List<String> a13Charges = new ArrayList<>();
    private final List<Boolean> chargeEvents = new ArrayList<>();
    /**
     * Volatile because a test replaces it on its own thread while the server thread reads it; by
     * default it is an accepted order with sn SN42.
     */
    private volatile String orderAnswer = "{\"code\":200,\"sn\":\"SN42\"}";

    private final OnPayListener payListener = new OnPayListener() {
        @Override
        public void onPay(OrderParam order) {
            // Serialising the order with Gson lets tests compare fields by their serialised names.
            paid.add(order == null ? "null" : new Gson().toJsonTree(order).getAsJsonObject());
        }

        @Override
        public void onShowRecharge(String extra) {
        }
    };

    @Before
    public void setUp() throws Exception {
        ShadowLog.clear();
        server = TestSupport.serve(request -> {
            if (request.getPath().equals("/a13/sdk/create_order")) {
                orderBodies.add(request.getBody().readUtf8());
                return new MockResponse().setBody(orderAnswer);
            }
            if (request.getPath().equals("/avg-portal-api/charge/order/gas3/G1/status")) {
                statusRequests.incrementAndGet();
                return new MockResponse().setBody("{\"state\":{\"code\":200000},\"data\":{\"status\":0}}");
            }
            return new MockResponse().setResponseCode(404);
        });
        StorageUtils.clearCrashLogs(); // none for the crash upload the SDK starts 6 s after init
        // Resets the static order id and poll counter so that earlier tests cannot shift the
        // polling count.
        AvgSdkUtils.mLastOrderId = "0";
        AvgSdkUtils.checkNum = 0;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.initSdk(() -> NTAvg.init(activity, "a13_sdk", "", 0, null, payListener,
                (type, goodsId, count) -> a13Charges.add(type + " " + goodsId + " " + count), null, null, 1));
        AVGHelper.initCocosEngine("{\"gameId\":7}"); // a native game runs: the engine sends commands, takes answers
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        TestSupport.stop(server);
    }

    @Subscribe
    public void onCharge(ChargeResultEvent event) {
        chargeEvents.add(event.success);
    }

    @Test
    public void createOrderHandsTheServersOrderToOnPay() throws Exception {
        // onPay receives the server's sn as cporderId, together with goodsId and a13GameId 7. The
        // request sent uses goodsid, goodscount 2 and an ext_info equal to the order's extInfo.
        NTAvg.createOrder(1, 7, "target", 600, "CNY", 4, "goods1", "info", 2, 300, "CNY", "Game");
        waitFor(() -> !paid.isEmpty());
        JsonObject order = (JsonObject) paid.get(0);
        assertEquals("SN42", order.get("cporderId").getAsString());
        assertEquals("goods1", order.get("goodsId").getAsString());
        assertEquals(7, order.get("a13GameId").getAsInt());
        JsonObject sent = JsonParser.parseString(orderBodies.get(0)).getAsJsonObject();
        assertEquals("goods1", sent.get("goodsid").getAsString());
        assertEquals(2, sent.get("goodscount").getAsInt());
        assertEquals(order.get("extInfo").getAsString(), sent.get("ext_info").getAsString());
    }

    @Test
    public void refusedOrderGivesOnPayNull() throws Exception {
        // A reply with code 500 gives onPay(null). After the shutdown, the failed request gives
        // null as well.
        orderAnswer = "{\"code\":500}";
        NTAvg.createOrder(1, 7, "target", 600, "CNY", 4, "goods1", "info", 2, 300, "CNY", "Game");
        waitFor(() -> paid.size() == 1);
        server.shutdown();
        NTAvg.createOrder(1, 7, "target", 600, "CNY", 4, "goods1", "info", 2, 300, "CNY", "Game");
        waitFor(() -> paid.size() == 2);
        assertEquals(List.of("null", "null"), paid);
    }

    @Test
    public void engineGetsPayMethodsAndStartsChargeWithHost() {
        // Game 7 is set up before the engine asks; the answer line is the request id "r1", a
        // space, then a method list that includes alipay and weixinpay.
        AvgSdkUtils.initGameInfo(7, 1);
        AvgSdkUtils.cpp2SDKWithCmdHandler("avgPayMethod", "r1", "");
        String answer = engineLine("SDK2CppCommendApi avgPayMethod ");
        assertTrue(answer, answer.startsWith("r1 "));
        assertTrue(answer, answer.contains("alipay") && answer.contains("weixinpay"));

        // The payload's payMethodId, goodsId and number reach the host's charge handler as "4 g1
        // 2".
        AvgSdkUtils.cpp2SDKWithCmdHandler("avgStartCharge", "r2", "{\"payMethodId\":4,\"goodsId\":\"g1\",\"number\":2}");
        idle();
        assertEquals(List.of("4 g1 2"), a13Charges);
    }

    @Test
    public void unpaidOrderEndsAsFailedCharge() throws Exception {
        // the order id the host's pay left in the prefs (the SDK itself never stores one)
        RuntimeEnvironment.getApplication().getSharedPreferences("avg_info", Context.MODE_PRIVATE)
                .edit().putString("gas3_id", "G1").commit();
        // The status endpoint keeps answering status 0, so the order stays unpaid. After 19
        // requests the engine gets avgGameChargeFinished with response false, and a failure toast
        // is shown.
        AvgSdkUtils.checkOrderStatus();
        String finished = "SDK2CppCommendApi avgGameChargeFinished ";
        waitFor(Duration.ofMillis(500), () -> engineLine(finished) != null);
        String answer = engineLine(finished);
        assertTrue(answer, answer != null && answer.contains("\"response\":false"));
        assertEquals("the order is asked 19 times, then given up", 19, statusRequests.get());
        assertEquals("充值失败，请重新选择支付方式", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setPayStatusPostsChargeResult() {
        // Each call posts a ChargeResultEvent carrying its flag, in call order.
        NTAvg.setPayStatus(true);
        NTAvg.setPayStatus(false);
        assertEquals(List.of(true, false), chargeEvents);
    }

    @Test
    public void cacheSizeIsZeroAndClearCacheRemovesGameDoneDir() throws Exception {
        // With nothing cached, both the direct call and the callback version report 0.
        assertEquals(0, NTAvg.getCacheSize());
        List<Long> sizes = new ArrayList<>();
        NTAvg.getCacheSize(sizes::add);
        waitFor(() -> !sizes.isEmpty());
        assertEquals(Long.valueOf(0), sizes.get(0));

        // The file lies in the game 7 folder under getGameDoneDir(). Its grandparent, checked
        // after clearCache reports true, is that done dir itself.
        File file = new File(StorageUtils.getGameDoneDir() + "7/scene_1");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        List<Boolean> cleared = new ArrayList<>();
        NTAvg.clearCache(cleared::add);
        waitFor(() -> !cleared.isEmpty());
        assertEquals(List.of(true), cleared);
        assertFalse(file.getParentFile().getParentFile().exists());
    }
}
