/*
 * Getter-only holder of an image string, an int type and an id, filled only by reflection.
 */
package com.netease.avg.sdk.bean;

public class ShareParamBean {
    private String img;
    private int type;
    private String id;

    public String getImg() {
        return img;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
