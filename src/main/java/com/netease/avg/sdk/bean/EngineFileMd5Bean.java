/*
 * Read-only list of files, each a name paired with an md5 string; getFiles is null until a list is
 * assigned.
 */
package com.netease.avg.sdk.bean;

import java.util.List;

public class EngineFileMd5Bean {
    private List<FilesBean> files;

    public List<FilesBean> getFiles() {
        return files;
    }

    public static class FilesBean {
        private String name;
        private String md5;

        public String getName() {
            return name;
        }

        public String getMd5() {
            return md5;
        }
    }
}
