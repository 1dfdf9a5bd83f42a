/*
 * Getter-only pair of a url and a name; unfilled, both read null.
 */
package com.netease.avg.sdk.bean;

public class SpecialNameBean {
    private String url;
    private String name;

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
