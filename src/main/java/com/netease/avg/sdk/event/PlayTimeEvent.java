/*
 * Carries a game id and a play time in whole seconds, as int.
 */
package com.netease.avg.sdk.event;

public class PlayTimeEvent {
    public int gameId;
    public int seconds;

    public PlayTimeEvent(int gameId, int seconds) {
        this.gameId = gameId;
        this.seconds = seconds;
    }
}
