// Stand-in for the Cocos2d-x engine's Cocos2dxLocalStorage (the engine is not available here).
package org.cocos2dx.lib;

/**
 * The engine's storage is not opened here, so there is nothing to let go.
 */
public class Cocos2dxLocalStorage {
    public static void setStaticObjectsToNull() {
    }
}
