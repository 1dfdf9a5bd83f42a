package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Host activity of the engine: its content is the engine's AVGGameView, kept in mFrameLayout, and
 * the activity's lifecycle and focus changes are passed on to it.
 */
public class AVGActivity extends Activity {
    protected AVGGameView mFrameLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("avg", "AVGActivity, onCreate()");
        // The game view hands the engine its path while it is built, so the engine library must be
        // loaded first.
        System.loadLibrary("cocos2djs");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Built after the subclass's onCreate has set the engine path, which the view hands over.
        init();
    }

    /**
     * Builds the game view and sets it as the content. Subclasses add their own views to
     * mFrameLayout after calling super.init().
     */
    public void init() {
        Log.d("avg", "AVGActivity, init()");
        mFrameLayout = new AVGGameView(this);
        setContentView(mFrameLayout);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFrameLayout != null) {
            mFrameLayout.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFrameLayout != null) {
            mFrameLayout.onResume();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mFrameLayout != null) {
            mFrameLayout.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    protected void onDestroy() {
        // The engine view is destroyed before the activity itself.
        if (mFrameLayout != null) {
            mFrameLayout.onDestroy();
            mFrameLayout = null;
        }
        super.onDestroy();
    }
}
