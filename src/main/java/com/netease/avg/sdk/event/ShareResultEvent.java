/*
 * Carries an id and an int result, as ShareResultBean does.
 */
package com.netease.avg.sdk.event;

public class ShareResultEvent {
    public String id;
    public int result;

    public ShareResultEvent(String id, int result) {
        this.id = id;
        this.result = result;
    }
}
