/*
 * Read-only pay method id, goods id and count; no code here assigns them, so they read 0 or null.
 */
package com.netease.avg.sdk.bean;

public class A13PayParamBean {
    private int payMethodId;
    private String goodsId;
    private int number;

    public int getPayMethodId() {
        return payMethodId;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public int getNumber() {
        return number;
    }
}
