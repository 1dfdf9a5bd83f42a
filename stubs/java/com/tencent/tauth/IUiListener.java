// Stand-in for the QQ SDK's com.tencent.tauth.IUiListener (not served): the listener a QQ share
// result is delivered to.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
