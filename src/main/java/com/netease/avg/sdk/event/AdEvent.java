/*
 * Carries an ad id string and an int request id.
 */
package com.netease.avg.sdk.event;

public class AdEvent {
    public String adId;
    public int requestId;

    public AdEvent(String adId, int requestId) {
        this.adId = adId;
        this.requestId = requestId;
    }
}
