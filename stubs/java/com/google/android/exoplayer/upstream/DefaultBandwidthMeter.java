// Stand-in for ExoPlayer v1's DefaultBandwidthMeter (the library is not available here).
package com.google.android.exoplayer.upstream;

import android.os.Handler;

/**
 * No transfer is measured here, so no sample is reported.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter {
    public DefaultBandwidthMeter(Handler eventHandler, BandwidthMeter.EventListener eventListener) {
    }
}
