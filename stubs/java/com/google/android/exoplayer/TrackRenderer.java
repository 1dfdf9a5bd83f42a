// Stand-in for ExoPlayer v1's TrackRenderer (the library is not available here).
package com.google.android.exoplayer;

/**
 * Renders one kind of track. Messages it does not know are ignored.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
    /**
     * In ms, or ExoPlayer.UNKNOWN_TIME.
     */
    abstract long getDurationMs();

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
