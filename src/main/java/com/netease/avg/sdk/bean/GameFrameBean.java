/*
 * Read-only frame snapshot: frame time, scene id and name, current line and engine info, each 0 or
 * null until assigned.
 */
package com.netease.avg.sdk.bean;

public class GameFrameBean {
    private int frameTime;
    private int sceneId;
    private String sceneName;
    private int currentLine;
    private String engineInfo;

    public int getFrameTime() {
        return frameTime;
    }

    public int getSceneId() {
        return sceneId;
    }

    public String getSceneName() {
        return sceneName;
    }

    public int getCurrentLine() {
        return currentLine;
    }

    public String getEngineInfo() {
        return engineInfo;
    }
}
