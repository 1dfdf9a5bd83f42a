/*
 * Tests AVGVideoPlayer on a hand-built 1200 ms MP4 inside an activity. It checks the layout before
 * and after the video size is known and play and pause timing under TestSupport.advance. It also
 * checks that ExoPlayer tracks are saved and restored around backgrounding, and covers the end,
 * replay, looping, stop and error delivery. player() builds every instance at offset 10,20 with a
 * requested view size and a 1280x800 full-screen size, and layout() reads back the margins plus
 * the private visible width and height. Private fields are looked up by name through reflection,
 * so renaming mPlayer, mVisibleWidth or mVisibleHeight breaks these tests.
 */
package org.cocos2dx.lib;

import static com.netease.avg.sdk.TestSupport.advance;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AVGVideoPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private File media;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An MP4 of 1200 ms: ftyp, then moov holding a version 0 mvhd (timescale 90000, duration 108000).
        ByteBuffer mp4 = ByteBuffer.allocate(16 + 8 + 108);
        mp4.putInt(16).put("ftypisom".getBytes()).putInt(0);
        mp4.putInt(8 + 108).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0)
                .putInt(0).putInt(0).putInt(90000).putInt(108000);
        media = Files.write(tmp.newFile("v.mp4").toPath(), mp4.array()).toFile();
    }

    private AVGVideoPlayer player(boolean fullScreen, boolean keepRatio, int viewWidth, int viewHeight) {
        // Each player is built the same way apart from its flags and view size; the expected
        // layouts below rely on the 10,20 offset and the 1280x800 full-screen size.
        return new AVGVideoPlayer(activity, new AVGVideoExtractorRendererBuilder(activity, "avg", media.getPath()),
                0.5f, fullScreen, keepRatio, 10, 20, viewWidth, viewHeight, 1280, 800);
    }

    private static Object field(Object target, String name) throws Exception {
        Field field = AVGVideoPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** left and top margins, visible width and height. */
    private static int[] layout(AVGVideoPlayer player) throws Exception {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) player.getLayoutParams();
        return new int[] {params.leftMargin, params.topMargin,
                (Integer) field(player, "mVisibleWidth"), (Integer) field(player, "mVisibleHeight")};
    }

    @Test
    public void laysOutPlaysPausesRestoresTracksAfterBackgroundAndStops() throws Exception {
        AVGVideoPlayer player = player(false, true, 800, 600);
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        parent.addView(player);
        // Video size not known yet: the requested rectangle.
        assertArrayEquals(new int[] {10, 20, 800, 600}, layout(player));

        player.play();
        advance(400);
        assertTrue(player.isPlaying());
        assertEquals(400, player.getCurrentPosition());

        player.pause();
        advance(1000);
        assertTrue(player.isPaused());
        // The position stays at 400 through 1000 ms of paused time.
        assertEquals(400, player.getCurrentPosition());

        // Backgrounded while paused: tracks saved and disabled; the surface coming back resumes
        // playback and restores them.
        ExoPlayer exo = (ExoPlayer) field(player, "mPlayer");
        // Audio track 2 gives the restore a non-default value to bring back; video is expected
        // back on track 0.
        exo.setSelectedTrack(AVGVideoPlayer.TYPE_AUDIO, 2);
        player.setBackgrounded(true);
        player.setBackgrounded(true); // a second call must not overwrite the saved tracks
        assertEquals(AVGVideoPlayer.TRACK_DISABLED, exo.getSelectedTrack(AVGVideoPlayer.TYPE_VIDEO));
        assertEquals(AVGVideoPlayer.TRACK_DISABLED, exo.getSelectedTrack(AVGVideoPlayer.TYPE_AUDIO));
        // The surface callback is called by hand, as when the surface comes back after the app was
        // in the background.
        player.mSHCallback.surfaceCreated(player.getHolder());
        assertTrue(player.isPlaying());
        assertEquals(0, exo.getSelectedTrack(AVGVideoPlayer.TYPE_VIDEO));
        assertEquals(2, exo.getSelectedTrack(AVGVideoPlayer.TYPE_AUDIO));
        advance(100);
        // 400 before the pause plus 100 now: the paused and background time never counted.
        assertEquals(500, player.getCurrentPosition());

        player.stop();
        player.play();
        // As with audio, play after stop leaves it stopped; destory then releases it.
        assertTrue(player.isStopped());
        player.destory();
        assertTrue(player.isReleased());
    }

    @Test
    public void fixSizeKeepsRatioInsideTheViewOrFillsIt() throws Exception {
        // Wider case: 1080 * 800 / 1920 = 450 high, top 20 + (600 - 450) / 2 = 95. Taller case:
        // 1080 * 600 / 1920 = 337.5, left 10 + (800 - 337) / 2 = 241.5, with fractions dropped.
        // Full screen: 1080 * 1280 / 1920 = 720 high, top (800 - 720) / 2 = 40.
        int[][] cases = {
                // fullScreen, keepRatio, view w, h, video w, h, expected left, top, width, height
                {0, 1, 800, 600, 1920, 1080, 10, 95, 800, 450},   // wider video: full width, centred vertically
                {0, 1, 800, 600, 1080, 1920, 241, 20, 337, 600},  // taller video: full height, centred horizontally
                {0, 0, 800, 600, 1920, 1080, 10, 20, 800, 600},   // no keep ratio: the view
                {0, 1, 0, 600, 1920, 1080, 10, 20, 1920, 1080},   // zero view width: the video's own size
                {1, 1, 800, 600, 1920, 1080, 0, 40, 1280, 720},   // full screen: ratio kept in 1280x800 at 0,0
                {0, 1, 800, 600, 0, 0, 10, 20, 800, 600},         // zero video size ignored: the view
        };
        for (int[] c : cases) {
            AVGVideoPlayer player = player(c[0] == 1, c[1] == 1, c[2], c[3]);
            // play() comes first because a player that hasn't played isn't laid out again, as the
            // idle case below shows.
            player.play();
            // Width and height from the case, with no rotation and a pixel ratio of 1.
            player.onVideoSizeChanged(c[4], c[5], 0, 1f);
            player.fixVideoSize();
            assertArrayEquals(new int[] {c[6], c[7], c[8], c[9]}, layout(player));
        }

        // Not laid out again before it plays.
        AVGVideoPlayer idle = player(false, true, 800, 600);
        idle.onVideoSizeChanged(1920, 1080, 0, 1f);
        idle.fixVideoSize();
        assertArrayEquals(new int[] {10, 20, 800, 600}, layout(idle));
    }

    @Test
    public void endedVideoRestartsOnlyByReplayOrLoopAndErrorsReachTheListener() {
        // The app's builder reads the MP4's duration, so the player reaches its end.
        AVGVideoPlayer player = player(false, false, 320, 180);
        final List<Integer> reported = new ArrayList<>();
        final List<Exception> errors = new ArrayList<>();
        player.setListener(new AVGVideoPlayer.Listener() {
            @Override
            public void onStateChanged(AVGVideoPlayer p, boolean playWhenReady, int playbackState) {
                reported.add(playbackState);
            }

            @Override
            public void onError(Exception e) {
                errors.add(e);
            }

            @Override
            public void onClick(AVGVideoPlayer p) {
            }
        });

        player.play();
        advance(1200);
        assertTrue(player.isEnded());
        assertTrue(reported.contains(AVGVideoPlayer.STATE_ENDED));
        // play on an ended video doesn't restart it; only replay or looping does.
        player.play();
        assertTrue(player.isEnded());

        player.replay();
        advance(300);
        assertTrue(player.isPlaying());
        assertEquals(300, player.getCurrentPosition());

        player.setLooping(true);
        // Replay stood at 300; 900 more reaches 1200, and with looping on the video starts over
        // and plays 200 more.
        advance(900 + 200);
        assertTrue(player.isPlaying());
        assertEquals(200, player.getCurrentPosition());

        ExoPlaybackException failure = new ExoPlaybackException();
        // The error callback is called directly; the listener must receive this same exception
        // object, checked by identity.
        player.onPlayerError(failure);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0) == failure);
    }
}
