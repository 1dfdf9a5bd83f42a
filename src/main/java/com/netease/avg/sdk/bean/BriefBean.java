/*
 * Read-only list of brief game entries, each a latest version id, an orientation mode and a name.
 * getData returns the held list itself, so changes made through it show in the bean; it is null
 * until assigned.
 */
package com.netease.avg.sdk.bean;

import java.util.List;

public class BriefBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int latestVersionId;
        private int orientationMode;
        private String gameName;

        public int getLatestVersionId() {
            return latestVersionId;
        }

        public int getOrientationMode() {
            return orientationMode;
        }

        public String getGameName() {
            return gameName;
        }
    }
}
