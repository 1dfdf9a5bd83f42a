/*
 * Write-only app description: ten setters fill channel, version, device id, network, a unique
 * check id, server type, three int values and a package string, and nothing here reads them back.
 * InitEngineBean holds nearly the same fields but has no network and names the package field
 * packageName, so filling one does not fill the other.
 */
package com.netease.avg.sdk.bean;

public class EngienAppInfoBean {
    private String appChannel;
    private String appVersion;
    private String deviceId;
    /**
     * An int here, unlike ReportCrashBean's String network.
     */
    private int network;
    private String uniqueCheckId;
    private String serverType;
    private int playOnline;
    private int channelReview;
    private int indieGameId;
    private String packageX;

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setNetwork(int network) {
        this.network = network;
    }

    public void setUniqueCheckId(String uniqueCheckId) {
        this.uniqueCheckId = uniqueCheckId;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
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

    public void setPackageX(String packageX) {
        this.packageX = packageX;
    }
}
