/*
 * Read-only list of charge methods, each an id, a name and a method string. PayMethodBean has the
 * same entry fields but only setters.
 */
package com.netease.avg.sdk.bean;

import java.util.List;

public class ChargeMethodBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String name;
        private String method;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getMethod() {
            return method;
        }
    }
}
