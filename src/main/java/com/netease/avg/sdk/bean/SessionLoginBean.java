/*
 * Extends BaseBean with a data block holding matrixAid, hostId and id, readable only through
 * getters.
 */
package com.netease.avg.sdk.bean;

public class SessionLoginBean extends BaseBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /**
     * Fields are never assigned here; unfilled ones read 0 or null.
     */
    public static class DataBean {
        private int matrixAid;
        private String hostId;
        private int id;

        public int getMatrixAid() {
            return matrixAid;
        }

        public String getHostId() {
            return hostId;
        }

        public int getId() {
            return id;
        }
    }
}
