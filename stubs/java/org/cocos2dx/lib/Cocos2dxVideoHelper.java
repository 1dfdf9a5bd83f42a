// Stand-in for the Cocos2d-x engine's Cocos2dxVideoHelper (the engine is not available here).
package org.cocos2dx.lib;

import android.util.Log;

/**
 * The engine opens no video views here, so there is none to pause or resume.
 */
public class Cocos2dxVideoHelper {
    public static void setStaticObjectsToNull() {
    }

    public void pauseAllVideos() {
        Log.d("avg", "Cocos2dxVideoHelper, pauseAllVideos()");
    }

    public void resumeAllVideos() {
        Log.d("avg", "Cocos2dxVideoHelper, resumeAllVideos()");
    }
}
