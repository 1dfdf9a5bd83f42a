/*
 * Read-only key and value strings, each null until assigned.
 */
package com.netease.avg.sdk.bean;

public class LocalStorageParam {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
