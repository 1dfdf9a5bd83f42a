package com.netease.avg.qv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.avg.sdk.util.AvgPrefs;
import com.netease.avg.sdk.util.StorageUtils;
import com.tencent.smtt.sdk.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    /**
     * The length of the text for a crash with an empty message and no frames: "error info" (10),
     * "java.lang.RuntimeException: " (28) and a newline, 39 in all. text() subtracts it, so
     * text(100) gets a message of 61 x's.
     */
    private static final int HEADER = ("error info" + new RuntimeException("") + "\n").length();
    private final List<Throwable> handedOn = new ArrayList<>();
    private Thread.UncaughtExceptionHandler before;
    private Thread.UncaughtExceptionHandler crashHandler;

    @Before
    public void setUp() {
        before = Thread.getDefaultUncaughtExceptionHandler();
        // Set before onCreate, so this is the handler the crash handler hands on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        Application app = (Application) RuntimeEnvironment.getApplication();
        app.onCreate(); // as at start: the crash handler goes over the handler set before
        // The handler onCreate installed; the tests call it directly instead of throwing.
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        AvgPrefs.init(app);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        StorageUtils.clearCrashLogs();
    }

    @Test
    public void crashHandlerWritesCrashLogWithTextLimitsAsCoded() {
        // When the app is not marked as playing, no log is written.
        AvgPrefs.setAppIsPlaying(false);
        assertNull(crash(1, 7, text(100), true));

        AvgPrefs.setAppIsPlaying(true);
        String info = crash(1, 7, text(15003), true);
        // A 15003-character text comes back whole.
        assertEquals(15003, info.length());
        assertTrue(info.startsWith("error infojava.lang.RuntimeException: xx"));
        // Without a reset, the last crash time recorded by the previous crash still stands.
        assertNull("a second crash within 10 s is not logged", crash(1, 7, text(100), false));
        // One character more, and the stored text is cut to 15000.
        assertEquals(15000, crash(1, 7, text(15004), true).length());

        // other engines: webview core, the trace cut to 5000, the X5 crash message, the no-info tail
        RuntimeException ex = text(6000);
        String extra = WebView.getCrashExtraMessage(RuntimeEnvironment.getApplication());
        // The expected value is built from the same pieces in the same order, so the
        // 5000-character cut counts the trace text alone, before the core prefix is added.
        assertEquals(AvgPrefs.getWebviewCore() + ("error info" + ex + "\n").substring(0, 5000) + "_" + extra + "no info_app crash",
                crash(2, 7, ex, true));

        assertNull("game id 0 is not logged", crash(1, 0, text(100), true));

        // the cause's frames under the crash's own header
        RuntimeException cause = new RuntimeException("inner");
        // A single frame, so exactly one line is expected under the header.
        cause.setStackTrace(new StackTraceElement[]{new StackTraceElement("C", "m", "F.java", 1)});
        // The outer exception carries this test's frames, yet only the cause's single frame is
        // expected after the outer header, and the cause's own header is not expected at all.
        assertEquals("error infojava.lang.RuntimeException: outer\nC.m(F.java:1)\n",
                crash(1, 7, new RuntimeException("outer", cause), true));

        // The seven calls above include the ones that wrote no log, so handing on does not depend
        // on logging.
        assertEquals("every crash is handed on to the previous handler", 7, handedOn.size());
    }

    /**
     * A crash with no frames whose trace text ("error info" + header + message + newline) has the
     * given length.
     */
    private static RuntimeException text(int length) {
        StringBuilder msg = new StringBuilder();
        // Pads with x until the total reaches the given length; a length below HEADER gives an
        // empty message.
        while (msg.length() < length - HEADER) {
            msg.append('x');
        }
        RuntimeException ex = new RuntimeException(msg.toString());
        // With no frames, the trace text is the header line alone.
        ex.setStackTrace(new StackTraceElement[0]);
        return ex;
    }

    /**
     * Returns the appErrorInfo of the crash log written, or null when none was.
     */
    private String crash(int engineType, int gameId, Throwable ex, boolean resetTime) {
        AvgPrefs.setLastGameId(gameId);
        AvgPrefs.setLastPlayEngineType(engineType);
        if (resetTime) {
            AvgPrefs.setLastCrashTime(0);
        }
        // Cleared before each crash, so any file found afterwards belongs to this crash.
        StorageUtils.clearCrashLogs();
        crashHandler.uncaughtException(Thread.currentThread(), ex);
        // listFiles returns null when the folder does not exist, which counts as no log.
        File[] files = new File(StorageUtils.getCrashDir()).listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        // The first file is read as one JSON object, with surrounding whitespace trimmed.
        JsonObject record = JsonParser.parseString(StorageUtils.readText(files[0]).trim()).getAsJsonObject();
        assertEquals(gameId, record.get("gameId").getAsInt());
        return record.get("appErrorInfo").getAsString();
    }
}
