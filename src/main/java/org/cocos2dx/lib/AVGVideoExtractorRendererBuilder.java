/*
 * Builds the two ExoPlayer renderers that an AVGVideoPlayer plays from one URI. A single extractor
 * sample source, fed through a URI data source and a shared buffer allocator, supplies both a
 * video renderer and an audio renderer. The renderers go back to the player through onRenderers
 * within the same buildRenderers call, and the video renderer is also kept for getVideoRenderer.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public class AVGVideoExtractorRendererBuilder implements AVGVideoRendererBuilder {
    /**
     * Each allocator segment is 64 KiB, and 256 segments make the sample source's buffer cap of 64
     * * 1024 * 256 = 16,777,216 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private final Context mContext;
    private final String mUserAgent;
    private final Uri mVideoUri;

    private MediaCodecVideoTrackRenderer mVideoRenderer;

    public AVGVideoExtractorRendererBuilder(Context context, String userAgent, String videoPath) {
        mContext = context;
        mUserAgent = userAgent;
        mVideoUri = Uri.parse(videoPath);
    }

    /**
     * Runs synchronously, so the player has its renderers before buildRenderers returns; the
     * player object also acts as the event listener for the source and both renderers.
     */
    @Override
    public void buildRenderers(AVGVideoPlayer player) {
        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

        Handler mainHandler = player.getMainHandler();
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, null);
        DataSource dataSource = new DefaultUriDataSource(mContext, bandwidthMeter, mUserAgent);

        ExtractorSampleSource sampleSource = new ExtractorSampleSource(mVideoUri, dataSource,
                allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, mainHandler,
                player, 0, new Extractor[]{});

        mVideoRenderer = new MediaCodecVideoTrackRenderer(mContext, sampleSource,
                MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                5000, mainHandler, player, 50);

        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                MediaCodecSelector.DEFAULT, null, true, mainHandler, player,
                AudioCapabilities.getCapabilities(mContext), AudioManager.STREAM_MUSIC);

        // The order must stay video then audio, because the player reads index TYPE_VIDEO (0) and
        // TYPE_AUDIO (1) from this array.
        player.onRenderers(new TrackRenderer[] {mVideoRenderer, audioRenderer});
    }

    /**
     * Does nothing, since buildRenderers completes before returning and there is no pending work
     * to abort.
     */
    @Override
    public void cancel() {}

    /**
     * Returns null until buildRenderers has run.
     */
    @Override
    public MediaCodecVideoTrackRenderer getVideoRenderer() {
        return mVideoRenderer;
    }
}
