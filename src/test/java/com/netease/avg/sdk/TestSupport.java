package com.netease.avg.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** What the tests share: a local network and server, the SDK started, waiting on the main looper, engine answers. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Keeps a test or the run on this machine: mobile data without Wi-Fi (X5 fetches no core over it),
     * and every host but this one sent to a proxy on a closed local port.
     */
    public static void install() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost())) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                System.out.println("[local network] refused " + uri);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /** install(), then a started local server giving answer's responses, which the app is pointed at. */
    public static MockWebServer serve(Function<RecordedRequest, MockResponse> answer) throws IOException {
        install();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer.apply(request);
            }
        });
        server.start();
        System.setProperty("avg.server", server.url("/").toString().replaceAll("/$", ""));
        return server;
    }

    public static void stop(MockWebServer server) throws IOException {
        System.clearProperty("avg.server");
        server.shutdown();
    }

    /** A portal answer with code 200000 and this data. */
    public static MockResponse ok(String data) {
        return new MockResponse().setBody("{\"state\":{\"code\":200000,\"message\":\"ok\"},\"data\":" + data + "}");
    }

    /** The requests of the list to this path (without query). */
    public static List<RecordedRequest> requestsTo(List<RecordedRequest> requests, String path) {
        List<RecordedRequest> list = new ArrayList<>();
        for (RecordedRequest r : requests) {
            if (r.getRequestUrl().encodedPath().equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    /** NTAvg.init on a new activity with the launcher's channel and type and no host listeners, once done. */
    public static Activity startSdk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        initSdk(() -> NTAvg.init(activity, "manhua", "", 0, null, null, null, null, null, 1));
        return activity;
    }

    /** Runs init, an NTAvg.init call, and waits for the thread it starts: that sets the device id last. */
    public static void initSdk(Runnable init) {
        NTAvg.sDeviceId = "";
        NTAvg.mVersionCode = "0.0.0";
        init.run();
        waitFor(() -> !TextUtils.isEmpty(NTAvg.sDeviceId));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the main looper has due in the next ms milliseconds. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper every 20 ms until condition holds; fails after 750 rounds. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(Duration.ZERO, condition);
    }

    /** As waitFor(condition), the looper's clock running as real time does (it moves only when idled). */
    public static void waitAsClockRuns(BooleanSupplier condition) {
        waitFor(Duration.ofMillis(20), condition);
    }

    /** As waitFor(condition), the looper's clock moved on by step each round. */
    public static void waitFor(Duration step, BooleanSupplier condition) {
        assertTrue("condition not met in time", poll(step, condition));
    }

    private static boolean poll(Duration step, BooleanSupplier condition) {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 750 && !met; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (step.isZero()) {
                idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(step);
            }
            met = condition.getAsBoolean();
        }
        return met;
    }

    /** The rest of the first line the engine logged that starts with prefix, or null. */
    public static String engineLine(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) {
            if (item.msg.startsWith(prefix)) {
                return item.msg.substring(prefix.length());
            }
        }
        return null;
    }

    /** The payload of the engine's answer to this command, waited for while the main looper idles. */
    public static JsonObject answer(String cmd, String requestId) {
        String head = "SDK2CppCommendApi " + cmd + " " + requestId + " ";
        assertTrue("no answer " + head, poll(Duration.ZERO, () -> engineLine(head) != null));
        return JsonParser.parseString(engineLine(head)).getAsJsonObject();
    }

    /** The first view under view of this class, with this text unless text is null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> cls, String text) {
        if (cls.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A 40x30 PNG in the cache dir, as the engine's screenshot for a share. */
    public static File screenshot(Context context) throws IOException {
        File img = new File(context.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(img)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return img;
    }

    /** Writes 50 MPEG-1 Layer III frames, 128 kbit/s, 48 kHz: 384 bytes and 24 ms each, 1200 ms in all. */
    public static File mp3(File file) throws IOException {
        byte[] data = new byte[50 * 384];
        for (int i = 0; i < data.length; i += 384) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x94;
        }
        Files.write(file.toPath(), data);
        return file;
    }
}
