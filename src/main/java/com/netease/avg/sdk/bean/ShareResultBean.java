/*
 * Pairs an int result with an id, both written only through setters.
 */
package com.netease.avg.sdk.bean;

public class ShareResultBean {
    private int result;
    private String id;

    public void setResult(int result) {
        this.result = result;
    }

    public void setId(String id) {
        this.id = id;
    }
}
