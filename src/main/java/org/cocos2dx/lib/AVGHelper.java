/*
 * Static entry point between the host app and the native engine. It keeps the engine path, which
 * AVGGameView reads for its images and hands to native code during its init. It loads the
 * cocos2djs library once before initCocosEngine and forwards most other calls to AVGNativeApi.
 * closeCocosEngine first marks the game view so its pause and resume stop, then closes the native
 * engine and resets the loaded flag and the path.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class AVGHelper {
    /**
     * Lets loadNativeLibraries skip repeated loads; closeCocosEngine resets it so the next
     * initCocosEngine loads again.
     */
    private static boolean sIsLibraryLoaded = false;
    /**
     * May hold several ';'-separated paths, of which AVGGameView uses the first; empty by default
     * and after closeCocosEngine.
     */
    private static String sEnginePath = "";
    
    public static boolean initCocosEngine(String configPath) {
        Log.d("avg", "AVGHelper, initCocosEngine");
        loadNativeLibraries();

        return AVGNativeApi.initCocosEngine(configPath);
    }

    /**
     * Only stores the path and always returns true; native code receives it later, when
     * AVGGameView calls initEnginePath.
     */
    public static boolean setupCocosEnginePath(String path) {
        Log.d("avg", "AVGHelper, setupCocosEnginePath");
        sEnginePath = path;
        return true;
    }

    public static void setUserInfo(String userInfo, int userId) {
        Log.d("avg", "AVGHelper, setUserInfo");
        AVGNativeApi.setUserInfo(userInfo, userId);
    }

    public static void setGameId(int gameId) {
        Log.d("avg", "AVGHelper, setGameId");
        AVGNativeApi.setGameId(gameId);
    }

    /**
     * Does nothing, not even the reset, when no game view exists; the flag is set before the
     * native close so later lifecycle calls skip the engine.
     */
    public static void closeCocosEngine() {
        Log.d("avg", "AVGHelper, closeCocosEngine");
        AVGGameView gameView = AVGGameView.getInstance();
        if (gameView == null) {
            Log.e("avg", "AVGHelper, closeCocosEngine, gameView is null!");
            return;
        }
        gameView.setWillCloseCocosEngine();
        AVGNativeApi.closeCocosEngine();
        sIsLibraryLoaded = false;
        sEnginePath = "";
    }

    public static void setCocosEngineLogPrint(boolean canPrint) {
        Log.d("avg", "AVGHelper, setCocosEngineLogPrint");
        AVGNativeApi.setCocosEngineLogPrint(canPrint);
    }

    public static void SDK2CppCommendApi(String data, String path, String name) {
        AVGNativeApi.SDK2CppCommendApi(data, path, name);
    }

    /**
     * Hands the stored path to the native side; a failure is only logged.
     */
    public static void initEnginePath() {
        if (!AVGNativeApi.setupCocosEnginePath(sEnginePath)) {
            Log.e("avg", "AVGHelper, initEnginePath, setupCocosEnginePath failed!");
        }
    }

    public static void makeCrash() {
        Log.d("avg", "AVGHelper, makeCrash");
        AVGNativeApi.makeCrash();
    }

    public static String getEnginePaths() {
        return sEnginePath;
    }

    /**
     * The flag is set only after a load that did not throw.
     */
    private static void loadNativeLibraries() {
        Log.d("avg", "AVGHelper, loadNativeLibraries");
        if (sIsLibraryLoaded) {
            Log.d("avg", "AVGHelper, loadNativeLibraries, library has loaded, will not load again");
            return;
        }
        try {
            System.loadLibrary("cocos2djs");
            sIsLibraryLoaded = true;
        } catch(Exception e) {
            sIsLibraryLoaded = false;
            e.printStackTrace();
        }
    }

    /**
     * Adds the cover bars through the current game view; with no view it only logs.
     */
    public static void onEngineInitFinish() {
        Log.d("avg", "AVGHelper, onEngineInitFinish");
        AVGGameView gameView = AVGGameView.getInstance();
        if (gameView == null) {
            Log.e("avg", "AVGHelper, onEngineInitFinish, gameView is null!");
            return;
        }
        gameView.addCoverImage();
    }

    public static void setCocosEngineResPath(String resPath) {
        Log.d("avg", "AVGHelper, setCocosEngineResPath");
        AVGNativeApi.setCocosEngineResPath(resPath);
    }
}
