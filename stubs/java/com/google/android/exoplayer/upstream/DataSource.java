// Stand-in for ExoPlayer v1's DataSource (the library is not available here).
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data a Uri names.
 */
public interface DataSource {
    InputStream open(Uri uri) throws IOException;
}
