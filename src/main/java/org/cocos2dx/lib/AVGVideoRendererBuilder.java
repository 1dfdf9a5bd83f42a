/*
 * Renderer factory for AVGVideoPlayer; cancel is called before each build and at release.
 */
package org.cocos2dx.lib;

import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;

public interface AVGVideoRendererBuilder {
    abstract void buildRenderers(AVGVideoPlayer player);

    abstract void cancel();

    abstract MediaCodecVideoTrackRenderer getVideoRenderer();
}
