/*
 * Receives a login success flag; passed with a request id to showLogin.
 */
package com.netease.avg.sdk.callback;

public interface LoginStatusCallback {
    void onLoginResult(boolean success);
}
