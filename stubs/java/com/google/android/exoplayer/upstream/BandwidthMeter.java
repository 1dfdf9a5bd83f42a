// Stand-in for ExoPlayer v1's BandwidthMeter (the library is not available here).
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter extends TransferListener {
    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }
}
