/*
 * Builds a single MP3 audio renderer that reads the file at the given Uri and hands it to an
 * AVGAudioPlayer, which prepares its ExoPlayer with it. The whole build runs synchronously inside
 * buildRenderers, so cancel has nothing to stop.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.FileDataSource;

public class AVGAudioExtractorRendererBuilder implements AVGAudioRendererBuilder {
    /**
     * Sample memory comes in 64 KiB segments; 256 of them cap buffered data at 65536 × 256 =
     * 16,777,216 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private final Context context;
    private final Uri uri;

    private MediaCodecAudioTrackRenderer mAudioRenderer;

    public AVGAudioExtractorRendererBuilder(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(AVGAudioPlayer player) {
        FileDataSource fileDataSource = new FileDataSource();
        DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        // Mp3Extractor is the only extractor offered, so only MP3 content is recognised.
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                uri, fileDataSource, allocator, BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT,
                new Extractor[] { new Mp3Extractor() });

        mAudioRenderer = new MediaCodecAudioTrackRenderer(
                sampleSource, MediaCodecSelector.DEFAULT);

        // The player prepares ExoPlayer with this renderer before the path is recorded;
        // getAudioRenderer returns null until this method has run.
        player.onRenderers(mAudioRenderer);
        player.setAudioFilePath(uri.getPath());
    }

    @Override
    public void cancel() {
        // Do nothing.
    }

    @Override
    public MediaCodecAudioTrackRenderer getAudioRenderer() {
        return mAudioRenderer;
    }
}
