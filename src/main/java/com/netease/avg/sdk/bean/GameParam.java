/*
 * Write-only holder of a game name; nothing here reads it back.
 */
package com.netease.avg.sdk.bean;

public class GameParam {
    private String gameName;

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }
}
