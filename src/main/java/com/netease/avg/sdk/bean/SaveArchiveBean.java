/*
 * Pairs an int status with a data string, both set through setters.
 */
package com.netease.avg.sdk.bean;

public class SaveArchiveBean {
    private int status;
    private String data;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setData(String data) {
        this.data = data;
    }
}
