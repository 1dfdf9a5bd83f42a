// Stand-in for ExoPlayer v1's TransferListener (the library is not available here); only the type
// is used.
package com.google.android.exoplayer.upstream;

public interface TransferListener {
}
