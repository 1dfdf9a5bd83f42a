/*
 * Receives one boolean telling whether the logout succeeded.
 */
package com.netease.avg.sdk.callback;

public interface LogoutCallback {
    void onLogoutResult(boolean success);
}
