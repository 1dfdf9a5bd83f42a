// Stand-in for ExoPlayer v1's SingleSampleSource (the library is not available here); only its
// listener is used.
package com.google.android.exoplayer;

import java.io.IOException;

public final class SingleSampleSource {
    public interface EventListener {
        void onLoadError(int sourceId, IOException e);
    }

    private SingleSampleSource() {
    }
}
