/*
 * Carries one flag telling whether the user is logged in.
 */
package com.netease.avg.sdk.event;

public class LoginStatusEvent {
    public boolean isLogin;

    public LoginStatusEvent(boolean isLogin) {
        this.isLogin = isLogin;
    }
}
