/*
 * Read-only list of url entries, each holding one src string; the list is null until assigned.
 */
package com.netease.avg.sdk.bean;

import java.util.List;

public class NativePreloadBean {
    private List<UrlsBean> urls;

    public List<UrlsBean> getUrls() {
        return urls;
    }

    public static class UrlsBean {
        private String src;

        public String getSrc() {
            return src;
        }
    }
}
