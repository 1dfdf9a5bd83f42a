/*
 * Read-only location, info string and start and end times; the times are long, so values past
 * 2,147,483,647 fit.
 */
package com.netease.avg.sdk.bean;

public class EngineLoadingBean {
    private String location;
    private String info;
    private long startTime;
    private long endTime;

    public String getLocation() {
        return location;
    }

    public String getInfo() {
        return info;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
