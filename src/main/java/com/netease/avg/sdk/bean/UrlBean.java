/*
 * Getter-only holder of one src string, null until filled.
 */
package com.netease.avg.sdk.bean;

public class UrlBean {
    private String src;

    public String getSrc() {
        return src;
    }
}
