// Stand-in for ExoPlayer v1's Format (the library is not available here); only the type is used.
package com.google.android.exoplayer.chunk;

public final class Format {
    private Format() {
    }
}
