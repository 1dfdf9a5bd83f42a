/*
 * Read-only view of one save: its id, image, payload, name, auto and zip flags, two times and an
 * index.
 */
package com.netease.avg.sdk.bean;

/**
 * No field is assigned here, so each is filled by reflection; an unfilled String reads null and a
 * number reads 0.
 */
public class SavePlayRecordBean {
    private String saveId;
    private String image;
    private String save;
    private String saveName;
    private int isAuto;
    private int isZip;
    private long createTime;
    private long modifyTime;
    private int index;

    public String getSaveId() {
        return saveId;
    }

    public String getImage() {
        return image;
    }

    public String getSave() {
        return save;
    }

    public String getSaveName() {
        return saveName;
    }

    public int getIsAuto() {
        return isAuto;
    }

    public int getIsZip() {
        return isZip;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public int getIndex() {
        return index;
    }
}
