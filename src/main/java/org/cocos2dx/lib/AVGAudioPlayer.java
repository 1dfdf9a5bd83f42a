/*
 * Plays one audio file through an ExoPlayer with a single renderer, keeping its own simpler audio
 * state on top of ExoPlayer's playback state. The constructor creates the ExoPlayer, registers
 * this object as its listener and asks the renderer builder to build; the extractor builder calls
 * back onRenderers, which prepares the player. play, pause, resume, replay and stop move
 * mAudioState between idle, playing, paused, ended and stopped, and stop releases the ExoPlayer
 * for good. ExoPlayer state callbacks go through maybeReportPlayerState, which marks the track
 * ended and notifies the listener.
 */
package org.cocos2dx.lib;

import android.media.MediaCodec;
import android.util.Log;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.Format;

import java.io.IOException;

public class AVGAudioPlayer implements ExoPlayer.Listener {
    private static final String TAG = "avg";

    // Audio states
    public static final int AUDIO_STATE_IDLE = 0;
    public static final int AUDIO_STATE_PLAYING = 1;
    public static final int AUDIO_STATE_PAUSED = 2;
    public static final int AUDIO_STATE_STOPED = 3;
    public static final int AUDIO_STATE_ENDED = 5;

    // ExoPlayer states
    public static final int STATE_IDLE = ExoPlayer.STATE_IDLE;
    public static final int STATE_PREPARING = ExoPlayer.STATE_PREPARING;
    public static final int STATE_BUFFERING = ExoPlayer.STATE_BUFFERING;
    public static final int STATE_READY = ExoPlayer.STATE_READY;
    public static final int STATE_ENDED = ExoPlayer.STATE_ENDED;

    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;

    public static final int RENDERER_COUNT = 1;
    public static final int TYPE_AUDIO = 1;
    /**
     * Message code ExoPlayer forwards to the audio renderer; setVolume sends the float gain as its
     * payload.
     */
    public static final int MSG_SET_VOLUME = MediaCodecAudioTrackRenderer.MSG_SET_VOLUME;

    public static final int TRACK_DEFAULT = 0;
    public static final int TRACK_DISABLED = -1;

    private static final int MIN_BUFFER_MS = 1000;
    private static final int MIN_REBUFFER_MS = 5000;

    /**
     * onStateChanged is only called when playback reaches the end; onError receives every
     * ExoPlayer error.
     */
    public interface Listener {
        void onStateChanged(AVGAudioPlayer player, boolean playWhenReady, int playbackState);
        void onError(Exception e);
    }

    public interface InfoListener {
        void onAvailableRangeChanged(int sourceId, TimeRange availableRange);
        void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);
        void onDroppedFrames(int count, long elapsed);
        void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs);
        void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);
        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
        void onAudioFormatEnabled(Format format, int trigger, long mediaTimeMs);
    }

    public interface InternalErrorListener {
        void onLoadError(int sourceId, IOException e);
        void onRendererInitializationError(Exception e);
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);
        void onAudioTrackWriteError(AudioTrack.WriteException e);
        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
        void onCryptoError(MediaCodec.CryptoException e);
        void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);
        void onDrmSessionManagerError(Exception e);
    }

    private Listener mListener = null;

    /**
     * Holds one of the AUDIO_STATE_* values; changed by the control methods and by
     * maybeReportPlayerState.
     */
    private int mAudioState;
    private String mAudioFilePath;
    /**
     * Key used to look up pending state changes in AVGAudioHelper; stays 0 until setAudioId is
     * called.
     */
    private int mAudioId = 0;
    /**
     * Last volume actually sent to the renderer, starting at full gain 1.
     */
    private float mVolume = 1;
    private boolean mIsLoop = false;

    private final AVGAudioRendererBuilder mRendererBuilder;
    private final ExoPlayer mPlayer;

    /**
     * Records whether the renderer is unbuilt, being built or built; getPlaybackState uses it to
     * mask ExoPlayer's own idle state.
     */
    private int mRendererBuildingState;
    /**
     * These two hold the last pair seen by maybeReportPlayerState, so it can tell whether anything
     * changed.
     */
    private int mLastReportedPlaybackState;
    private boolean mLastReportedPlayWhenReady;

    public AVGAudioPlayer(AVGAudioRendererBuilder rendererBuilder) {
        mRendererBuilder = rendererBuilder;
        // ExoPlayer gets one renderer slot and waits for at least 1000 ms of buffered audio before
        // starting and 5000 ms after a rebuffer.
        mPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT, MIN_BUFFER_MS, MIN_REBUFFER_MS);
        mPlayer.addListener(this);
        mLastReportedPlaybackState = STATE_IDLE;
        mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        mAudioState = AUDIO_STATE_IDLE;
        // mLastReportedPlayWhenReady also starts false, so the first report can only differ by
        // playback state.
        setPlayWhenReady(false);
        // Build the renderers.
        prepare();
    }

    public static AVGAudioPlayer create(AVGAudioRendererBuilder rendererBuilder) {
        Log.d(TAG, "AVGAudioPlayer, create()");
        return new AVGAudioPlayer(rendererBuilder);
    }

    public static void setStaticObjectsToNull() {
        Log.d(TAG, "AVGAudioPlayer, setStaticObjectsToNull()");
    }

    public void play() {
        Log.d(TAG, "AVGAudioPlayer, play(), mAudioState : " + mAudioState);
        // STOPED is terminal because stop() has already released the ExoPlayer, so a new player
        // must be created instead. An ENDED track restarts only through replay().
        if (mAudioState == AUDIO_STATE_PLAYING || mAudioState == AUDIO_STATE_STOPED || mAudioState == AUDIO_STATE_ENDED)
            return;

        // Apply a state change that was requested before the player was ready
        AVGAudioState audioState = AVGAudioHelper.removeNeedChangeStateAudio(mAudioId, mAudioFilePath);
        // State code 0 means pause: the track is not started but is marked paused, so a later
        // resume() starts it.
        if (audioState != null && audioState.state == 0) {
            Log.d(TAG, "AVGAudioPlayer, play(), removeNeedChangeStateAudio, need pause, mAudioId : " + mAudioId);
            mAudioState = AUDIO_STATE_PAUSED;
            return;
        } else if (audioState != null && audioState.state == 1) {
            // State code 1 stops this player and removes it through AVGAudioHelper instead of
            // playing.
            Log.d(TAG, "AVGAudioPlayer, play(), removeNeedChangeStateAudio, need stop, mAudioId : " + mAudioId);
            stop();
            AVGAudioHelper.removeAudioPlayer(mAudioId);
            return;
        } else if (audioState != null && audioState.state == 2) {
            // State code 2 applies the stored volume and then falls through to start playback; the
            // volume is dropped if the renderer is not built yet.
            Log.d(TAG, "AVGAudioPlayer, play(), removeNeedChangeStateAudio, need set volume, mAudioId : " + mAudioId);
            setVolume(audioState.volume);
        } else if (audioState != null && audioState.state == 4) {
            // State code 4 is handled like code 1: the player is stopped and removed.
            Log.d(TAG, "AVGAudioPlayer, play(), removeNeedChangeStateAudio, need unload, mAudioFilePath : " + mAudioFilePath);
            stop();
            AVGAudioHelper.removeAudioPlayer(mAudioId);
            return;
        }

        // playWhenReady lets ExoPlayer start once it has buffered enough; mAudioState says playing
        // at once, before any sound is heard.
        mPlayer.setPlayWhenReady(true);
        mAudioState = AUDIO_STATE_PLAYING;
    }

    public void replay() {
        Log.d(TAG, "AVGAudioPlayer, replay(), mAudioState : " + mAudioState);
        if (mAudioState != AUDIO_STATE_ENDED)
            return;

        // Seeking to 0 rewinds the ended track; mAudioState stays playing until the next ended
        // report.
        mPlayer.seekTo(0);
        mPlayer.setPlayWhenReady(true);
        mAudioState = AUDIO_STATE_PLAYING;
    }

    public void pause() {
        Log.d(TAG, "AVGAudioPlayer, pause(), mAudioState : " + mAudioState);
        // Only a playing track can pause; calls in any other state are ignored.
        if (mAudioState != AUDIO_STATE_PLAYING)
            return;
        mPlayer.setPlayWhenReady(false);
        mAudioState = AUDIO_STATE_PAUSED;
    }

    public void resume() {
        Log.d(TAG, "AVGAudioPlayer, resume(), mAudioState : " + mAudioState);
        // Only a paused track resumes, so resume() cannot start an idle or ended one.
        if (mAudioState != AUDIO_STATE_PAUSED)
            return;
        mPlayer.setPlayWhenReady(true);
        mAudioState = AUDIO_STATE_PLAYING;
    }

    public void stop() {
        Log.d(TAG, "AVGAudioPlayer, stop(), mAudioState : " + mAudioState);
        // Repeated calls return early, so the ExoPlayer is stopped and released only once.
        if (mAudioState == AUDIO_STATE_STOPED)
            return;
        mPlayer.stop();
        release();
        mAudioState = AUDIO_STATE_STOPED;
    }

    public long getDuration() {
        Log.d(TAG, "AVGAudioPlayer, getDuration()");
        return mPlayer.getDuration();
    }

    public long getCurrentPosition() {
        Log.d(TAG, "AVGAudioPlayer, getCurrentPosition()");
        return mPlayer.getCurrentPosition();
    }

    public int getAudioId() {
        return mAudioId;
    }

    public String getAudioFilePath() {
        return mAudioFilePath;
    }

    public float getVolume() {
        Log.d(TAG, "AVGAudioPlayer, getVolume()");
        return mVolume;
    }

    public boolean isLoop() {
        Log.d(TAG, "AVGAudioPlayer, isLoop()");
        return mIsLoop;
    }

    public void setIsLoop(boolean isLoop) {
        Log.d(TAG, "AVGAudioPlayer, setIsLoop(), isLoop : " + isLoop);
        mIsLoop = isLoop;
    }

    public void setAudioFilePath(String path) {
        Log.d(TAG, "AVGAudioPlayer, getAudioFilePath() path : " + path);
        mAudioFilePath = path;
    }

    public void setAudioId(int audioId) {
        Log.d(TAG, "AVGAudioPlayer, setAudioId()");
        mAudioId = audioId;
    }

    public void setVolume(float volume) {
        Log.d(TAG, "AVGAudioPlayer, setVolume(), volume : " + volume);
        // Before buildRenderers has produced a renderer there is nothing to send the volume to, so
        // the call is dropped and mVolume keeps its old value.
        if (mRendererBuilder == null || mRendererBuilder.getAudioRenderer() == null)
            return;
        Log.d(TAG, "AVGAudioPlayer, setVolume(), set volume to " + volume);
        // sendMessage hands the float to the renderer on ExoPlayer's playback thread, so the
        // change can land slightly after this call returns.
        mPlayer.sendMessage(mRendererBuilder.getAudioRenderer(), MSG_SET_VOLUME, volume);
        mVolume = volume;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayer.setPlayWhenReady(playWhenReady);
    }

    public void seekTo(long timeMs) {
        Log.d(TAG, "AVGAudioPlayer, seekTo()");
        mPlayer.seekTo(timeMs);
    }

    public boolean isPlaying() {
        return mAudioState == AUDIO_STATE_PLAYING;
    }

    public boolean isPaused() {
        return mAudioState == AUDIO_STATE_PAUSED;
    }

    public boolean isStopped() {
        return mAudioState == AUDIO_STATE_STOPED;
    }

    public int getPlaybackState() {
        int result;
        // While renderers are being built the ExoPlayer has not been prepared, so its own state is
        // ignored and preparing is reported.
        if (mRendererBuildingState == RENDERER_BUILDING_STATE_BUILDING) {
            result = STATE_PREPARING;
        } else {
            result = mPlayer.getPlaybackState();
            if (mRendererBuildingState == RENDERER_BUILDING_STATE_BUILT && result == STATE_IDLE) {
                // Renderers are built but the player is still idle: report it as preparing.
                result = STATE_PREPARING;
            }
        }

        return result;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void onRenderers(TrackRenderer audioRenderer) {
        // Preparing gives ExoPlayer the renderer; from then on getPlaybackState follows the
        // player's state, except that idle is still reported as preparing.
        mPlayer.prepare(audioRenderer);
        mRendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        Log.d(TAG, "AVGAudioPlayer, onPlayerStateChanged(), state : " + state);
        // Both arguments are ignored; maybeReportPlayerState reads the current values back from
        // the player.
        maybeReportPlayerState();
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        // Do nothing.
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // A failed player is treated as unbuilt; mAudioState is left as it was, so callers learn
        // of the failure only through the listener.
        mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        if (mListener != null) {
            mListener.onError(e);
        }
    }

    private void maybeReportPlayerState() {
        boolean playWhenReady = mPlayer.getPlayWhenReady();
        int playbackState = getPlaybackState();
        // Only a change in the (playWhenReady, state) pair is acted on. For example, reaching the
        // end of the file gives (true, STATE_ENDED): mAudioState becomes ended and the listener
        // hears once, while a second identical callback does nothing.
        if (mLastReportedPlayWhenReady != playWhenReady || mLastReportedPlaybackState != playbackState) {
            if (playbackState == STATE_ENDED) {
                mAudioState = AUDIO_STATE_ENDED;
                if (mListener != null) {
                    mListener.onStateChanged(AVGAudioPlayer.this, playWhenReady, playbackState);
                }
            }

            // Transitions other than ended are recorded here without reaching the listener.
            mLastReportedPlayWhenReady = playWhenReady;
            mLastReportedPlaybackState = playbackState;
        }
    }

    private void prepare() {
        // A rebuild on an already prepared player stops it first, and any earlier build is
        // cancelled before the new one starts.
        if (mRendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
            mPlayer.stop();
        }
        mRendererBuilder.cancel();
        mRendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
        // Reporting now stores preparing as the last seen state before buildRenderers, which may
        // call onRenderers synchronously.
        maybeReportPlayerState();
        mRendererBuilder.buildRenderers(this);
    }

    private void release() {
        Log.d(TAG, "AVGAudioPlayer, release()");
        if (mRendererBuilder != null) {
            mRendererBuilder.cancel();
        }
        mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        // Release frees the ExoPlayer's resources and its playback thread; the player cannot be
        // prepared again afterwards.
        mPlayer.release();
    }
}
