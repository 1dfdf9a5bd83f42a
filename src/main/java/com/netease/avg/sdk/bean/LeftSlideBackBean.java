/*
 * Read-only int isExit flag, 0 until assigned.
 */
package com.netease.avg.sdk.bean;

public class LeftSlideBackBean {
    private int isExit;

    public int getIsExit() {
        return isExit;
    }
}
