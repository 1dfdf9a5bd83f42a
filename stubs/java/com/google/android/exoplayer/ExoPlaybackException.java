// Stand-in for ExoPlayer v1's ExoPlaybackException (the library is not available here).
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {
}
