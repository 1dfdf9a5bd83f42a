/*
 * Getter-only holder of one url string, null until filled.
 */
package com.netease.avg.sdk.bean;

public class VideoUrlBean {
    private String url;

    public String getUrl() {
        return url;
    }
}
