// Stand-in for the Cocos2d-x engine's Cocos2dxActivity (the engine is not available here); only
// its GL context attributes are used.
package org.cocos2dx.lib;

public class Cocos2dxActivity {
    /**
     * Red, green, blue, alpha, depth and stencil sizes and the multisampling count: RGB565 with a
     * 16-bit depth and 8-bit stencil buffer, no multisampling.
     */
    public static int[] getGLContextAttrs() {
        return new int[] {5, 6, 5, 0, 16, 8, 0};
    }
}
