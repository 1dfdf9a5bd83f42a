/*
 * Exercises AVGAudioPlayer on a 1200 ms MP3 made by TestSupport.mp3, moving time with
 * TestSupport.advance. It covers play, pause, resume, the end, replay and stop, and the pending
 * state requests AVGAudioHelper keeps per audio id and file path, which a player applies when
 * play() is called. create builds each player from the same file, adds every reported playback
 * state to one shared list and fails the test on any error. Positions are checked in exact
 * milliseconds of advanced time.
 */
package org.cocos2dx.lib;

import static com.netease.avg.sdk.TestSupport.advance;
import static com.netease.avg.sdk.TestSupport.mp3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AVGAudioPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File mp3;
    /**
     * Shared by every player a test creates; the first test reads it to see that pause and resume
     * report nothing and that each end adds exactly one STATE_ENDED.
     */
    private final List<Integer> reported = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mp3 = mp3(tmp.newFile("a.mp3")); // 1200 ms
    }

    private AVGAudioPlayer create(int audioId) {
        AVGAudioPlayer player = AVGAudioPlayer.create(
                new AVGAudioExtractorRendererBuilder(RuntimeEnvironment.getApplication(), Uri.fromFile(mp3)));
        player.setAudioId(audioId);
        player.setListener(new AVGAudioPlayer.Listener() {
            @Override
            public void onStateChanged(AVGAudioPlayer p, boolean playWhenReady, int playbackState) {
                reported.add(playbackState);
            }

            @Override
            public void onError(Exception e) {
                // Throwing here turns any playback error into a test failure.
                throw new AssertionError(e);
            }
        });
        return player;
    }

    @Test
    public void playsPausesResumesReportsEndReplaysAndStops() throws Exception {
        AVGAudioPlayer player = create(1);
        assertEquals(1200, player.getDuration());
        assertEquals(mp3.getPath(), player.getAudioFilePath());

        player.setVolume(0.25f);
        player.play();
        advance(500);
        assertTrue(player.isPlaying());
        assertEquals(500, player.getCurrentPosition());
        assertEquals(0.25f, player.getVolume(), 0f);

        player.pause();
        // 2000 ms would run past the 1200 ms end if the clock still counted, so a position still
        // at 500 shows that playback held.
        advance(2000);
        assertTrue(player.isPaused());
        assertEquals(500, player.getCurrentPosition());
        assertEquals(0, reported.size());

        player.resume();
        // 500 + 700 = 1200 reaches the end: one STATE_ENDED, with the position left at the
        // duration.
        advance(700);
        assertEquals(Arrays.asList(AVGAudioPlayer.STATE_ENDED), reported);
        assertEquals(1200, player.getCurrentPosition());

        // An ended audio replays from the start (the engine does so for a looping one).
        player.replay();
        advance(300);
        assertTrue(player.isPlaying());
        assertEquals(300, player.getCurrentPosition());
        // 300 + 900 = 1200 ends the replay, adding a second STATE_ENDED.
        advance(900);
        assertEquals(Arrays.asList(AVGAudioPlayer.STATE_ENDED, AVGAudioPlayer.STATE_ENDED), reported);

        player.stop();
        // play after stop doesn't restart the audio: the player stays stopped.
        player.play();
        assertTrue(player.isStopped());
    }

    @Test
    public void pendingStateFromHelperIsAppliedOnPlay() throws Exception {
        String path = mp3.getPath();

        // 0 pause: marked paused without starting; resume starts it. A later request replaces
        // an earlier one.
        AVGAudioHelper.setNeedChangeStateAudio(10, path, 1, 0);
        AVGAudioHelper.setNeedChangeStateAudio(10, path, 0, 0);
        AVGAudioPlayer paused = create(10);
        paused.play();
        advance(300);
        assertTrue(paused.isPaused());
        // Still 0 after 300 ms: the pending pause kept playback from starting.
        assertEquals(0, paused.getCurrentPosition());
        paused.resume();
        advance(300);
        assertEquals(300, paused.getCurrentPosition());

        // The request was taken once: the next player of that audio plays.
        AVGAudioPlayer again = create(10);
        again.play();
        assertTrue(again.isPlaying());

        // 1 stop and 4 unload: stopped for good.
        for (int state : new int[] {1, 4}) {
            // Each round sets a new request for id 11, and that round's fresh player takes it.
            AVGAudioHelper.setNeedChangeStateAudio(11, path, state, 0);
            AVGAudioPlayer stopped = create(11);
            stopped.play();
            assertTrue(stopped.isStopped());
        }

        // 2 volume: set, then it plays.
        AVGAudioHelper.setNeedChangeStateAudio(12, path, 2, 0.3f);
        AVGAudioPlayer louder = create(12);
        louder.play();
        // Ten ms lets playback begin, so it is playing with the pending volume of 0.3 applied.
        advance(10);
        assertTrue(louder.isPlaying());
        assertEquals(0.3f, louder.getVolume(), 0f);

        // A request for the same id but another file is not this audio's.
        AVGAudioHelper.setNeedChangeStateAudio(13, path + ".other", 1, 0);
        AVGAudioPlayer other = create(13);
        other.play();
        assertTrue(other.isPlaying());
        // Player 13 never took this request, so it is removed here and nothing stays pending in
        // the static helper for later tests.
        AVGAudioHelper.removeNeedChangeStateAudio(13, path + ".other");
    }
}
