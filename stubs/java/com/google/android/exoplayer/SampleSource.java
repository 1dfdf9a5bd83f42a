// Stand-in for ExoPlayer v1's SampleSource (the library is not available here).
package com.google.android.exoplayer;

/**
 * The media a renderer reads.
 */
public interface SampleSource {
    /**
     * In ms, or ExoPlayer.UNKNOWN_TIME.
     */
    long getDurationMs();
}
