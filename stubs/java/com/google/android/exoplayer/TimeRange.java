// Stand-in for ExoPlayer v1's TimeRange (the library is not available here); only the type is used.
package com.google.android.exoplayer;

public interface TimeRange {
}
