// Stand-in for ExoPlayer v1's ChunkSampleSource (the library is not available here); only its
// listener is used.
package com.google.android.exoplayer.chunk;

import java.io.IOException;

public final class ChunkSampleSource {
    public interface EventListener {
        void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
                long mediaStartTimeMs, long mediaEndTimeMs);

        void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
                long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

        void onLoadCanceled(int sourceId, long bytesLoaded);

        void onLoadError(int sourceId, IOException e);

        void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs);

        void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs);
    }

    /**
     * Private, so this stub can't be instantiated, unlike ExoPlayer's public constructor, which
     * builds a chunk-loading source.
     */
    private ChunkSampleSource() {
    }
}
