/*
 * Holds a type, target id and game id set only by the constructor; nothing here reads them back.
 */
package com.netease.avg.sdk.bean;

public class ExtInfo {
    private int type;
    private String targetId;
    private int gameId;

    public ExtInfo(int type, String targetId, int gameId) {
        this.type = type;
        this.targetId = targetId;
        this.gameId = gameId;
    }
}
