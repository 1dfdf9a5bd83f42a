/*
 * Carries an id string and an int result for an ad.
 */
package com.netease.avg.sdk.event;

public class AdResultEvent {
    public String id;
    public int result;

    public AdResultEvent(String id, int result) {
        this.id = id;
        this.result = result;
    }
}
