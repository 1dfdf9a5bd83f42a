// Stand-in for ExoPlayer v1's DefaultAllocator (the library is not available here).
package com.google.android.exoplayer.upstream;

/**
 * Nothing is buffered here, so nothing is allocated.
 */
public final class DefaultAllocator implements Allocator {
    public DefaultAllocator(int individualAllocationSize) {
    }
}
