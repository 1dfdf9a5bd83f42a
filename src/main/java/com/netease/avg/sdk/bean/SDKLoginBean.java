/*
 * Holds a login flag, a user id and a token, written only through setters, so other code can read
 * the fields only by reflection.
 */
package com.netease.avg.sdk.bean;

public class SDKLoginBean {
    private boolean isLogin;
    private String AVGLOGINUSERID;
    private String TOKEN;

    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public void setAVGLOGINUSERID(String AVGLOGINUSERID) {
        this.AVGLOGINUSERID = AVGLOGINUSERID;
    }

    public void setTOKEN(String TOKEN) {
        this.TOKEN = TOKEN;
    }
}
