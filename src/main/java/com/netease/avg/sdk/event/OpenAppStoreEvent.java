/*
 * Carries the url string to open, with no checking here.
 */
package com.netease.avg.sdk.event;

public class OpenAppStoreEvent {
    public String url;

    public OpenAppStoreEvent(String url) {
        this.url = url;
    }
}
