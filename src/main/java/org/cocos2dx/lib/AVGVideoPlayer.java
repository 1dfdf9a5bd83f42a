/*
 * Plays a video with ExoPlayer inside a SurfaceView that is placed over the activity's layout. The
 * constructor stores the layout settings, creates a two-renderer ExoPlayer and calls prepare(),
 * which asks the renderer builder to build renderers and hand them back through onRenderers; there
 * the player is prepared and the view is sized. The view keeps its own mVideoState machine,
 * changed by play, pause, resume, replay, stop and destory, apart from ExoPlayer's playback state.
 * Every ExoPlayer state change goes through maybeReportPlayerState, which applies the initial
 * volume, forwards READY and ENDED to the Listener and restarts looping videos. Surface holder
 * callbacks attach and detach the video surface by sending messages to the video renderer.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.media.MediaCodec;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SingleSampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.upstream.BandwidthMeter;

import java.io.IOException;
import java.util.List;

public class AVGVideoPlayer extends SurfaceView implements ExoPlayer.Listener,
        MediaCodecAudioTrackRenderer.EventListener,
        MediaCodecVideoTrackRenderer.EventListener,
        SingleSampleSource.EventListener,
        ChunkSampleSource.EventListener,
        ExtractorSampleSource.EventListener,
        MetadataTrackRenderer.MetadataRenderer<List<Id3Frame>>,
        BandwidthMeter.EventListener {

    /**
     * onStateChanged fires only for READY and ENDED states, onError for player errors, and onClick
     * on each touch release.
     */
    public interface Listener {
        void onStateChanged(AVGVideoPlayer player, boolean playWhenReady, int playbackState);
        void onError(Exception e);
        void onClick(AVGVideoPlayer player);
    }

    /**
     * Both stay null until onRenderers, and while they are null setVolume and pushSurface return
     * without doing anything.
     */
    private TrackRenderer mVideoRenderer = null;
    private TrackRenderer mAudioRenderer = null;

    private final ExoPlayer mPlayer;
    private final Handler mMainHandler;
    private final AVGVideoRendererBuilder mRendererBuilder;

    private Listener mListener = null;

    /**
     * BUILDING makes getPlaybackState report PREPARING whatever ExoPlayer says.
     */
    private int mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    /**
     * These last values sent through maybeReportPlayerState let it act only when playWhenReady or
     * the state actually changes.
     */
    private int mLastReportedPlaybackState = ExoPlayer.STATE_IDLE;
    private boolean mLastReportedPlayWhenReady = false;
    /**
     * Holds one of the VIDEO_STATE_* values, but the ENDED value is copied straight from
     * ExoPlayer's STATE_ENDED.
     */
    private int mVideoState = VIDEO_STATE_IDLE;
    private boolean mBackgrounded = false;

    /**
     * Track indices saved when the view is backgrounded and selected again when it comes back; 0
     * is TRACK_DEFAULT.
     */
    private int mVideoTrackToRestore = 0;
    private int mAudioTrackToRestore = 0;

    private int mVideoId = 0;
    /**
     * Requested volume; mNeedSetVolume stays true from the constructor until initVolume applies it
     * the first time playback is ready and playing.
     */
    private float mVolume = 1.0f;
    private boolean mNeedSetVolume = false;
    private boolean mIsLoop = false;

    // original video size
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    // requested size and position
    private int mViewLeft = 0;
    private int mViewTop = 0;
    private int mViewWidth = 0;
    private int mViewHeight = 0;

    // final real size and position
    private int mVisibleLeft = 0;
    private int mVisibleTop = 0;
    private int mVisibleWidth = 0;
    private int mVisibleHeight = 0;

    // setting
    private boolean mFullScreenEnabled = false;
    private boolean mKeepRatio = false;
    private int mFullScreenWidth = 0;
    private int mFullScreenHeight = 0;

    public static final int TRACK_DEFAULT = 0;
    public static final int TRACK_DISABLED = -1;

    /**
     * RENDERER_COUNT sizes the ExoPlayer, and the TYPE_* values index both the renderer array and
     * setSelectedTrack calls.
     */
    public static final int RENDERER_COUNT = 2;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;

    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;

    public static final int STATE_IDLE = ExoPlayer.STATE_IDLE;
    public static final int STATE_PREPARING = ExoPlayer.STATE_PREPARING;
    public static final int STATE_BUFFERING = ExoPlayer.STATE_BUFFERING;
    public static final int STATE_READY = ExoPlayer.STATE_READY;
    public static final int STATE_ENDED = ExoPlayer.STATE_ENDED;

    public static final int VIDEO_STATE_IDLE = 0;
    public static final int VIDEO_STATE_PLAYING = 1;
    public static final int VIDEO_STATE_PAUSED = 2;
    public static final int VIDEO_STATE_STOPED = 3;
    public static final int VIDEO_STATE_ENDED = 5;
    public static final int VIDEO_STATE_RELEASED = 6;

    /**
     * Milliseconds of media ExoPlayer buffers before starting, and before resuming after a
     * rebuffer.
     */
    private static final int MIN_BUFFER_MS = 1000;
    private static final int MIN_REBUFFER_MS = 5000;

    /**
     * Settings are stored before prepare() runs, because the builder calls onRenderers, which
     * calls fixSize on these values.
     */
    public AVGVideoPlayer(Activity activity, AVGVideoRendererBuilder rendererBuilder,
                          float volume, boolean fullScreenEnabled, boolean keepRatio,
                          int viewLeft, int viewTop, int viewWidth, int viewHeight,
                          int fullScreenWidth, int fullScreenHeight) {
        super(activity);

        // init settings
        mVolume = volume;
        mNeedSetVolume = true;
        mFullScreenEnabled = fullScreenEnabled;
        mKeepRatio = keepRatio;
        mViewLeft = viewLeft;
        mViewTop = viewTop;
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        mFullScreenWidth = fullScreenWidth;
        mFullScreenHeight = fullScreenHeight;
        // Registered before the renderers exist; surfaceCreated pushes the surface only once a
        // video renderer is present.
        getHolder().addCallback(mSHCallback);

        mRendererBuilder = rendererBuilder;
        mPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT, MIN_BUFFER_MS, MIN_REBUFFER_MS);
        mPlayer.addListener(this);
        mMainHandler = new Handler();

        // Playback waits until play() sets playWhenReady to true.
        setPlayWhenReady(false);

        // set top render
        setZOrderOnTop(true);

        prepare();
    }

    /**
     * Starts only from IDLE or PAUSED. After the video ends play() is ignored and replay() must be
     * used, and after stop or release nothing restarts it.
     */
    public void play() {
        Log.d("avg", "AVGVideoPlayer, play(), mVideoState : " + mVideoState);

        if (isPlaying() || isStopped() || isReleased() || isEnded()) return;

        Log.d("avg", "AVGVideoPlayer, play(), do play");

        mPlayer.setPlayWhenReady(true);
        mVideoState = VIDEO_STATE_PLAYING;
    }

    /**
     * Only works from ENDED, rewinding to 0 ms before playing again; maybeReportPlayerState calls
     * it for looping videos.
     */
    public void replay() {
        Log.d("avg", "AVGVideoPlayer, replay(), mVideoState : " + mVideoState);

        if (!isEnded()) return;

        Log.d("avg", "AVGVideoPlayer, replay(), do replay");

        mPlayer.seekTo(0);
        mPlayer.setPlayWhenReady(true);
        mVideoState = VIDEO_STATE_PLAYING;
    }

    /**
     * Only acts while PLAYING; resume() is its counterpart.
     */
    public void pause() {
        Log.d("avg", "AVGVideoPlayer, pause(), mVideoState : " + mVideoState);

        if (!isPlaying()) return;

        Log.d("avg", "AVGVideoPlayer, pause(), do pause");

        mPlayer.setPlayWhenReady(false);
        mVideoState = VIDEO_STATE_PAUSED;
    }

    /**
     * Only acts while PAUSED, so it cannot start a stopped or ended video.
     */
    public void resume() {
        Log.d("avg", "AVGVideoPlayer, resume(), mVideoState : " + mVideoState);

        if (!isPaused()) return;

        Log.d("avg", "AVGVideoPlayer, resume(), do resume");

        mPlayer.setPlayWhenReady(true);
        mVideoState = VIDEO_STATE_PLAYING;
    }

    /**
     * Stops from any state but STOPED and RELEASED, and play() and resume() both refuse to run
     * afterwards.
     */
    public void stop() {
        Log.d("avg", "AVGVideoPlayer, stop(), mVideoState : " + mVideoState);

        if (isStopped() || isReleased()) {
            return;
        }

        Log.d("avg", "AVGVideoPlayer, stop(), do stop");

        mPlayer.stop();
        mVideoState = VIDEO_STATE_STOPED;
    }

    /**
     * stop() runs first, then release(), which frees the ExoPlayer and leaves the view RELEASED
     * for good.
     */
    public void destory() {
        Log.d("avg", "AVGVideoPlayer, destory(), mVideoState : " + mVideoState);

        stop();
        release();
    }

    public void setLooping(boolean isLoop) {
        Log.d("avg", "AVGVideoPlayer, setLooping()");

        mIsLoop = isLoop;
    }

    public boolean isLoop() {
        return mIsLoop;
    }

    /**
     * Ignored until the audio renderer exists, and mVolume is then left unchanged; the constructor
     * volume is applied later by initVolume. The message is sent without waiting for it to be
     * handled.
     */
    public void setVolume(float volume) {
        Log.d("avg", "AVGVideoPlayer, setVolume(), volume : " + volume);

        if (mAudioRenderer == null) return;

        Log.d("avg", "AVGVideoPlayer, setVolume(), set volume to : " + volume);

        mPlayer.sendMessage(mAudioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
        mVolume = volume;
    }

    public void setVideoId(int videoId) {
        mVideoId = videoId;
    }

    public int getVideoId() {
        return mVideoId;
    }

    // Exposed methods

    public Handler getMainHandler() {
        return mMainHandler;
    }

    /**
     * Sends the holder's current surface to the video renderer without waiting;
     * blockingClearSurface is the waiting counterpart.
     */
    public void setSurface() {
        pushSurface(false);
    }

    public Surface getSurface() {
        return getHolder().getSurface();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayer.setPlayWhenReady(playWhenReady);
    }

    /**
     * The float is cut to whole milliseconds, so 1500.9 seeks to 1500 ms.
     */
    public void seekTo(float timeMilliseconds) {
        Log.d("avg", "AVGVideoPlayer, seekTo()");
        mPlayer.seekTo((long) timeMilliseconds);
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return mVideoState == VIDEO_STATE_PLAYING;
    }

    public boolean isPaused() {
        return mVideoState == VIDEO_STATE_PAUSED;
    }

    public boolean isStopped() {
        return mVideoState == VIDEO_STATE_STOPED;
    }

    public boolean isEnded() {
        return mVideoState == VIDEO_STATE_ENDED;
    }

    public boolean isReleased() {
        return mVideoState == VIDEO_STATE_RELEASED;
    }

    /**
     * While the builder runs the state is PREPARING. Once the renderers are built, an ExoPlayer
     * IDLE is also reported as PREPARING; every other state passes through unchanged.
     */
    public int getPlaybackState() {
        if (mRendererBuildingState == RENDERER_BUILDING_STATE_BUILDING) {
            return STATE_PREPARING;
        }

        int playerState = mPlayer.getPlaybackState();
        if (mRendererBuildingState == RENDERER_BUILDING_STATE_BUILT && playerState == ExoPlayer.STATE_IDLE) {
            // renderers are built but the player reports idle: treat it as preparing
            playerState = STATE_PREPARING;
        }

        return playerState;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Lays the view out again only while playing or paused, using the video size last reported by
     * onVideoSizeChanged.
     */
    public void fixVideoSize() {
        if (mVideoState == VIDEO_STATE_PLAYING || mVideoState == VIDEO_STATE_PAUSED) {
            fixSize();
        }
    }

    /**
     * The repeat check keeps a second backgrounded=true call from overwriting the saved track
     * indices with TRACK_DISABLED. Going to the background disables both tracks and clears the
     * surface while waiting for the renderer to drop it; coming back selects the saved tracks
     * again.
     */
    public void setBackgrounded(boolean backgrounded) {
        Log.d("avg", "AVGVideoPlayer, setBackgrounded(), backgrounded : " + backgrounded);

        if (mBackgrounded == backgrounded) {
            Log.d("avg", "AVGVideoPlayer, setBackgrounded(), this.mBackgrounded == backgrounded, do nothing");
            return;
        }

        mBackgrounded = backgrounded;
        if (backgrounded) {
            mVideoTrackToRestore = mPlayer.getSelectedTrack(TYPE_VIDEO);
            mAudioTrackToRestore = mPlayer.getSelectedTrack(TYPE_AUDIO);
            mPlayer.setSelectedTrack(TYPE_VIDEO, TRACK_DISABLED);
            mPlayer.setSelectedTrack(TYPE_AUDIO, TRACK_DISABLED);
            blockingClearSurface();
        } else {
            mPlayer.setSelectedTrack(TYPE_VIDEO, mVideoTrackToRestore);
            mPlayer.setSelectedTrack(TYPE_AUDIO, mAudioTrackToRestore);
        }
    }

    // Called by the renderer builder once the renderers are created

    public void onRenderers(TrackRenderer[] renderers) {
        Log.d("avg", "AVGVideoPlayer, onRenderers()");

        mVideoRenderer = renderers[TYPE_VIDEO];
        mAudioRenderer = renderers[TYPE_AUDIO];
        mPlayer.prepare(renderers);

        fixSize();

        mRendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_UP reports a click, but the method returns true for every event so that the
        // view goes on receiving the gesture after ACTION_DOWN.
        switch ((ev.getAction())&MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                Log.d("avg", "AVGVideoPlayer, onTouchEvent, event : " + ev);
                if (mListener != null) mListener.onClick(this);
                break;
        }

        return true;
    }

    // ExoPlayer.Listener implementation

    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d("avg", "AVGVideoPlayer, onPlayerStateChanged()");

        maybeReportPlayerState();
    }

    public void onPlayerError(ExoPlaybackException e) {
        Log.d("avg", "AVGVideoPlayer, onPlayerError()");
        if (mListener != null) mListener.onError(e);
    }

    public void onPlayWhenReadyCommitted() {
    }

    // MediaCodecVideoTrackRenderer.EventListener implementation

    public void onDroppedFrames(int count, long elapsed) {
    }

    public void onVideoSizeChanged(int width, int height,
                                   int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Log.d("avg", "AVGVideoPlayer, onVideoSizeChanged()" +
                ", width, height, unappliedRotationDegrees, pixelWidthHeightRatio : " +
                width + " " + height + " " + unappliedRotationDegrees + " " + pixelWidthHeightRatio);

        // A zero width or height is skipped so that fixSize keeps the last real size.
        if (width != 0 && height != 0) { // ignore zero sizes
            mVideoWidth = width;
            mVideoHeight = height;
        }
    }

    public void onDrawnToSurface(Surface surface) {
    }

    // MediaCodecAudioTrackRenderer.EventListener implementation

    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        Log.d("avg", "AVGVideoPlayer, onAudioTrackInitializationError()");
    }

    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        Log.d("avg", "AVGVideoPlayer, onAudioTrackWriteError()");
    }

    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        Log.d("avg", "AVGVideoPlayer, onAudioTrackUnderrun()");
    }

    // MetadataTrackRenderer.MetadataRenderer<List<Id3Frame>> implementation

    @Override
    public void onMetadata(List<Id3Frame> metadata) {
        Log.d("avg", "AVGVideoPlayer, onMetadata()");
    }

    // BandwidthMeter.EventListener implementation

    public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
        Log.d("avg", "AVGVideoPlayer, onBandwidthSample()");
    }

    // Sample source EventListener implementation

    public void onLoadStarted(int sourceId, long length, int type, int trigger,
                              Format format, long mediaStartTimeMs, long mediaEndTimeMs) {
        Log.d("avg", "AVGVideoPlayer, onLoadStarted()");
    }

    public void onLoadCompleted(int sourceId, long length, int type, int trigger,
                                Format format, long mediaStartTimeMs, long mediaEndTimeMs,
                                long elapsedRealtimeMs, long loadDurationMs) {
        Log.d("avg", "AVGVideoPlayer, onLoadCompleted()");
    }

    public void onLoadCanceled(int sourceId, long bytesLoaded) {
    }

    public void onLoadError(int sourceId, IOException e) {
        Log.d("avg", "AVGVideoPlayer, onLoadError()");
    }

    public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
    }

    public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long positionUs) {
        Log.d("avg", "AVGVideoPlayer, onDownstreamFormatChanged()");
    }

    // MediaCodecTrackRenderer.EventListener implementation

    public void onDecoderInitialized(String decoderName, long initializedTimestampMs,
                                     long initializationDurationMs) {
        Log.d("avg", "AVGVideoPlayer, onDecoderInitialized()");
    }

    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        Log.d("avg", "AVGVideoPlayer, onDecoderInitializationError()");
    }

    public void onCryptoError(MediaCodec.CryptoException e) {
        Log.d("avg", "AVGVideoPlayer, onCryptoError()");
    }

    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d("avg", "AVGVideoPlayer, surfaceChanged");
        }

        // Gives the new surface to the renderer. If the video was paused, it resumes playback and
        // selects the saved tracks again; setBackgrounded(false) does nothing unless the view was
        // backgrounded.
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("avg", "AVGVideoPlayer, surfaceCreated");
            setSurface();
            if (isPaused()) {
                Log.d("avg", "AVGVideoPlayer, surfaceCreated, is paused");
                resume();
                setBackgrounded(false);
            }
        }

        // Waits until the renderer has dropped the surface before the holder goes away.
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("avg", "AVGVideoPlayer, surfaceDestroyed");
            blockingClearSurface();
        }
    };

    public void blockingClearSurface() {
        pushSurface(true);
    }

    // Internal methods

    private void pushSurface(boolean blockForSurfacePush) {
        Log.d("avg", "AVGVideoPlayer, pushSurface()");

        if (mVideoRenderer == null) {
            Log.d("avg", "AVGVideoPlayer, pushSurface(), mVideoRenderer == null, do nothing");
            return;
        }

        if (isReleased()) {
            Log.d("avg", "AVGVideoPlayer, pushSurface(), mVideoState == VIDEO_STATE_RELEASED, do nothing");
            return; // player not exists
        }

        if (blockForSurfacePush) {
            mPlayer.blockingSendMessage(
                    mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);
        } else {
            mPlayer.sendMessage(
                    mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, getHolder().getSurface());
        }
    }

    /**
     * A player whose renderers are already built is stopped first, and any earlier build is
     * cancelled. The state is marked BUILDING and reported as PREPARING before building starts, so
     * listeners see PREPARING until onRenderers.
     */
    private void prepare() {
        Log.d("avg", "AVGVideoPlayer, prepare()");

        if (mRendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
            mPlayer.stop();
        }

        mRendererBuilder.cancel();
        mRendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
        maybeReportPlayerState();
        mRendererBuilder.buildRenderers(this);
    }

    /**
     * Acts only when playWhenReady or the reported state differs from the last call. For example,
     * (false, IDLE) changing to (true, READY) applies the initial volume and notifies the
     * listener. A change to ENDED sets mVideoState to ENDED and replays the video if looping is
     * on. The new pair is recorded last.
     */
    private void maybeReportPlayerState() {
        Log.d("avg", "AVGVideoPlayer, maybeReportPlayerState()");

        boolean playWhenReady = mPlayer.getPlayWhenReady();
        int playbackState = getPlaybackState();

        if (mLastReportedPlayWhenReady != playWhenReady || mLastReportedPlaybackState != playbackState) {
            // apply the initial volume once playback is ready
            if (playWhenReady && playbackState == STATE_READY) {
                initVolume();
            }

            if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
                if (mListener != null) {
                    mListener.onStateChanged(this, playWhenReady, playbackState);
                }
            }

            if (playbackState == STATE_ENDED) {
                // isEnded() matches only because ExoPlayer's STATE_ENDED and VIDEO_STATE_ENDED are
                // both 5.
                mVideoState = playbackState;
                if (isLoop()) {
                    replay();
                }
            }

            mLastReportedPlayWhenReady = playWhenReady;
            mLastReportedPlaybackState = playbackState;
        }
    }

    /**
     * Full screen uses the rectangle (0, 0, mFullScreenWidth, mFullScreenHeight); otherwise it
     * uses the requested rectangle.
     */
    private void fixSize() {
        Log.d("avg", "AVGVideoPlayer, fixSize()");

        if (mFullScreenEnabled) {
            Log.d("avg", "AVGVideoPlayer, fixSize(), mFullScreenEnabled : true");
            fixSize(0, 0, mFullScreenWidth, mFullScreenHeight);
        } else {
            Log.d("avg", "AVGVideoPlayer, fixSize(), mFullScreenEnabled : false");
            fixSize(mViewLeft, mViewTop, mViewWidth, mViewHeight);
        }
    }

    /**
     * Uses the requested rectangle if no video size is known, and the video's own size at the
     * requested origin if the view is zero-sized. With mKeepRatio, the video is fitted inside the
     * view and centred with integer division. For example, a 1920x1080 video in an 800x800 view at
     * (0, 0) gives 800x450 at top 175.
     */
    private void fixSize(int viewLeft, int viewTop, int viewWidth, int viewHeight) {
        // fix size
        if (mVideoWidth == 0 || mVideoHeight == 0){
            mVisibleLeft = viewLeft;
            mVisibleTop = viewTop;
            mVisibleWidth = viewWidth;
            mVisibleHeight = viewHeight;
        } else {
            if (viewWidth == 0 || viewHeight == 0) {
                mVisibleLeft = viewLeft;
                mVisibleTop = viewTop;
                mVisibleWidth = mVideoWidth;
                mVisibleHeight = mVideoHeight;
            } else {
                if (mKeepRatio) {
                    // keep ratio
                    if (mVideoWidth * viewHeight > mVideoHeight * viewWidth) {
                        mVisibleWidth = viewWidth;
                        mVisibleHeight = mVideoHeight * viewWidth / mVideoWidth;
                    } else {
                        mVisibleWidth = mVideoWidth * viewHeight / mVideoHeight;
                        mVisibleHeight = viewHeight;
                    }

                    mVisibleLeft = (viewWidth - mVisibleWidth)/2 + viewLeft;
                    mVisibleTop = (viewHeight - mVisibleHeight)/2 + viewTop;
                } else {
                    // don't keep ratio
                    mVisibleLeft = viewLeft;
                    mVisibleTop = viewTop;
                    mVisibleWidth = viewWidth;
                    mVisibleHeight = viewHeight;
                }
            }
        }

        // The surface buffer gets the visible size, and the margins place the view only when its
        // parent lays it out as a FrameLayout.
        getHolder().setFixedSize(mVisibleWidth, mVisibleHeight);

        // fix position
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = mVisibleLeft;
        params.topMargin = mVisibleTop;
        params.gravity = Gravity.TOP|Gravity.LEFT;
        setLayoutParams(params);
    }

    /**
     * Applies the constructor volume once; after that only explicit setVolume calls change it.
     */
    private void initVolume() {
        if (mNeedSetVolume) {
            setVolume(mVolume);
            mNeedSetVolume = false;
        }
    }

    /**
     * Runs once. It cancels the builder, marks the view RELEASED so that stop, play and
     * pushSurface return early, and then frees the ExoPlayer.
     */
    private void release() {
        Log.d("avg", "AVGVideoPlayer, release()");

        if (isReleased()) {
            Log.d("avg", "AVGVideoPlayer, release(), mVideoState == VIDEO_STATE_RELEASED, do nothing");
            return;
        }

        if (mRendererBuilder != null) {
            mRendererBuilder.cancel();
        }

        mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        mVideoState = VIDEO_STATE_RELEASED;
        mPlayer.release();
    }
}
