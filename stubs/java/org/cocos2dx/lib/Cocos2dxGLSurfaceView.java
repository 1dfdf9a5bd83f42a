// Stand-in for the Cocos2d-x engine's Cocos2dxGLSurfaceView (the engine is not available here).
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

/**
 * The engine's GL surface. No renderer is set, so no GL thread runs: tasks queued for the GL thread
 * run on the main thread instead, and pause, resume and the surface callbacks, which would go to
 * the GL thread, do nothing.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private static Cocos2dxGLSurfaceView sCocos2dxGLSurfaceView;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Cocos2dxRenderer mCocos2dxRenderer;
    private Cocos2dxEditBox mCocos2dxEditText;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        sCocos2dxGLSurfaceView = this;
    }

    public static void setStaticObjectsToNull() {
        sCocos2dxGLSurfaceView = null;
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        mCocos2dxRenderer = renderer;
    }

    public void setCocos2dxEditText(Cocos2dxEditBox editText) {
        mCocos2dxEditText = editText;
    }

    @Override
    public void queueEvent(Runnable r) {
        mHandler.post(r);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
