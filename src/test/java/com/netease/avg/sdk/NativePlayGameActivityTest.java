/*
 * Robolectric test for the native-engine game screen, using the signed-in server from
 * GamePlayingActivityTest; no files are written, so close gets an empty list. The lifecycle is
 * driven step by step so that engine logging can be switched back on between create and start.
 * engineLine then reads what the engine received: its config, paths, user info and game id. The
 * test also checks that the engine follows pause and resume, and that the screen closes only
 * through the exit dialog.
 */
package com.netease.avg.sdk;

import static com.netease.avg.sdk.GamePlayingActivityTest.back;
import static com.netease.avg.sdk.GamePlayingActivityTest.checkEngineFollowsPauseAndResume;
import static com.netease.avg.sdk.GamePlayingActivityTest.resumedAt;
import static com.netease.avg.sdk.TestSupport.engineLine;
import static com.netease.avg.sdk.TestSupport.find;
import static com.netease.avg.sdk.TestSupport.idle;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.avg.sdk.util.StorageUtils;
import com.netease.avg.sdk.view.ExitConfirmDialog;

import org.cocos2dx.lib.AVGGameView;
import org.cocos2dx.lib.AVGHelper;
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

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class NativePlayGameActivityTest {
    private MockWebServer server;
    private ActivityController<NativePlayGameActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = GamePlayingActivityTest.startSignedIn();
    }

    @After
    public void tearDown() throws Exception {
        GamePlayingActivityTest.close(controller, Collections.emptyList(), server);
    }

    @Test
    public void playsGameInEngineAndClosesThroughExitDialog() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativePlayGameActivity.class)
                .putExtra(NativePlayGameActivity.GAME_ID, 7)
                .putExtra(NativePlayGameActivity.GAME_VERSION, 3);
        // Only create() runs here, instead of setup(), so that the engine log can be re-enabled
        // before the remaining lifecycle steps.
        controller = Robolectric.buildActivity(NativePlayGameActivity.class, intent).create();
        // onCreate ends by switching the engine's own log off; it is switched on again to keep
        // reading what the engine receives
        AVGHelper.setCocosEngineLogPrint(true);
        // These are the lifecycle steps setup() would otherwise have run after create.
        controller.start().postCreate(null).resume().visible();
        NativePlayGameActivity activity = controller.get();
        idle();

        // engineLine returns the text after the given prefix in the engine log; here that is the
        // config JSON built from the init values.
        String config = engineLine("initCocosEngine ");
        assertTrue(config, config.contains("\"appChannel\":\"manhua\"") && config.contains("\"appVersion\":\"1.2.6\""));
        String paths = engineLine("setupCocosEnginePath ");
        // The path argument starts with the engine dir under StorageUtils.rootDir, is split by
        // semicolons and ends with the save dir under the external files dir.
        assertTrue("engine path: " + paths, paths.startsWith(StorageUtils.rootDir + "AvgNetease/engine/avg_engine;")
                && paths.endsWith(activity.getExternalFilesDir(null).getPath() + "/save"));
        // Session "abc" and user 42 are the signed-in values, the same ones that appear as
        // NTES_SESS and AVG_USER cookies on the web screen.
        assertEquals("abc 42", engineLine("setUserInfo "));
        assertEquals("7", engineLine("setGameId "));
        // An empty string means the line was logged with nothing after the prefix.
        assertEquals("", engineLine("engine runs, game 7"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(AVGGameView.getInstance(), content.getChildAt(0));

        checkEngineFollowsPauseAndResume(controller);

        // the first press within 800 ms of the resume time only counts; the time is set to now so
        // the window (on the wall clock) can't lapse on a slow machine
        resumedAt(activity, NativePlayGameActivity.class, "mOnResumeTime", System.currentTimeMillis());
        // The first press falls inside the 800 ms window and opens no dialog; the second press
        // shows the exit dialog.
        back(activity);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ExitConfirmDialog);
        back(activity);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitConfirmDialog && exit.isShowing());
        // Pressing "退出" closes the engine for game 7 and finishes the activity.
        find(exit.getWindow().getDecorView(), TextView.class, "退出").performClick();
        idle();
        assertEquals("", engineLine("closeCocosEngine, game 7"));
        assertTrue(activity.isFinishing());
    }
}
