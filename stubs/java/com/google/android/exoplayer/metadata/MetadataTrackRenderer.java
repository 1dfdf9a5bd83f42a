// Stand-in for ExoPlayer v1's MetadataTrackRenderer (the library is not available here); only its
// listener is used.
package com.google.android.exoplayer.metadata;

public final class MetadataTrackRenderer {
    public interface MetadataRenderer<T> {
        void onMetadata(T metadata);
    }

    private MetadataTrackRenderer() {
    }
}
