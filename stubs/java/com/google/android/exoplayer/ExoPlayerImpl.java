// Stand-in for ExoPlayer v1's ExoPlayerImpl (the library is not available here).
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps state and time, decoding nothing: ready once prepared, the position advances with
 * SystemClock.elapsedRealtime while it plays, and it ends when the longest known renderer duration
 * has passed (never, when no duration is known). Listener calls and messages go through a Handler
 * on the creating thread's looper (the main looper when that thread has none).
 */
final class ExoPlayerImpl implements ExoPlayer {
    private final Handler mHandler;
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    private final int[] mSelectedTracks;

    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady = false;
    private long mDurationMs = UNKNOWN_TIME;
    // Position at mBaseRealtimeMs; while playing, the time since then is added.
    private long mBasePositionMs = 0;
    private long mBaseRealtimeMs = 0;

    private final Runnable mEndRunnable = new Runnable() {
        @Override
        public void run() {
            long leftMs = mDurationMs - getCurrentPosition();
            if (leftMs > 0) {
                mHandler.postDelayed(this, leftMs);
                return;
            }
            mBasePositionMs = mDurationMs;
            setState(STATE_ENDED);
        }
    };

    ExoPlayerImpl(int rendererCount) {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        mSelectedTracks = new int[rendererCount];
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Goes straight to STATE_READY with nothing loaded, unlike ExoPlayer, which passes through
     * STATE_PREPARING and STATE_BUFFERING first.
     */
    @Override
    public void prepare(TrackRenderer... renderers) {
        mDurationMs = UNKNOWN_TIME;
        for (TrackRenderer renderer : renderers) {
            mDurationMs = Math.max(mDurationMs, renderer.getDurationMs());
        }
        mBasePositionMs = 0;
        mBaseRealtimeMs = SystemClock.elapsedRealtime();
        setState(STATE_READY);
    }

    @Override
    public int getSelectedTrack(int rendererIndex) {
        return mSelectedTracks[rendererIndex];
    }

    @Override
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        mSelectedTracks[rendererIndex] = trackIndex;
    }

    @Override
    public void setPlayWhenReady(final boolean playWhenReady) {
        if (mPlayWhenReady == playWhenReady) {
            return;
        }
        holdPosition();
        mPlayWhenReady = playWhenReady;
        scheduleEnd();
        notifyStateChanged();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayWhenReadyCommitted();
                }
            }
        });
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        mBasePositionMs = Math.max(0, positionMs);
        if (mDurationMs != UNKNOWN_TIME) {
            mBasePositionMs = Math.min(mBasePositionMs, mDurationMs);
        }
        mBaseRealtimeMs = SystemClock.elapsedRealtime();
        if (mState == STATE_ENDED) {
            setState(STATE_READY);
        } else {
            scheduleEnd();
        }
    }

    @Override
    public void stop() {
        holdPosition();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        mState = STATE_IDLE;
        mHandler.removeCallbacksAndMessages(null);
        mListeners.clear();
    }

    /**
     * The message is handled on this player's listener looper, not on a separate playback thread
     * as in ExoPlayer.
     */
    @Override
    public void sendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(target, messageType, message);
            }
        });
    }

    /**
     * Delivered on the calling thread before this returns.
     */
    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        deliver(target, messageType, message);
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    /**
     * In this stub the position comes from the wall clock, since nothing is rendered; ExoPlayer
     * reads it from its renderers' media clock.
     */
    @Override
    public long getCurrentPosition() {
        if (!isAdvancing()) {
            return mBasePositionMs;
        }
        long positionMs = mBasePositionMs + SystemClock.elapsedRealtime() - mBaseRealtimeMs;
        return mDurationMs == UNKNOWN_TIME ? positionMs : Math.min(positionMs, mDurationMs);
    }

    private boolean isAdvancing() {
        return mPlayWhenReady && mState == STATE_READY;
    }

    private void holdPosition() {
        mBasePositionMs = getCurrentPosition();
        mBaseRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void scheduleEnd() {
        mHandler.removeCallbacks(mEndRunnable);
        if (isAdvancing() && mDurationMs != UNKNOWN_TIME) {
            mHandler.postDelayed(mEndRunnable, Math.max(0, mDurationMs - getCurrentPosition()));
        }
    }

    private void setState(int state) {
        mState = state;
        scheduleEnd();
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        final boolean playWhenReady = mPlayWhenReady;
        final int state = mState;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    /**
     * In this stub a component's error only reaches the listeners, whereas ExoPlayer also stops
     * the player and moves it to STATE_IDLE.
     */
    private void deliver(ExoPlayerComponent target, int messageType, Object message) {
        try {
            target.handleMessage(messageType, message);
        } catch (final ExoPlaybackException e) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onPlayerError(e);
                    }
                }
            });
        }
    }
}
