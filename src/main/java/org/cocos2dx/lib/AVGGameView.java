/*
 * Hosts the Cocos2d-x rendering inside an activity. The constructor stores itself and the activity
 * in static fields, then builds an edit box and a GL surface view whose EGL config is picked by
 * the inner chooser. The host forwards onPause, onResume, onWindowFocusChanged and onDestroy here.
 * Pause and resume reach Cocos2dxHelper, the video helper and the GL surface, and both stop doing
 * anything once setWillCloseCocosEngine has been called. Native viewport queries decide the size
 * of the cover bars and a black view, which are added on the UI thread, and onDestroy clears the
 * static references of this class and the helper classes.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class AVGGameView extends ResizeLayout{
    /**
     * Set by the constructor, so the latest constructed view wins; AVGHelper and the posted
     * overlay tasks reach the view through it, and it is null again after onDestroy.
     */
    private static AVGGameView sAVGGameView = null;
    /**
     * Source of context, UI-thread posting and system services for the whole class; while it is
     * null, runOnUiThread drops tasks and the overlay methods only log an error.
     */
    private static Activity sActivity = null;

    private Cocos2dxGLSurfaceView mGLSurfaceView = null;
    private Cocos2dxVideoHelper mVideoHelper = null;
    private Cocos2dxEditBoxHelper mEditBoxHelper = null;

    /**
     * Last value passed to onWindowFocusChanged; it starts false, so an onResume that arrives
     * before the window has focus resumes nothing.
     */
    private boolean mHasFocus = false;
    /**
     * When true, hideVirtualButton leaves the system bars alone; init calls hideVirtualButton from
     * the constructor before any setter can run, so that first call always sees false.
     */
    private boolean mShowVirtualButton = false;
    /**
     * One-way switch set by AVGHelper.closeCocosEngine; once true, doPause and doResume return
     * without touching the engine, and nothing in these files sets it back.
     */
    private boolean mWillCloseCocosEngine = false;

    /**
     * The static fields are assigned before init because init and the methods it calls read
     * sActivity and getActivity().
     */
    public AVGGameView(Activity activity) {
        super(activity);
        sAVGGameView = this;
        sActivity = activity;

        init();
    }

    public static AVGGameView getInstance() {
        return sAVGGameView;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * Returns the same stored activity as getActivity, typed as a Context.
     */
    public static Context getContextFromActivity() {
        return sActivity;
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public void setShowVirtualButton(boolean show) {
        mShowVirtualButton = show;
    }
    
    @Override
    public void setKeepScreenOn(final boolean newValue) {
        if (null != mGLSurfaceView) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGLSurfaceView.setKeepScreenOn(newValue);
                }
            });
        }
    }

    public void setWillCloseCocosEngine() {
        Log.d("avg", "AVGGameView, setWillCloseCocosEngine()");
        mWillCloseCocosEngine = true;
    }

    public boolean willCloseCocosEngine() {
        return mWillCloseCocosEngine;
    }

    /**
     * Posts through the stored activity, so a task handed in before construction or after
     * onDestroy is dropped without error.
     */
    public void runOnUiThread(Runnable task) {
        if (sActivity != null) {
            sActivity.runOnUiThread(task);
        }
    }

    /**
     * queueEvent runs the task on the GL renderer thread, where code touching the GL context must
     * run; with no surface the task is dropped.
     */
    public void runOnGLThread(Runnable task) {
        if (mGLSurfaceView != null) {
            mGLSurfaceView.queueEvent(task);
        }
    }

    public void onPause() {
        Log.d("avg", "AVGGameView, onPause()");
        doPause();
    }

    public void onResume() {
        Log.d("avg", "AVGGameView, onResume()");
        doResume();
    }

    /**
     * Each helper class drops its static references first, then setObjectsToNull clears this
     * view's fields; afterwards getInstance returns null, so AVGHelper.closeCocosEngine and
     * onEngineInitFinish only log and return.
     */
    public void onDestroy() {
        Log.d("avg", "AVGGameView, onDestroy()");
        Cocos2dxHelper.setStaticObjectsToNull();
        Cocos2dxWebViewHelper.setStaticObjectsToNull();
        Cocos2dxEditBoxHelper.setStaticObjectsToNull();
        Cocos2dxVideoHelper.setStaticObjectsToNull();
        Cocos2dxGLSurfaceView.setStaticObjectsToNull();
        Cocos2dxLocalStorage.setStaticObjectsToNull();
        Cocos2dxBitmap.setStaticObjectsToNull();
        setObjectsToNull();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("avg", "AVGGameView, onWindowFocusChanged() hasFocus : " + hasFocus);
        mHasFocus = hasFocus;
        doResume();
    }

    /**
     * Runs only on API 19 and above and only when mShowVirtualButton is false; the flag constants
     * are read by reflection and combined into one immersive-sticky full-screen value set on the
     * decor view. Only a NullPointerException, as from a null activity, is caught and logged.
     */
    public void hideVirtualButton() {
        Log.d("avg", "AVGGameView, hideVirtualButton()");
        if (!mShowVirtualButton && Build.VERSION.SDK_INT >= 19) {
            try {
                int layoutHideNavigation = ((Integer)Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION")).intValue();
                int layoutFullscreen = ((Integer)Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN")).intValue();
                int hideNavigation = ((Integer)Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_HIDE_NAVIGATION")).intValue();
                int fullscreen = ((Integer)Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_FULLSCREEN")).intValue();
                int immersiveSticky = ((Integer)Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_IMMERSIVE_STICKY")).intValue();
                int layoutStable = ((Integer)Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_STABLE")).intValue();
                // setSystemUiVisibility takes a single int, so the combined flags travel as a
                // one-element boxed argument array with Integer.TYPE as the parameter type.
                Object[] args = new Object[1];
                args[0] = Integer.valueOf(layoutHideNavigation | layoutFullscreen | hideNavigation | layoutStable | fullscreen | immersiveSticky);
                Cocos2dxReflectionHelper.invokeInstanceMethod(getActivity().getWindow().getDecorView(), "setSystemUiVisibility", new Class[] { Integer.TYPE }, args);
            } catch (NullPointerException e) {
                Log.e("avg", "AVGGameView, hideVirtualButton() error : ", e);
            }
        }
    }

    /**
     * Reads the native viewport rectangle on the calling thread and posts the view changes to the
     * UI thread, since views may only be changed there.
     */
    public void addBlackBgImage() {
        Log.d("avg", "AVGGameView, addBlackBgImage()");
        if (sActivity == null) {
            Log.e("avg", "AVGGameView, addBlackBgImage(), sActivity == null");
        } else {
            // 0:xTop, 1:yTop, 2:viewPortWidth, 3:viewPortHeight
            final int[] viewPortRectArr = AVGNativeApi.getViewPortRect();
            String msg = "AVGGameView, addBlackBgImage(), rectArr : ";
            Log.d("avg", msg + viewPortRectArr[0] + ", " + viewPortRectArr[1] + ", " + viewPortRectArr[2] + ", " + viewPortRectArr[3]);

            // The screen size is only logged; it does not affect the black view.
            int screenWidth = sActivity.getWindowManager().getDefaultDisplay().getWidth();
            int screenHeight = sActivity.getWindowManager().getDefaultDisplay().getHeight();
            msg = "AVGGameView, addBlackBgImage(), screenWidth, screenHeight : ";
            Log.d("avg", msg + screenWidth + ", " + screenHeight);

            final int xTop = viewPortRectArr[0];
            // The viewport's y value is not used, so the black view always sits at top 0. For a
            // rect of {120, 40, 800, 600} it gets left margin 120, top 0 and size 800 by 600.
            final int yTop = 0;
            final int viewPortWidth = viewPortRectArr[2];
            final int viewPortHight = viewPortRectArr[3];

            msg = "AVGGameView, addBlackBgImage(), xTop, yTop, viewPortWidth, viewPortHeight : ";
            Log.d("avg", msg + xTop + ", " + yTop + ", " + viewPortWidth + ", " + viewPortHight);

            sActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // addBlackView adds nothing once a black view exists.
                    sAVGGameView.addBlackViewContainer();
                    sAVGGameView.addBlackView(xTop, yTop, viewPortWidth, viewPortHight);
                }
            });
        }
    }

    /**
     * Called from AVGHelper.onEngineInitFinish; it covers the two margins around the viewport with
     * a background image on the UI thread.
     */
    public void addCoverImage() {
        Log.d("avg", "AVGGameView, addCoverImage()");
        if (sActivity == null) {
            Log.e("avg", "AVGGameView, addCoverImage(), sActivity == null");
        } else {
            // 0:xLeft, 1:yTop, 2:viewPortWidth, 3:viewPortHight
            final int[] viewPortRectArr = AVGNativeApi.getViewPortRect();

            // Mode 1 adds left and right bars as wide as offsetX; every other value adds top and
            // bottom bars as tall as offsetY. For offsetX 120 in mode 1, two bars 121 pixels wide
            // are added.
            final int mode = AVGNativeApi.getOrientationMode();
            final int offsetX = viewPortRectArr[0];
            final int offsetY = viewPortRectArr[1];
            Log.d("avg", "AVGGameView, addCoverImage(), offsetX, offsetY : " + offsetX + ", " + offsetY + ", mode : " + mode);

            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mode == 1){
                        sAVGGameView.addCoverView(0, offsetX);
                        sAVGGameView.addCoverView(2, offsetX);
                    } else {
                        sAVGGameView.addCoverView(1, offsetY);
                        sAVGGameView.addCoverView(3, offsetY);
                    }
                }
            });
        }
    }
    
    // v0:left, v1:top, v2:right, v3:bottom
    private void addCoverView(int direction, int width) {
        // Direction 0 is left, 1 top, 2 right, and any other value is treated as bottom; width is
        // the bar thickness before the extra pixel.
        Log.d("avg", "AVGGameView, addCoverView()");
        String coverImgName = "";
        String enginePaths = AVGHelper.getEnginePaths();
        // The first ';'-separated entry is the engine root. An empty path splits to one empty
        // string and so selects the assets; only a string made of nothing but ';' yields no
        // entries and takes the else branch.
        String[] paths = enginePaths.split(";");
        String enginePath;
        if (paths.length > 0) {
            enginePath = paths[0];
        } else {
            enginePath = "";
        }

        ImageView coverView = new ImageView(getActivity());
        FrameLayout.LayoutParams params = null;
        // v0:left, v1:top, v2:right, v3:bottom
        if (direction == 0) {
            // MATCH_PARENT makes the bar span the whole height; the top and bottom cases span
            // the whole width the same way.
            params = new FrameLayout.LayoutParams(width + 1, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.LEFT;
            coverImgName = "resource/images/bg/singleGameBg_horizontal";
        } else if (direction == 1) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (width + 1));
            params.gravity = Gravity.TOP;
            coverImgName = "resource/images/bg/singleGameBg_vertical";
        } else if (direction == 2) {
            params = new FrameLayout.LayoutParams(width + 1, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.RIGHT;
            coverImgName = "resource/images/bg/singleGameBg_horizontal";
        } else {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (width + 1));
            params.gravity = Gravity.BOTTOM;
            coverImgName = "resource/images/bg/singleGameBg_vertical";
        }
        coverView.setLayoutParams(params);
        // CENTER_CROP scales the image to fill the whole bar and crops what overflows, so the
        // image keeps its aspect ratio.
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        try {
            Bitmap decodedFile;
            InputStream stream;
            // A non-empty engine root reads the image as a plain file under it; otherwise the same
            // relative name is opened from the APK assets.
            if (enginePath.length() > 0) {
                String imgFullPath = enginePath + "/" + coverImgName;
                Log.d("avg", "AVGGameView, addCoverView() imgFullPath : " + imgFullPath);
                stream = new FileInputStream(imgFullPath);
            } else {
                stream = sActivity.getAssets().open(coverImgName);
            }
            // decodeStream returns null for data it cannot decode, which leaves the bar added but
            // empty.
            decodedFile = BitmapFactory.decodeStream(stream);
            stream.close();
            coverView.setImageBitmap(decodedFile);
            addView(coverView);
            Log.d("avg", "AVGGameView, addCoverView() success");
        } catch (Exception e) {
            Log.d("avg", "AVGGameView, addCoverView() failed");
        }
    }

    /**
     * Order matters here. Cocos2dxHelper is initialized before any view is built, and the edit box
     * is added before the GL surface so the surface comes after it in child order. The config
     * chooser is set inside createCocos2dxGLSurfaceView before the renderer is attached.
     */
    private void init() {
        Log.d("avg", "AVGGameView, init()");
        hideVirtualButton();

        Cocos2dxHelper.init(sActivity);

        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // Cocos2dxEditText layout
        ViewGroup.LayoutParams edittextLayoutParam = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Cocos2dxEditBox edittext = new Cocos2dxEditBox(sActivity);
        edittext.setLayoutParams(edittextLayoutParam);

        this.addView(edittext);

        // ...add Cocos2dxGlSurfaceView to cocos2dxLayout
        mGLSurfaceView = createCocos2dxGLSurfaceView();
        // Asks GLSurfaceView to keep the EGL context through onPause, so the engine's GL resources
        // can survive doPause on devices that allow it.
        mGLSurfaceView.setPreserveEGLContextOnPause(true);
        addView(mGLSurfaceView);
        mGLSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer());
        mGLSurfaceView.setCocos2dxEditText(edittext);

        mVideoHelper = new Cocos2dxVideoHelper();
        mEditBoxHelper = new Cocos2dxEditBoxHelper();
        
        // Passes whatever path AVGHelper holds now, so AVGHelper.setupCocosEnginePath has to run
        // before this view is constructed or the native side receives an empty path; the call is
        // native, so the cocos2djs library must already be loaded.
        AVGHelper.initEnginePath();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // load
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void loadNativeLibraries() {
        // Loads the library on every call with no flag, unlike AVGHelper.loadNativeLibraries,
        // which skips repeated loads.
        Log.d("avg", "AVGGameView, loadNativeLibraries()");
        try {
            System.loadLibrary("cocos2djs");
        } catch(Exception e) {e.printStackTrace();}
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // pause
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void doPause() {
        // The order is Cocos2dxHelper first, then the videos, then the GL surface, whose onPause
        // pauses its render thread.
        Log.d("avg", "AVGGameView, doPause()");
        if (willCloseCocosEngine()) {
            Log.d("avg", "AVGGameView, doPause(), begin to close engine : true, do nothing");
        } else {
            Log.d("avg", "AVGGameView, doPause(), begin to close engine : false, do pause");
            Cocos2dxHelper.onPause();
            pauseAllVideos();
            if (mGLSurfaceView != null) {
                mGLSurfaceView.onPause();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // resume
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void doResume() {
        // Called from both onResume and onWindowFocusChanged, so the resume happens on whichever
        // arrives last with everything ready: an onResume while unfocused does nothing, and the
        // later focus gain resumes. Nothing tracks whether the engine already runs, so each
        // qualifying call repeats the resume steps.
        Log.d("avg", "AVGGameView, doResume()");
        if (willCloseCocosEngine()) {
            Log.d("avg", "AVGGameView, doResume(), begin to close engine : true, do nothing");
        } else {
            boolean isReadyForResume = !isDeviceLocked() && !isDeviceAsleep();
            if (mHasFocus && isReadyForResume) {
                Log.d("avg", "AVGGameView, doResume, hasFocus and readyToPlay : true, do resume");
                // The system-bar flags are applied again on every resume.
                this.hideVirtualButton();
                Cocos2dxHelper.onResume();
                this.resumeAllVideos();
                if (mGLSurfaceView != null) {
                    mGLSurfaceView.onResume();
                }
            } else {
                Log.d("avg", "AVGGameView, doResume, hasFocus or readyToPlay : false, do nothing");
            }
        }
    }

    /**
     * inKeyguardRestrictedInputMode is true while the keyguard is shown; this reads the static
     * activity, so it needs sActivity to be set.
     */
    private static boolean isDeviceLocked() {
        KeyguardManager keyguardManager = (KeyguardManager)AVGGameView.getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * API 20 and above use isInteractive, older versions isScreenOn; a missing PowerManager counts
     * as awake, so it never blocks a resume.
     */
    private static boolean isDeviceAsleep() {
        PowerManager powerManager = (PowerManager)AVGGameView.getActivity().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            if (android.os.Build.VERSION.SDK_INT >= 20){
                return !powerManager.isInteractive();
            }else {
                return !powerManager.isScreenOn();
            }

        } else {
            return false;
        }
    }

    /**
     * The null check covers calls after onDestroy has cleared the helper.
     */
    private void pauseAllVideos() {
        Log.d("avg", "AVGGameView, pauseAllVideos");
        if (mVideoHelper != null) {
            mVideoHelper.pauseAllVideos();
        }
    }

    private void resumeAllVideos() {
        Log.d("avg", "AVGGameView, resumeAllVideos");
        if (mVideoHelper != null) {
            mVideoHelper.resumeAllVideos();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // release
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void setObjectsToNull() {
        // Clearing the overlay fields also resets their add-once guards; clearing the statics
        // makes getInstance and getActivity return null for all later callers.
        Log.d("avg", "AVGGameView, setObjectsToNull()");
        sAVGGameView = null;
        sActivity = null;
        mGLSurfaceView = null;
        mVideoHelper = null;
        mEditBoxHelper = null;
        mGLContextAttrs = null;
        mTransparentBgImage = null;
        mBlackView = null;
        mBlackViewContainer = null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // GLSurfaceView
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private static native int[] getGLContextAttrs();
    /**
     * Filled in createCocos2dxGLSurfaceView; the chooser reads its entries 0 to 6 as red, green,
     * blue, alpha, depth, stencil and multisample count.
     */
    private int[] mGLContextAttrs = null;

    private Cocos2dxGLSurfaceView createCocos2dxGLSurfaceView() {
        Log.d("avg", "AVGGameView, createCocos2dxGLSurfaceView");
        mGLContextAttrs = Cocos2dxActivity.getGLContextAttrs();
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(sActivity);
        glSurfaceView.setEGLConfigChooser(new Cocos2dxEGLConfigChooser(mGLContextAttrs));
        return glSurfaceView;
    }

    /**
     * Selects the EGL config for the GL surface by trying attribute lists from strictest to
     * loosest and taking the first that matches.
     */
    private class Cocos2dxEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {

        // //////////////////////////////////////////////////////
        // Add for OpenGL ES 2.0 support.
        // //////////////////////////////////////////////////////

        private final int EGL_OPENGL_ES2_BIT = 4;
        private final int EGL_OPENGL_ES3_BIT = 64;

        /**
         * Seven entries: red, green, blue, alpha, depth, stencil, multisample count.
         */
        private int[] mConfigAttributes;
        public Cocos2dxEGLConfigChooser(int redSize, int greenSize, int blueSize,
                int alphaSize, int depthSize, int stencilSize, int multisamplingCount) {
            mConfigAttributes = new int[7];
            mConfigAttributes[0] = redSize;
            mConfigAttributes[1] = greenSize;
            mConfigAttributes[2] = blueSize;
            mConfigAttributes[3] = alphaSize;
            mConfigAttributes[4] = depthSize;
            mConfigAttributes[5] = stencilSize;
            mConfigAttributes[6] = multisamplingCount;
        }

        /**
         * Keeps the array as given; it needs at least seven entries or chooseConfig throws
         * ArrayIndexOutOfBoundsException.
         */
        public Cocos2dxEGLConfigChooser(int[] attributes) {
            mConfigAttributes = attributes;
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // For attributes {8, 8, 8, 8, 24, 8, 4} the first list asks for 24-bit depth with 1
            // sample buffer and 4 samples, the second the same with 16-bit depth, the third 16-bit
            // depth without multisampling, and the last any ES 2 config. A multisample count of 0
            // already gives 0 sample buffers in the first list.
            final int attribs[][] = new int[][] {
                {
                    EGL10.EGL_RED_SIZE, mConfigAttributes[0],
                    EGL10.EGL_GREEN_SIZE, mConfigAttributes[1],
                    EGL10.EGL_BLUE_SIZE, mConfigAttributes[2],
                    EGL10.EGL_ALPHA_SIZE, mConfigAttributes[3],
                    EGL10.EGL_DEPTH_SIZE, mConfigAttributes[4],
                    EGL10.EGL_STENCIL_SIZE, mConfigAttributes[5],
                    EGL10.EGL_SAMPLE_BUFFERS, mConfigAttributes[6] > 0 ? 1 : 0,
                    EGL10.EGL_SAMPLES, mConfigAttributes[6],
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
                },
                {
                    EGL10.EGL_RED_SIZE, mConfigAttributes[0],
                    EGL10.EGL_GREEN_SIZE, mConfigAttributes[1],
                    EGL10.EGL_BLUE_SIZE, mConfigAttributes[2],
                    EGL10.EGL_ALPHA_SIZE, mConfigAttributes[3],
                    EGL10.EGL_DEPTH_SIZE, mConfigAttributes[4] >= 24 ? 16 : mConfigAttributes[4], // depth capped at 16 bits
                    EGL10.EGL_STENCIL_SIZE, mConfigAttributes[5],
                    EGL10.EGL_SAMPLE_BUFFERS, mConfigAttributes[6] > 0 ? 1 : 0,
                    EGL10.EGL_SAMPLES, mConfigAttributes[6],
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
                },
                {
                    EGL10.EGL_RED_SIZE, mConfigAttributes[0],
                    EGL10.EGL_GREEN_SIZE, mConfigAttributes[1],
                    EGL10.EGL_BLUE_SIZE, mConfigAttributes[2],
                    EGL10.EGL_ALPHA_SIZE, mConfigAttributes[3],
                    EGL10.EGL_DEPTH_SIZE, mConfigAttributes[4] >= 24 ? 16 : mConfigAttributes[4], // depth capped at 16 bits
                    EGL10.EGL_STENCIL_SIZE, mConfigAttributes[5],
                    EGL10.EGL_SAMPLE_BUFFERS, 0,
                    EGL10.EGL_SAMPLES, 0,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
                },
                {
                    // Fallback: any config supporting GL ES 2.0.
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
                },
            };

            EGLConfig config = null;

            /*
            We will iterate over the attributes in a specific order. The order has been
            specified above and is as follows -
                1. Fully matched configuration
                2. Matched RGB sizes, depth (capped at 16) and stencil buffer sizes, and original
                     multisample buffers and samples.
                3. Matched RGB sizes, depth (capped at 16) and stencil buffer sizes, and 0
                     multisample buffers and samples.
                4. Any configuration supporting GLES2, ordered by EGL default sorting
            */
            for (int[] attrib_list : attribs) {
                // The first list that yields a config ends the search.
                config = doChooseConfig(egl, display, attrib_list);
                if (config != null) {
                    return config;
                }
            }

            Log.e("avg", "[Cocos2dxEGLConfigChooser] Can not select an EGLConfig for rendering.");
            // Null is returned only when even the ES 2 fallback list matches nothing.
            return null;
        }

        /**
         * Asks EGL for at most one config; EGL sorts matches by its own rules, so this returns the
         * top of its ranking. A failed call or zero matches gives null.
         */
        private EGLConfig doChooseConfig(EGL10 egl, EGLDisplay display,
                int[] attribs) {
            EGLConfig[] configs = new EGLConfig[1];
            int[] matchedConfigNum = new int[1];

            if (egl.eglChooseConfig(display, attribs, configs, 1,
                    matchedConfigNum)) {
                if (matchedConfigNum[0] > 0) {
                    return configs[0];
                }
            }
            return null;
        }
    }

    /**
     * Set before the image is loaded, so addBgImage adds at most one image and does not retry
     * after a failed load.
     */
    private ImageView mTransparentBgImage = null;
    /**
     * Setting a click listener makes the image clickable, so it takes touches that would otherwise
     * reach the views beneath it; FIT_XY stretches the image to the view without keeping its
     * aspect ratio.
     */
    private void addBgImage() {
        Log.d("avg", "AVGGameView, addBgImage()");
        if (mTransparentBgImage != null) {
            return;
        }

        String enginePaths = AVGHelper.getEnginePaths();
        Log.d("avg", "AVGGameView, addBgImage(), enginePaths : " + enginePaths);
        String[] paths = enginePaths.split(";");
        String enginePath;
        if (paths.length > 0) {
            enginePath = paths[0];
        } else {
            enginePath = "";
        }
        Log.d("avg", "AVGGameView, addBgImage(), engine res root path : " + enginePath);

        mTransparentBgImage = new ImageView(sActivity);
        mTransparentBgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("avg", "AVGGameView, mTransparentBgImage, onClick");
            }
        });
        mTransparentBgImage.setScaleType(ImageView.ScaleType.FIT_XY);
        try {
            Bitmap decodedFile;
            InputStream stream;
            if (enginePath.length() > 0) {
                String imgFullPath = enginePath + "/resource/images/bg/singleGameBg";
                Log.d("avg", "AVGGameView, addBgImage(), singleGameBg path : " + imgFullPath);
                stream = new FileInputStream(imgFullPath);
            } else {
                stream = sActivity.getAssets().open("resource/images/bg/singleGameBg");
            }
            decodedFile = BitmapFactory.decodeStream(stream);
            stream.close();
            mTransparentBgImage.setImageBitmap(decodedFile);
            this.addView(mTransparentBgImage);
        } catch (IOException e) {
            Log.d("avg", "AVGGameView, addBgImage(), init imageView failed");
        }
    }

    /**
     * The container fills the whole layout; the black view inside it is placed by margins at the
     * viewport rectangle.
     */
    private FrameLayout mBlackViewContainer = null;
    private View mBlackView = null;
    /**
     * Adds the container once; later calls return at once.
     */
    private void addBlackViewContainer() {
        Log.d("avg", "AVGGameView, addBlackViewContainer()");
        if (mBlackViewContainer != null) {
            return;
        }

        mBlackViewContainer = new FrameLayout(sActivity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        mBlackViewContainer.setLayoutParams(params);
        this.addView(mBlackViewContainer);
        Log.d("avg", "AVGGameView, addBlackViewContainer() success");
    }

    /**
     * Returns without change when there is no container or a black view already exists, so only
     * the first rectangle is ever used: a later call with a new viewport leaves the first black
     * view as it was.
     */
    private void addBlackView(int xTop, int yTop, int width, int height) {
        Log.d("avg", "AVGGameView, addBlackView()");
        if (mBlackViewContainer == null || mBlackView != null) {
            Log.e("avg", "AVGGameView, addBlackView(), this.mBlackViewContainer == null");
            return;
        }

        mBlackView = new View(sActivity);
        // The view is sized to the rectangle and positioned by left and top margins inside the
        // full-size container.
        FrameLayout.LayoutParams blackViewParams = new FrameLayout.LayoutParams(width, height);
        blackViewParams.leftMargin = xTop;
        blackViewParams.topMargin = yTop;
        mBlackView.setBackgroundColor(Color.BLACK);
        mBlackViewContainer.addView(mBlackView, blackViewParams);
        Log.d("avg", "AVGGameView, addBlackView() success");
    }

}
