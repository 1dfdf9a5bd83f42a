/*
 * Wraps a data block with an isStop int, a title and content; GameStopEvent carries that block.
 */
package com.netease.avg.sdk.bean;

public class ServiceAavailableBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /**
     * Unfilled, getIsStop returns 0 and the strings null.
     */
    public static class DataBean {
        private int isStop;
        private String title;
        private String content;

        public int getIsStop() {
            return isStop;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }
    }
}
