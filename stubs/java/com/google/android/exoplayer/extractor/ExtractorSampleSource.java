// Stand-in for ExoPlayer v1's ExtractorSampleSource (the library is not available here).
package com.google.android.exoplayer.extractor;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * The media at a Uri, read through its extractors. Its duration is the first one an extractor reads
 * from the data, read once; with no extractors given, the default ones (Mp4Extractor, then
 * Mp3Extractor) are used. A read failure is reported to the listener on its handler and leaves the
 * duration unknown.
 */
public final class ExtractorSampleSource implements SampleSource {
    public interface EventListener {
        void onLoadError(int sourceId, IOException e);
    }

    private final Uri mUri;
    private final DataSource mDataSource;
    private final Handler mEventHandler;
    private final EventListener mEventListener;
    private final int mEventSourceId;
    private final Extractor[] mExtractors;

    private boolean mDurationRead = false;
    private long mDurationMs = ExoPlayer.UNKNOWN_TIME;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator,
            int requestedBufferSize, Extractor... extractors) {
        this(uri, dataSource, allocator, requestedBufferSize, null, null, 0, extractors);
    }

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator,
            int requestedBufferSize, Handler eventHandler, EventListener eventListener,
            int eventSourceId, Extractor... extractors) {
        mUri = uri;
        mDataSource = dataSource;
        mEventHandler = eventHandler;
        mEventListener = eventListener;
        mEventSourceId = eventSourceId;
        mExtractors = extractors.length > 0 ? extractors
                : new Extractor[] {new Mp4Extractor(), new Mp3Extractor()};
    }

    @Override
    public long getDurationMs() {
        if (mDurationRead) {
            return mDurationMs;
        }
        mDurationRead = true;
        try {
            for (Extractor extractor : mExtractors) {
                InputStream input = mDataSource.open(mUri);
                try {
                    mDurationMs = extractor.readDurationMs(input);
                } finally {
                    input.close();
                }
                if (mDurationMs != ExoPlayer.UNKNOWN_TIME) {
                    break;
                }
            }
        } catch (final IOException e) {
            mDurationMs = ExoPlayer.UNKNOWN_TIME;
            if (mEventHandler != null && mEventListener != null) {
                mEventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mEventListener.onLoadError(mEventSourceId, e);
                    }
                });
            }
        }
        return mDurationMs;
    }
}
