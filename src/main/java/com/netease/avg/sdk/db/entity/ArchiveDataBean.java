package com.netease.avg.sdk.db.entity;

/**
 * One save row. id is the save id, gameid the game it belongs to, userid the owner. image and save
 * hold keys into the game-save table ("image_" / "save_" + save id), not the payloads.
 */
public class ArchiveDataBean {
    private String id;
    private String gameid;
    private String userid;
    private String image;
    private String save;
    private String savename;
    private long creattime;
    private long modifytime;
    private int isauto;
    private int iszip;
    private Integer position;

    /**
     * The argument order is the one ArchiveHelper.saveArchive calls with: its callers pass the game
     * id first and the save id second.
     */
    public ArchiveDataBean(String gameid, String id, String image, String save, String savename, long creattime,
                           long modifytime, int isauto, int iszip, Integer position) {
        this.gameid = gameid;
        this.id = id;
        this.image = image;
        this.save = save;
        this.savename = savename;
        this.creattime = creattime;
        this.modifytime = modifytime;
        this.isauto = isauto;
        this.iszip = iszip;
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public String getGameid() {
        return gameid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public String getSavename() {
        return savename;
    }

    public long getCreattime() {
        return creattime;
    }

    public long getModifytime() {
        return modifytime;
    }

    public void setModifytime(long modifytime) {
        this.modifytime = modifytime;
    }

    public int getIsauto() {
        return isauto;
    }

    public int getIszip() {
        return iszip;
    }

    public Integer getPosition() {
        return position;
    }
}
