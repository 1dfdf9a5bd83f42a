/*
 * Hosts one game as a fragment in a full-screen activity. onCreate fixes the orientation from the
 * launch intent before super.onCreate and hides the system bars. For app type 1 it also adds a
 * native or H5 playing fragment, chosen by the engine-mode extra. Later callbacks all go through
 * currentFragment: activity results go to the Tencent SDK and new intents to the Weibo share
 * handler with the fragment as callback target. Key events reach either fragment first, while
 * focus changes reach only the native one.
 */
package com.netease.avg.sdk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.netease.avg.sdk.util.AppUtils;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.tauth.Tencent;

import org.cocos2dx.lib.Cocos2dxReflectionHelper;

public class GamePlayingActivity extends AppCompatActivity {
    /**
     * Value 2 means portrait; anything else, including a missing extra that falls back to
     * defaultOrientation, means landscape.
     */
    private int screenOrientation;
    private Fragment currentFragment;
    /**
     * 1 selects NativePlayingFragment, any other value H5PlayingFragment.
     */
    private int fragmentKind = 1;
    protected int defaultOrientation = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before any content is set, so it precedes setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getIntent() != null) {
            screenOrientation = getIntent().getIntExtra(BasePlayingFragment.GAME_ORIENTATION_MODE_EXTRA, defaultOrientation);
            fragmentKind = getIntent().getIntExtra(BasePlayingFragment.GAME_ENGINE_MODE_EXTRA, 1);
        }
        if(screenOrientation != 2) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        this.hideSystemUi();
        this.setContentView(R.layout.playing_activity_layout);
        // For other app types no fragment is added here, and the container stays empty until
        // addFragment is called.
        if (NTAvg.sAppType == 1) {
            addFragment(getIntent());
        }
    }

    /**
     * The kind comes from fragmentKind read in onCreate, not from this intent, which is only
     * handed to the new fragment.
     */
    public void addFragment(Intent intent) {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        if (fragmentKind == 1) {
            currentFragment = new NativePlayingFragment(intent);
        } else {
            currentFragment = new H5PlayingFragment(intent);
        }
        // Replaces a fragment restored from saved state, so that only this game runs.
        transaction.replace(R.id.container1, currentFragment);
        // Allowing state loss lets the commit run after the activity state is saved without an
        // exception, at the cost of the change being lost if the activity is re-created from that
        // state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * currentFragment is cleared, so later callbacks no longer reach the removed fragment.
     */
    public void removeFragment() {
        if (currentFragment != null) {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.remove(currentFragment);
            transaction.commitAllowingStateLoss();
            currentFragment = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment is passed as the SDK callback target, so the result is delivered to it;
        // with no fragment, results are dropped.
        if (currentFragment != null && currentFragment instanceof NativePlayingFragment) {
            Tencent.onActivityResultData(requestCode, resultCode, data, (NativePlayingFragment) currentFragment);
            if (requestCode == 10100) {
                if (resultCode == 10103 || resultCode == 10104 || resultCode == 11103) {
                    Tencent.handleResultData(data, (NativePlayingFragment) currentFragment);
                }
            }
        }
        if (currentFragment != null && currentFragment instanceof H5PlayingFragment) {
            Tencent.onActivityResultData(requestCode, resultCode, data, (H5PlayingFragment) currentFragment);
            if (requestCode == 10100) {
                if (resultCode == 10103 || resultCode == 10104 || resultCode == 11103) {
                    Tencent.handleResultData(data, (H5PlayingFragment) currentFragment);
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The share handler is a static in AppUtils; when it is null, share results arriving by
        // new intent are ignored.
        WbShareHandler shareHandler = AppUtils.sWbShareHandler;
        if (shareHandler != null && currentFragment != null && currentFragment instanceof NativePlayingFragment) {
            shareHandler.doResultIntent(intent, (NativePlayingFragment) currentFragment);
        }
        if (shareHandler != null && currentFragment != null && currentFragment instanceof H5PlayingFragment) {
            shareHandler.doResultIntent(intent, (H5PlayingFragment) currentFragment);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the native fragment is told of focus changes.
        if (currentFragment != null && currentFragment instanceof NativePlayingFragment) {
            ((NativePlayingFragment) currentFragment).onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Left empty, so back has no effect unless the fragment consumes the key in dispatchKeyEvent.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The fragment gets the first chance at every key event; a true result from it stops
        // normal dispatch.
        if (currentFragment != null && currentFragment instanceof NativePlayingFragment) {
            if (((NativePlayingFragment) currentFragment).handleKeyEvent(event)) {
                return true;
            }
        } else if (currentFragment != null && currentFragment instanceof H5PlayingFragment) {
            if (((H5PlayingFragment) currentFragment).handleKeyEvent(event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    protected void hideSystemUi() {
        // Immersive sticky mode exists from KitKat on, so older versions keep the default bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int hide_navigation_value;
                int full_screen_value;
                int system_ui_flag_hide_navigation_value;
                int system_ui_flag_fullscreen_value;
                int flag_immersive_sticky_value;
                int system_ui_flag_layout_stable;
                // The flags are read by name through reflection; if the helper yields null,
                // unboxing throws NullPointerException, which is caught and leaves the bars as
                // they are.
                hide_navigation_value = (Integer) Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION");
                full_screen_value = (Integer) Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN");
                system_ui_flag_hide_navigation_value = (Integer) Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_HIDE_NAVIGATION");
                system_ui_flag_fullscreen_value = (Integer) Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_FULLSCREEN");
                flag_immersive_sticky_value = (Integer) Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_IMMERSIVE_STICKY");
                system_ui_flag_layout_stable = (Integer) Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_STABLE");
                // Combined, the layout flags let content lay out under the bars, the hide flags
                // remove the navigation and status bars, and immersive sticky makes them reappear
                // only briefly after a swipe.
                Cocos2dxReflectionHelper.invokeInstanceMethod(this.getWindow().getDecorView(), "setSystemUiVisibility", new Class[]{Integer.TYPE}, new Object[]{(system_ui_flag_layout_stable | hide_navigation_value | full_screen_value | system_ui_flag_hide_navigation_value | system_ui_flag_fullscreen_value | flag_immersive_sticky_value)});
            } catch (NullPointerException ex) {
                // noop
            }
        }
    }
}
