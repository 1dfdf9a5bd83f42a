/*
 * Shows toasts through a lazily created singleton. Each message is posted to a main-looper
 * Handler, and the toast uses the application context stored by init.
 */
package com.netease.avg.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtils {
    private static ToastUtils sInstance;
    private static Context sContext;
    /**
     * Bound to the main looper, so the Toast is created and shown on the main thread whichever
     * thread calls show.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public static void init(Context context) {
        if (context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized ToastUtils getInstance() {
        if (sInstance == null) {
            sInstance = new ToastUtils();
        }
        return sInstance;
    }

    /**
     * Shows a short toast on the main thread, from any thread. Empty messages, and any message
     * before init, are not shown.
     */
    public void show(final String message) {
        if (sContext == null || TextUtils.isEmpty(message)) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(sContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
