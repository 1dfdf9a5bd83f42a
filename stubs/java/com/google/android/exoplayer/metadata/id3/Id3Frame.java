// Stand-in for ExoPlayer v1's Id3Frame (the library is not available here); only the type is used.
package com.google.android.exoplayer.metadata.id3;

public abstract class Id3Frame {
}
