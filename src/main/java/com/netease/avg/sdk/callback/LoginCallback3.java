/*
 * Receives one login success flag; OnShowLoginListener.showLogin takes it.
 */
package com.netease.avg.sdk.callback;

public interface LoginCallback3 {
    void onLoginResult(boolean success);
}
