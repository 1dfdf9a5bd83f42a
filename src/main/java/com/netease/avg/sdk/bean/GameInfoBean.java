/*
 * Read-only game detail wrapped in data: id, name, description and cover. It does not extend
 * BaseBean, so unlike OneGameBean it has no state; getData is null until assigned.
 */
package com.netease.avg.sdk.bean;

public class GameInfoBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String gameName;
        private String description;
        private String cover;

        public int getId() {
            return id;
        }

        public String getGameName() {
            return gameName;
        }

        public String getDescription() {
            return description;
        }

        public String getCover() {
            return cover;
        }
    }
}
