/*
 * Runs AVGHelper's engine calls together with an AVGGameView in a 900x400 landscape activity:
 * init, engine paths, user info and game id, then the cover bars drawn from the first engine
 * path's background images, the black background under the viewport, and closing. Each engine call
 * is checked through the lines logged under the "engine" tag. setUp clears that log and, if the
 * engine library is already loaded, turns engine logging back on. tearDown destroys any
 * AVGGameView instance so the next test starts without one.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AVGHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        ShadowLog.clear();
        try {
            // An earlier test may have turned the engine log off.
            AVGHelper.setCocosEngineLogPrint(true);
        } catch (UnsatisfiedLinkError notLoadedYet) {
            // Not loaded yet: initCocosEngine loads it, with its log on.
        }
    }

    @After
    public void tearDown() {
        if (AVGGameView.getInstance() != null) {
            AVGGameView.getInstance().onDestroy();
        }
    }

    /**
     * Message text of each "engine" line logged since setUp cleared the log.
     */
    private static List<String> engineLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    @Config(qualifiers = "w900dp-h400dp-land")
    public void engineGetsConfigPathsAndUserShowsCoverBarsAndBlackBgAndCloses() throws Exception {
        File engine = tmp.newFolder("engine");
        File bg = new File(engine, "resource/images/bg");
        assertTrue(bg.mkdirs());
        // A 3x1 horizontal and a 1x3 vertical image let the test tell which one a bar shows from
        // its intrinsic width.
        ImageIO.write(new BufferedImage(3, 1, BufferedImage.TYPE_INT_RGB), "png", new File(bg, "singleGameBg_horizontal"));
        ImageIO.write(new BufferedImage(1, 3, BufferedImage.TYPE_INT_RGB), "png", new File(bg, "singleGameBg_vertical"));
        // Paths are joined with ';'; the first, the engine folder, is where the bar images are
        // read from.
        String paths = engine.getPath() + ";" + tmp.getRoot().getPath();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);

        assertTrue(AVGHelper.initCocosEngine("{\"gameId\":7}"));
        assertTrue(AVGHelper.setupCocosEnginePath(paths));
        AVGHelper.setUserInfo("sid", 42);
        AVGHelper.setGameId(7);
        AVGGameView view = new AVGGameView(activity);
        container.addView(view);
        // Idling the main looper runs the posted layout work, so the bars exist before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> log = engineLog();
        assertTrue(log.toString(), log.contains("initCocosEngine {\"gameId\":7}"));
        assertTrue(log.toString(), log.contains("setupCocosEnginePath " + paths));
        assertTrue(log.toString(), log.contains("setUserInfo sid 42"));

        // Landscape 900x400: the 16:9 viewport is 711 wide at x 94, so bars of 95 left and right,
        // showing the horizontal image of the first engine path.
        List<ImageView> bars = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ImageView) {
                bars.add((ImageView) view.getChildAt(i));
            }
        }
        assertEquals(2, bars.size());
        int[] gravities = {Gravity.LEFT, Gravity.RIGHT};
        for (int i = 0; i < 2; i++) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bars.get(i).getLayoutParams();
            assertEquals(gravities[i], params.gravity);
            // The 900 - 711 = 189 spare pixels split in two give 94.5, so the viewport starts at
            // 94 and each bar is 95 wide.
            assertEquals(95, params.width);
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
            // Width 3 means the 3x1 horizontal image, the one used in landscape.
            assertEquals(3, bars.get(i).getDrawable().getIntrinsicWidth());
        }

        // A black view under the viewport, from the top edge, in a holder added above the bars.
        view.addBlackBgImage();
        shadowOf(Looper.getMainLooper()).idle();
        // The holder is the last child added, after the bars; the black view is its first child.
        View black = ((FrameLayout) view.getChildAt(view.getChildCount() - 1)).getChildAt(0);
        FrameLayout.LayoutParams blackParams = (FrameLayout.LayoutParams) black.getLayoutParams();
        // Margins 94 and 0 with size 711x400: the viewport rectangle at full height.
        assertArrayEquals(new int[] {94, 0, 711, 400},
                new int[] {blackParams.leftMargin, blackParams.topMargin, blackParams.width, blackParams.height});
        assertEquals(Color.BLACK, ((ColorDrawable) black.getBackground()).getColor());

        AVGHelper.closeCocosEngine();
        assertTrue(view.willCloseCocosEngine());
        // Closing leaves the stored engine paths empty and logs the game id set earlier.
        assertEquals("", AVGHelper.getEnginePaths());
        assertTrue(engineLog().toString(), engineLog().contains("closeCocosEngine, game 7"));
    }
}
