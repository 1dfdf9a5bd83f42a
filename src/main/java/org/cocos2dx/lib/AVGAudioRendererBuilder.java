/*
 * Builds an AVGAudioPlayer's audio renderer, can cancel a build, and exposes the built renderer.
 */
package org.cocos2dx.lib;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;

public interface AVGAudioRendererBuilder {
    public void buildRenderers(AVGAudioPlayer audioPlayer);
    public void cancel();
    public MediaCodecAudioTrackRenderer getAudioRenderer();
}
