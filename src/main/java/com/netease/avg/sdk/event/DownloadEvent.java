/*
 * Carries one long download id, the numeric form of a DownloadItem id.
 */
package com.netease.avg.sdk.event;

public class DownloadEvent {
    public long id;

    public DownloadEvent(long id) {
        this.id = id;
    }
}
