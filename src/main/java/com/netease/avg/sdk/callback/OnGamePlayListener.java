/*
 * Notified with a game id when a game starts and when it finishes.
 */
package com.netease.avg.sdk.callback;

public interface OnGamePlayListener {
    void onGameStart(int gameId);

    void onGameFinish(int gameId);
}
