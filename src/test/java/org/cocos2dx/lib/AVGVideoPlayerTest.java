package org.cocos2dx.lib;

import static com.netease.avg.sdk.TestSupport.advance;
import static com.netease.avg.sdk.TestSupport.mp3;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.widget.FrameLayout;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.FileDataSource;

import java.io.File;
import java.lang.reflect.Field;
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
        media = mp3(tmp.newFile("v.mp3")); // 1200 ms of media
    }

    private AVGVideoPlayer player(boolean fullScreen, boolean keepRatio, int viewWidth, int viewHeight) {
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
        assertEquals(400, player.getCurrentPosition());

        // Backgrounded while paused: tracks saved and disabled; the surface coming back resumes
        // playback and restores them.
        ExoPlayer exo = (ExoPlayer) field(player, "mPlayer");
        exo.setSelectedTrack(AVGVideoPlayer.TYPE_AUDIO, 2);
        player.setBackgrounded(true);
        player.setBackgrounded(true); // a second call must not overwrite the saved tracks
        assertEquals(AVGVideoPlayer.TRACK_DISABLED, exo.getSelectedTrack(AVGVideoPlayer.TYPE_VIDEO));
        assertEquals(AVGVideoPlayer.TRACK_DISABLED, exo.getSelectedTrack(AVGVideoPlayer.TYPE_AUDIO));
        player.mSHCallback.surfaceCreated(player.getHolder());
        assertTrue(player.isPlaying());
        assertEquals(0, exo.getSelectedTrack(AVGVideoPlayer.TYPE_VIDEO));
        assertEquals(2, exo.getSelectedTrack(AVGVideoPlayer.TYPE_AUDIO));
        advance(100);
        assertEquals(500, player.getCurrentPosition());

        player.stop();
        player.play();
        assertTrue(player.isStopped());
        player.destory();
        assertTrue(player.isReleased());
    }

    @Test
    public void fixSizeKeepsRatioInsideTheViewOrFillsIt() throws Exception {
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
            player.play();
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
    public void endedVideoRestartsOnlyByReplayOrLoop() {
        // Renderers over a source of known duration (1200 ms), so the player reaches its end.
        AVGVideoRendererBuilder timed = new AVGVideoRendererBuilder() {
            @Override
            public void buildRenderers(AVGVideoPlayer player) {
                ExtractorSampleSource source = new ExtractorSampleSource(Uri.fromFile(media),
                        new FileDataSource(), new DefaultAllocator(1024), 1024, new Mp3Extractor());
                player.onRenderers(new TrackRenderer[] {
                        new MediaCodecVideoTrackRenderer(activity, source, MediaCodecSelector.DEFAULT, 1, 0, null, null, 0),
                        new MediaCodecAudioTrackRenderer(source, MediaCodecSelector.DEFAULT)});
            }

            @Override
            public void cancel() {
            }

            @Override
            public MediaCodecVideoTrackRenderer getVideoRenderer() {
                return null;
            }
        };
        AVGVideoPlayer player = new AVGVideoPlayer(activity, timed, 1f, false, false, 0, 0, 320, 180, 1280, 800);
        final List<Integer> reported = new ArrayList<>();
        player.setListener(new AVGVideoPlayer.Listener() {
            @Override
            public void onStateChanged(AVGVideoPlayer p, boolean playWhenReady, int playbackState) {
                reported.add(playbackState);
            }

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onClick(AVGVideoPlayer p) {
            }
        });

        player.play();
        advance(1200);
        assertTrue(player.isEnded());
        assertTrue(reported.contains(AVGVideoPlayer.STATE_ENDED));
        player.play();
        assertTrue(player.isEnded());

        player.replay();
        advance(300);
        assertTrue(player.isPlaying());
        assertEquals(300, player.getCurrentPosition());

        player.setLooping(true);
        advance(900 + 200);
        assertTrue(player.isPlaying());
        assertEquals(200, player.getCurrentPosition());
    }
}
