// Stand-in for ExoPlayer v1's MediaCodecTrackRenderer (the library is not available here).
package com.google.android.exoplayer;

import android.media.MediaCodec;

/**
 * A renderer of one sample source; its duration is the source's.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {
    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static final class DecoderInitializationException extends Exception {
    }

    private final SampleSource mSource;

    MediaCodecTrackRenderer(SampleSource source) {
        mSource = source;
    }

    @Override
    long getDurationMs() {
        return mSource.getDurationMs();
    }
}
