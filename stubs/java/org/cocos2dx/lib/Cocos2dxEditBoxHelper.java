// Stand-in for the Cocos2d-x engine's Cocos2dxEditBoxHelper (the engine is not available here).
package org.cocos2dx.lib;

/**
 * The engine opens no edit boxes here, so the helper keeps none.
 */
public class Cocos2dxEditBoxHelper {
    public static void setStaticObjectsToNull() {
    }
}
