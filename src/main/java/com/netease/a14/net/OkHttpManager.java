package com.netease.a14.net;

/**
 * Holds the Set-Cookie values ResultCallback receives: the portal sign-in cookie and the A13
 * account cookie.
 */
public class OkHttpManager {
    private static OkHttpManager sInstance;
    private String mMainCookie;
    private String mA13Cookie;

    public static synchronized OkHttpManager getInstance() {
        if (sInstance == null) {
            sInstance = new OkHttpManager();
        }
        return sInstance;
    }

    public void setMainCookie(String cookie) {
        mMainCookie = cookie;
    }

    public void setA13Cookie(String cookie) {
        mA13Cookie = cookie;
    }
}
