/*
 * Receives one login success flag; same shape as LoginCallback3.
 */
package com.netease.avg.sdk.callback;

public interface LoginCallback2 {
    void onLoginResult(boolean success);
}
