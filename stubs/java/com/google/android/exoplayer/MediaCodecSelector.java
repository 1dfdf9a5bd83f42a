// Stand-in for ExoPlayer v1's MediaCodecSelector (the library is not available here).
package com.google.android.exoplayer;

/**
 * Chooses decoders; nothing is decoded here, so there is only the default.
 */
public final class MediaCodecSelector {
    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();

    private MediaCodecSelector() {
    }
}
