// Stand-in for ExoPlayer v1's Extractor (the library is not available here).
package com.google.android.exoplayer.extractor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one container format.
 */
public interface Extractor {
    /**
     * The duration of the media in input, in ms, or ExoPlayer.UNKNOWN_TIME when input is not in
     * this extractor's format.
     */
    long readDurationMs(InputStream input) throws IOException;
}
