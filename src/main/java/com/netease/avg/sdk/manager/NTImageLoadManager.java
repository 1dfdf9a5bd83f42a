package com.netease.avg.sdk.manager;

import android.app.Application;

/**
 * Image loading setup. The SDK's images are loaded by the host's OnImageLoadListener, so this only
 * remembers the application.
 */
public class NTImageLoadManager {
    private static Application sApplication;

    public static void init(Application application) {
        sApplication = application;
    }
}
