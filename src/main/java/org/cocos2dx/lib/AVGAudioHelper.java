package org.cocos2dx.lib;

import android.util.Log;

import java.util.HashMap;

/**
 * Registry of the audio players by audio id, and of the state changes asked for an audio (by id
 * and file) before its player was ready; the player takes its pending change when it starts.
 */
public class AVGAudioHelper {
    private static final HashMap<Integer, AVGAudioPlayer> sAudioPlayers = new HashMap<>();
    private static final HashMap<String, AVGAudioState> sNeedChangeStateAudios = new HashMap<>();

    public static synchronized void addAudioPlayer(AVGAudioPlayer player) {
        Log.d("avg", "AVGAudioHelper, addAudioPlayer(), audioId : " + player.getAudioId());
        sAudioPlayers.put(player.getAudioId(), player);
    }

    public static synchronized void removeAudioPlayer(int audioId) {
        Log.d("avg", "AVGAudioHelper, removeAudioPlayer(), audioId : " + audioId);
        sAudioPlayers.remove(audioId);
    }

    /**
     * A later request for the same audio replaces an earlier one.
     */
    public static synchronized void setNeedChangeStateAudio(int audioId, String filePath, int state, float volume) {
        Log.d("avg", "AVGAudioHelper, setNeedChangeStateAudio(), audioId : " + audioId + ", state : " + state);
        AVGAudioState audioState = new AVGAudioState();
        audioState.state = state;
        audioState.volume = volume;
        sNeedChangeStateAudios.put(audioId + "|" + filePath, audioState);
    }

    /**
     * Returns null when nothing is pending for this audio.
     */
    public static synchronized AVGAudioState removeNeedChangeStateAudio(int audioId, String filePath) {
        return sNeedChangeStateAudios.remove(audioId + "|" + filePath);
    }
}
