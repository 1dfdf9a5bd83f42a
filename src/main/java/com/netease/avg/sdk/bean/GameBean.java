/*
 * Mutable game entry: id, name, cover, popularity, description and two markers, each with a getter
 * and setter. StartActivity reads getGameName for each button label and getId with the name to
 * start play; GameListBean and OneGameBean carry it as data.
 */
package com.netease.avg.sdk.bean;

public class GameBean {
    private int id;
    private String gameName;
    private String cover;
    private int popularity;
    private String description;
    /**
     * isNew and isUpdated are ints, so any value can be held, not only 0 and 1.
     */
    private int isNew;
    private int isUpdated;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getPopularity() {
        return popularity;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIsNew() {
        return isNew;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public int getIsUpdated() {
        return isUpdated;
    }

    public void setIsUpdated(int isUpdated) {
        this.isUpdated = isUpdated;
    }
}
