// Stand-in for ExoPlayer v1's DefaultUriDataSource (the library is not available here).
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a plain path as a local file and any other Uri (file, content, asset) through the
 * ContentResolver.
 */
public final class DefaultUriDataSource implements DataSource {
    private final Context mContext;

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        mContext = context;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        if (uri.getScheme() == null) {
            return new FileInputStream(uri.getPath());
        }
        InputStream input = mContext.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IOException("can not open " + uri);
        }
        return input;
    }
}
