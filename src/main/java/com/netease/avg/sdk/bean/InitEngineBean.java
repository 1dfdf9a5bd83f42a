/*
 * Write-only setup values: nine setters fill channel, server type, version, device id, unique
 * check id, three ints and a package name, with no getters. It matches EngienAppInfoBean except
 * for the missing network and packageName in place of packageX.
 */
package com.netease.avg.sdk.bean;

public class InitEngineBean {
    private String appChannel;
    private String serverType;
    private String appVersion;
    private String deviceId;
    private String uniqueCheckId;
    private int playOnline;
    private int channelReview;
    private int indieGameId;
    private String packageName;

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUniqueCheckId(String uniqueCheckId) {
        this.uniqueCheckId = uniqueCheckId;
    }

    public void setPlayOnline(int playOnline) {
        this.playOnline = playOnline;
    }

    public void setChannelReview(int channelReview) {
        this.channelReview = channelReview;
    }

    public void setIndieGameId(int indieGameId) {
        this.indieGameId = indieGameId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
