/*
 * Read-only holder of one save id string, null until assigned.
 */
package com.netease.avg.sdk.bean;

public class GetSaveInfoBean {
    private String saveId;

    public String getSaveId() {
        return saveId;
    }
}
