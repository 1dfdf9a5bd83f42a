/*
 * BaseBean state plus data holding one int status; getData is null until assigned.
 */
package com.netease.avg.sdk.bean;

public class OrderStatusBean extends BaseBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int status;

        public int getStatus() {
            return status;
        }
    }
}
