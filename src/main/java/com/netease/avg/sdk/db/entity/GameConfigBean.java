package com.netease.avg.sdk.db.entity;

/**
 * A game's local config, kept by the host through OnDataOperateListener.
 */
public class GameConfigBean {
    public int status;
    public int hasNew;
    public int hasPlay;
    private int gameVersion;

    public int getGameVersion() {
        return gameVersion;
    }
}
