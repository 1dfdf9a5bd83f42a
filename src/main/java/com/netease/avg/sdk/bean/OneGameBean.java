package com.netease.avg.sdk.bean;

public class OneGameBean extends BaseBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String gameName;
        private String cover;
        private int popularity;
        private String description;
        private int isNew;
        private int isUpdated;

        public int getId() {
            return id;
        }

        public String getGameName() {
            return gameName;
        }

        public String getCover() {
            return cover;
        }

        public int getPopularity() {
            return popularity;
        }

        public String getDescription() {
            return description;
        }

        public int getIsNew() {
            return isNew;
        }

        public int getIsUpdated() {
            return isUpdated;
        }
    }
}
