// Stand-in for the old Weibo share SDK's com.sina.weibo.sdk.share.WbShareHandler (the served Weibo
// SDK 11 has no such class): reads a share result from the intent Weibo sends back
// (extra "_weibo_resp_errcode": 0 success, 1 cancel, anything else fail) and calls the callback.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

public class WbShareHandler {
    private static final String EXTRA_ERRCODE = "_weibo_resp_errcode";

    public WbShareHandler(Activity activity) {
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        // intents without a Weibo result are not share results
        if (intent == null || callback == null || !intent.hasExtra(EXTRA_ERRCODE)) {
            return;
        }
        int code = intent.getIntExtra(EXTRA_ERRCODE, -1);
        if (code == 0) {
            callback.onWbShareSuccess();
        } else if (code == 1) {
            callback.onWbShareCancel();
        } else {
            callback.onWbShareFail();
        }
    }
}
