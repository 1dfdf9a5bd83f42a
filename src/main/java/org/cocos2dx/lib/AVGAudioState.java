package org.cocos2dx.lib;

/**
 * A state change asked for one audio before its player was ready. state: 0 pause, 1 stop,
 * 2 set volume (to volume), 4 unload.
 */
public class AVGAudioState {
    public int state;
    public float volume;
}
