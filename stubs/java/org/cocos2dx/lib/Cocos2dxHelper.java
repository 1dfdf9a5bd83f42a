// Stand-in for the Cocos2d-x engine's Cocos2dxHelper (the engine is not available here).
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Keeps the engine's activity and whether it is visible.
 */
public class Cocos2dxHelper {
    private static Activity sActivity = null;
    private static boolean sActivityVisible = false;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static void onPause() {
        sActivityVisible = false;
    }

    public static void onResume() {
        sActivityVisible = true;
    }

    public static void setStaticObjectsToNull() {
        sActivity = null;
        sActivityVisible = false;
    }
}
