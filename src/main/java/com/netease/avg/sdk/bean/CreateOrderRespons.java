/*
 * Read-only int code and sn string, 0 and null until assigned.
 */
package com.netease.avg.sdk.bean;

public class CreateOrderRespons {
    private int code;
    private String sn;

    public int getCode() {
        return code;
    }

    public String getSn() {
        return sn;
    }
}
