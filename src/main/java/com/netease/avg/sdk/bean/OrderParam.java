/*
 * Write-only order description: fifteen setters fill order id, goods id, info and count, amounts
 * and currencies, pay method, role id, a test flag, ext info, a game id and name and a target id.
 * StartActivity's pay listener receives one per order but reads none of it.
 */
package com.netease.avg.sdk.bean;

public class OrderParam {
    private String cporderId;
    private String goodsId;
    private String goodsInfo;
    private int goodsCount;
    /**
     * payMoney and price are ints, so they hold whole numbers only; a value such as 9.99 cannot be
     * stored as it is.
     */
    private int payMoney;
    private String payCurrency;
    private int price;
    private String currency;
    private String payMethod;
    private String roleId;
    private boolean test;
    private String extInfo;
    private int a13GameId;
    private String a13GameName;
    private String targetId;

    public void setCporderId(String cporderId) {
        this.cporderId = cporderId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public void setGoodsInfo(String goodsInfo) {
        this.goodsInfo = goodsInfo;
    }

    public void setGoodsCount(int goodsCount) {
        this.goodsCount = goodsCount;
    }

    public void setPayMoney(int payMoney) {
        this.payMoney = payMoney;
    }

    public void setPayCurrency(String payCurrency) {
        this.payCurrency = payCurrency;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public void setA13GameId(int a13GameId) {
        this.a13GameId = a13GameId;
    }

    public void setA13GameName(String a13GameName) {
        this.a13GameName = a13GameName;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }
}
