/*
 * Plain holder for a share request: channel, title, text, description, link, image string and a
 * Bitmap thumbnail, each with a getter and a setter.
 */
package com.netease.avg.sdk.bean;

import android.graphics.Bitmap;

public class ShareInfoBean {
    private int shareChannel;
    private String title;
    private String text;
    private String desc;
    private String link;
    private String image;
    /**
     * The Bitmap is held by reference, so the bean keeps it in memory until the field is set again
     * or the bean is dropped.
     */
    private Bitmap shareThumb;

    /**
     * shareChannel reads 0 until set, and nothing here limits its range.
     */
    public int getShareChannel() {
        return shareChannel;
    }

    public void setShareChannel(int shareChannel) {
        this.shareChannel = shareChannel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Bitmap getShareThumb() {
        return shareThumb;
    }

    public void setShareThumb(Bitmap shareThumb) {
        this.shareThumb = shareThumb;
    }
}
