// Stand-in for ExoPlayer v1's AudioTrack (the library is not available here); only its exceptions
// are used.
package com.google.android.exoplayer.audio;

public final class AudioTrack {
    public static final class InitializationException extends Exception {
    }

    public static final class WriteException extends Exception {
    }

    private AudioTrack() {
    }
}
