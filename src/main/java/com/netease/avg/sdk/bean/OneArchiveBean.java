/*
 * A status and a data object holding one save string, all set through setters with no getters.
 */
package com.netease.avg.sdk.bean;

public class OneArchiveBean {
    private int status;
    private DataBean data;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String save;

        public void setSave(String save) {
            this.save = save;
        }
    }
}
