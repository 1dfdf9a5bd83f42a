/*
 * Read-only response: the raw body as originalData, the url, an int code and a message; code reads
 * 0 when never assigned.
 */
package com.netease.avg.sdk.bean;

public class HttpResponseBean {
    private String originalData;
    private String url;
    private int code;
    private String message;

    public String getOriginalData() {
        return originalData;
    }

    public String getUrl() {
        return url;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
