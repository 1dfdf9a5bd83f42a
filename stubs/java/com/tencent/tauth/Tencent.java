// Stand-in for the QQ SDK's com.tencent.tauth.Tencent (not served): only the two static methods
// that hand a QQ share result, read from the result intent, to an IUiListener.
// The result intent carries "result" = "complete" (with an optional "response" string passed to
// onComplete), "cancel", or "error" (with "error_code", "error_msg" and an optional "error_detail");
// any other value is reported as an error, and no result at all as a cancel.
package com.tencent.tauth;

import android.content.Intent;

public class Tencent {
    // request codes of a share to QQ friends and to Qzone
    private static final int REQUEST_QQ_SHARE = 10103;
    private static final int REQUEST_QZONE_SHARE = 10104;

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        handleResultData(data, listener);
        return true;
    }

    public static void handleResultData(Intent data, IUiListener listener) {
        if (listener == null) {
            return;
        }
        // no result intent: the user left the share screen
        if (data == null || data.getStringExtra("result") == null) {
            listener.onCancel();
            return;
        }
        String result = data.getStringExtra("result");
        if ("complete".equals(result)) {
            listener.onComplete(data.getStringExtra("response"));
        } else if ("cancel".equals(result)) {
            listener.onCancel();
        } else {
            listener.onError(new UiError(data.getIntExtra("error_code", -1), data.getStringExtra("error_msg"), data.getStringExtra("error_detail")));
        }
    }
}
