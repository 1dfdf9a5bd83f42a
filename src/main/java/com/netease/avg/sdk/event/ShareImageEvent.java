/*
 * Carries an image string and an id, as in ShareParamBean.
 */
package com.netease.avg.sdk.event;

public class ShareImageEvent {
    public String img;
    public String id;

    public ShareImageEvent(String img, String id) {
        this.img = img;
        this.id = id;
    }
}
