/*
 * Write-only order request: sixteen fields, each filled by its own setter and none read back in
 * this class. Names keep their lowercase and underscore spelling, such as login_channel and
 * ext_info; the setters only store and check nothing.
 */
package com.netease.avg.sdk.bean;

public class CreateOrderParam {
    private String gameid;
    private String hostid;
    private String login_channel;
    private String pay_channel;
    private String app_channel;
    private String platform;
    private String sdkuid;
    private String sdk_version;
    private int aid;
    private String roleid;
    private String goodsid;
    private int goodscount;
    /**
     * An int caps the value at 2,147,483,647; a larger value such as a current time counted in
     * milliseconds would have to be narrowed by the caller, which drops its high bits.
     */
    private int timestamp;
    private String udid;
    private String deviceid;
    private String ext_info;

    public void setGameid(String gameid) {
        this.gameid = gameid;
    }

    public void setHostid(String hostid) {
        this.hostid = hostid;
    }

    public void setLogin_channel(String login_channel) {
        this.login_channel = login_channel;
    }

    public void setPay_channel(String pay_channel) {
        this.pay_channel = pay_channel;
    }

    public void setApp_channel(String app_channel) {
        this.app_channel = app_channel;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setSdkuid(String sdkuid) {
        this.sdkuid = sdkuid;
    }

    public void setSdk_version(String sdk_version) {
        this.sdk_version = sdk_version;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public void setRoleid(String roleid) {
        this.roleid = roleid;
    }

    public void setGoodsid(String goodsid) {
        this.goodsid = goodsid;
    }

    public void setGoodscount(int goodscount) {
        this.goodscount = goodscount;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setExt_info(String ext_info) {
        this.ext_info = ext_info;
    }
}
