// Stand-in for the old Weibo share SDK's com.sina.weibo.sdk.share.WbShareCallback (the served
// Weibo SDK 11 has other names): the callback a Weibo share result is delivered to.
package com.sina.weibo.sdk.share;

public interface WbShareCallback {
    void onWbShareSuccess();

    void onWbShareCancel();

    void onWbShareFail();
}
