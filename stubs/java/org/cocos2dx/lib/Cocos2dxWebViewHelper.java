// Stand-in for the Cocos2d-x engine's Cocos2dxWebViewHelper (the engine is not available here).
package org.cocos2dx.lib;

/**
 * The engine opens no web views here, so the helper keeps none.
 */
public class Cocos2dxWebViewHelper {
    public static void setStaticObjectsToNull() {
    }
}
