// Stand-in for ExoPlayer v1's DrmSessionManager (the library is not available here); only the type
// is used.
package com.google.android.exoplayer.drm;

public interface DrmSessionManager {
}
