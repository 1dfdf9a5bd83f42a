/*
 * Read-only response whose data holds one int update flag; getData is null until data is assigned.
 */
package com.netease.avg.sdk.bean;

public class CheckEngineTypeBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int updateFlag;

        public int getUpdateFlag() {
            return updateFlag;
        }
    }
}
