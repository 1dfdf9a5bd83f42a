/*
 * Asks the host to show login, with or without a request id.
 */
package com.netease.avg.sdk.callback;

public interface OnShowLoginListener {
    void showLogin(String requestId, LoginStatusCallback callback);

    void showLogin(LoginCallback3 callback);
}
