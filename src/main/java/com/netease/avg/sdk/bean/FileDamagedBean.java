/*
 * Read-only holder of one url string, null until assigned.
 */
package com.netease.avg.sdk.bean;

public class FileDamagedBean {
    private String url;

    public String getUrl() {
        return url;
    }
}
