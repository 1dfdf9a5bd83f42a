/*
 * Tests game saves and engine localStorage through commands sent to cpp2SDKWithCmdHandler, reading
 * each answer from the "engine" log through TestSupport.answer. setUp marks external storage
 * mounted with 100000 free blocks, clears DaoManager's session by reflection and prepares prefs,
 * toasts, the SDK utilities and the Cocos engine for game 12; tearDown clears the session again so
 * none carries over. An answer's "response" holds either a plain value or a JSON string that
 * askJson parses to read status and data. Only the first test starts the SDK and signs in through
 * a short-lived local server, then signs in as a second user to check saves are kept apart.
 */
package com.netease.avg.sdk.util;

import static com.netease.avg.sdk.TestSupport.answer;
import static com.netease.avg.sdk.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.netease.avg.sdk.AvgSdkUtils;
import com.netease.avg.sdk.NTAvg;
import com.netease.avg.sdk.TestSupport;
import com.netease.avg.sdk.db.DaoManager;

import org.cocos2dx.lib.AVGHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockWebServer;

/** Game saves and engine localStorage, as the engine asks for them through cpp2SDKWithCmdHandler. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveHelperTest {

    @Before
    public void setUp() throws Exception {
        ShadowLog.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        freeBlocks(100000); // 400 MB
        useSession(null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the parts of NTAvg.init the saves use, then the game setup of BasePlayingFragment
        AvgPrefs.init(activity);
        ToastUtils.init(activity);
        AvgSdkUtils.init(activity);
        AVGHelper.initCocosEngine("{\"gameId\":12}");
        AvgSdkUtils.initGameInfo(12, 3);
    }

    @After
    public void tearDown() throws Exception {
        useSession(null);
    }

    private static void freeBlocks(int blocks) {
        // Total, free and available blocks are all set to the same count; 100000 blocks giving 400
        // MB means blocks of 4096 bytes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    /**
     * Writes DaoManager's private daoSession field; null leaves the manager with no session.
     */
    private static void useSession(DaoManager.DaoSession session) throws Exception {
        Field field = DaoManager.class.getDeclaredField("daoSession");
        field.setAccessible(true);
        field.set(DaoManager.getInstance(), session);
    }

    /** The response the engine gets for the command, waiting for its answer. */
    private static JsonElement ask(String cmd, String requestId, String json) throws Exception {
        AvgSdkUtils.cpp2SDKWithCmdHandler(cmd, requestId, json);
        // answer polls the engine log for "SDK2CppCommendApi cmd requestId ", so each call in a
        // test uses its own requestId to avoid matching an earlier answer.
        return answer(cmd, requestId).get("response");
    }

    private static JsonElement askJson(String cmd, String requestId, String json) throws Exception {
        return JsonParser.parseString(ask(cmd, requestId, json).getAsString());
    }

    /**
     * save("s1", "img-1", "payload-1") gives saveName "name s1", which the list test checks.
     */
    private static String save(String id, String image, String payload) {
        return "{\"saveId\":\"" + id + "\",\"image\":\"" + image + "\",\"save\":\"" + payload
                + "\",\"saveName\":\"name " + id + "\",\"isAuto\":0,\"isZip\":1,\"createTime\":1,\"modifyTime\":2,\"index\":3}";
    }

    private static int status(JsonElement answer) {
        return answer.getAsJsonObject().get("status").getAsInt();
    }

    /** Signs in through NTAvg.loginIn at a local server that gives uid 1000x the user id 500x. */
    private static void signIn(String uid) throws Exception {
        // The server answers user id uid minus 5000, so "10001" signs in as 5001; it is stopped
        // once the login result arrives.
        MockWebServer server = TestSupport.serve(r -> TestSupport.ok("{\"id\":" + (Integer.parseInt(uid) - 5000)
                + ",\"hostId\":\"h\",\"matrixAid\":1}"));
        List<Boolean> results = new CopyOnWriteArrayList<>();
        NTAvg.loginIn(uid, "s", results::add);
        TestSupport.waitFor(() -> results.size() == 1);
        TestSupport.stop(server);
    }

    @Test
    public void twoSavesOfAGameAreListedWithoutPayloadsReadBackWholeAndKeptFromAnotherUser() throws Exception {
        TestSupport.startSdk();
        signIn("10001");
        assertEquals(200, status(askJson("saveGameToLocalStorage", "w1", save("s1", "img-1", "payload-1"))));
        assertEquals(200, status(askJson("saveGameToLocalStorage", "w2", save("s2", "img-2", "payload-2"))));

        JsonElement list = askJson("getGameSaveList", "l1", "");
        assertEquals(200, status(list));
        JsonArray saves = list.getAsJsonObject().getAsJsonArray("data");
        assertEquals(2, saves.size());
        for (JsonElement e : saves) {
            String id = e.getAsJsonObject().get("saveId").getAsString();
            // saveId "s2" gives "img-2": substring(1) strips the "s".
            assertEquals("img-" + id.substring(1), e.getAsJsonObject().get("image").getAsString());
            assertEquals("name " + id, e.getAsJsonObject().get("saveName").getAsString());
            // The list entries carry an empty save, the payload only coming from getGameSave.
            assertEquals("", e.getAsJsonObject().get("save").getAsString());
        }

        JsonElement one = askJson("getGameSave", "r1", "{\"saveId\":\"s2\"}");
        assertEquals(200, status(one));
        assertEquals("payload-2", one.getAsJsonObject().getAsJsonObject("data").get("save").getAsString());

        // another user signed in on this device sees none of them
        signIn("10002");
        // "10002" signs in as user 5002, whose list should not include the first user's two saves.
        assertEquals(0, askJson("getGameSaveList", "l2", "").getAsJsonObject().getAsJsonArray("data").size());
    }

    @Test
    public void archiveAnswersForMissingSaveEmptyListAndLowStorage() throws Exception {
        // No SDK start or sign-in here, so a missing save answers 500 from a bare setup.
        assertEquals(500, status(askJson("getGameSave", "m1", "{\"saveId\":\"none\"}")));

        JsonElement empty = askJson("getGameSaveList", "m2", "");
        assertEquals(200, status(empty));
        assertEquals(0, empty.getAsJsonObject().getAsJsonArray("data").size());

        freeBlocks(1000); // 4 MB, under the 20 MB needed
        assertEquals(500, status(askJson("saveGameToLocalStorage", "m3", save("s3", "i", "p"))));
        // idle() runs the posted toast so its text can be read.
        idle();
        assertEquals("容量空间不足，请清理空间", ShadowToast.getTextOfLatestToast());
        // The refused save leaves nothing behind in the list.
        assertEquals(0, askJson("getGameSaveList", "m4", "").getAsJsonObject().getAsJsonArray("data").size());
    }

    @Test
    public void localStorageKeepsAValueInTheDatabaseUntilRemovedAndRefusesAnEmptyKey() throws Exception {
        assertTrue(ask("avgLocalStorageSetItem", "k1", "{\"key\":\"hp\",\"value\":\"42\"}").getAsBoolean());
        // a new helper on the same database, as after a restart
        useSession(new DaoManager.DaoSession(RuntimeEnvironment.getApplication()));
        assertEquals("42", ask("avgLocalStorageGetItem", "k2", "{\"key\":\"hp\"}").getAsString());

        assertTrue(ask("avgLocalStorageRemoveItem", "k3", "{\"key\":\"hp\"}").getAsBoolean());
        // A removed key reads back as an empty string.
        assertEquals("", ask("avgLocalStorageGetItem", "k4", "{\"key\":\"hp\"}").getAsString());

        // An empty key is refused with false, and reading it gives an empty string.
        assertFalse(ask("avgLocalStorageSetItem", "k5", "{\"key\":\"\",\"value\":\"x\"}").getAsBoolean());
        assertEquals("", ask("avgLocalStorageGetItem", "k6", "{\"key\":\"\"}").getAsString());
    }
}
