// Stand-in for ExoPlayer v1's AudioCapabilities (the library is not available here).
package com.google.android.exoplayer.audio;

import android.content.Context;

/**
 * The audio output's capabilities; no sound is output here, so there is nothing to ask.
 */
public final class AudioCapabilities {
    private AudioCapabilities() {
    }

    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
