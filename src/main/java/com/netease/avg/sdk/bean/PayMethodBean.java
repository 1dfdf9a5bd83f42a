/*
 * Write-only list of pay methods, each an id, a name and a method string. ChargeMethodBean holds
 * the same entry fields but only with getters.
 */
package com.netease.avg.sdk.bean;

import java.util.List;

public class PayMethodBean {
    private List<DataBean> data;

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {
        private int id;
        private String name;
        private String method;

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setMethod(String method) {
            this.method = method;
        }
    }
}
