/*
 * Key-value pair with no setters; LocalStorageFileUtils builds it from rows and refuses to store
 * one with a null key.
 */
package com.netease.avg.sdk.db.entity;

/**
 * One engine localStorage entry.
 */
public class LocalStorageBean {
    private String key;
    private String value;

    public LocalStorageBean(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
