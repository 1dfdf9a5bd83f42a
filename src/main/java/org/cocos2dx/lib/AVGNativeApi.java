/*
 * Declares the JNI entry points implemented in the cocos2djs native library; calling any of them
 * before that library is loaded fails with UnsatisfiedLinkError.
 */
package org.cocos2dx.lib;

public class AVGNativeApi {
    public static native boolean initCocosEngine(String configPath);

    public static native void setUserInfo(String userInfo, int userId);

    public static native void setGameId(int gameId);

    // 0:x, 1:y, 2:width, 3:height
    public static native int[] getViewPortRect();

    /**
     * AVGGameView treats mode 1 as needing left and right cover bars and any other value as top
     * and bottom.
     */
    public static native int getOrientationMode();

    public static native void SDK2CppCommendApi(String data, String path, String name);

    public static native void closeCocosEngine();

    public static native void setCocosEngineLogPrint(boolean canPrint);

    /**
     * Returns false on failure, which AVGHelper.initEnginePath logs.
     */
    public static native boolean setupCocosEnginePath(String path);

    public static native void makeCrash();

    public static native void setCocosEngineResPath(String path);
}
