// Stand-in for the Cocos2d-x engine's Cocos2dxBitmap (the engine is not available here).
package org.cocos2dx.lib;

/**
 * The engine draws no text bitmaps here, so there is nothing to let go.
 */
public class Cocos2dxBitmap {
    public static void setStaticObjectsToNull() {
    }
}
