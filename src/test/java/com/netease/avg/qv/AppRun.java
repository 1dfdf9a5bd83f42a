/*
 * Drives the app with Robolectric's main looper advanced in step with real time. It polls the
 * launcher's view tree through TestSupport.find until the button for the game shows up, then
 * clicks it. After that, for the given number of seconds, it turns each started-activity intent
 * into a newly built activity, lists that activity's fragments and saves a screenshot. The
 * run.out, run.uid, run.session, run.game and run.seconds system properties set the inputs, each
 * with a default.
 */
package com.netease.avg.qv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.netease.avg.sdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Runs the app under Robolectric as a user would (started by scripts/run.sh, not a test): opens
 * the launcher with the uid and session given, taps the game given, follows the activities it
 * starts for a while, prints the log and writes a PNG of each screen into run.out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class AppRun {
    /**
     * The output folder comes from run.out, or else run-out relative to the working directory.
     */
    private final File out = new File(System.getProperty("run.out", "run-out"));
    /**
     * Numbers the screenshots in order; the two-digit prefix keeps the file names sorted.
     */
    private int shots;

    @Test
    public void run() throws Exception {
        // Sends Log output to standard out, which is how the app's log gets printed.
        ShadowLog.stream = System.out;
        out.mkdirs();
        TestSupport.install();

        Intent start = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .putExtra(StartActivity.EXTRA_UID, System.getProperty("run.uid", ""))
                .putExtra(StartActivity.EXTRA_SESSION, System.getProperty("run.session", ""));
        Activity activity = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        String game = System.getProperty("run.game", "");
        Button button = null;
        // Up to 100 rounds of 200 ms, about 20 seconds, waiting for the launcher to show the
        // game's button.
        for (int i = 0; i < 100 && button == null; i++) {
            run(200);
            button = TestSupport.find(activity.getWindow().getDecorView(), Button.class, game);
        }
        // The screen is saved even when no button was found, so a failed search still leaves a
        // picture of the launcher.
        shot(activity);
        if (button == null) {
            System.out.println("[run] no game button named " + game);
            return;
        }
        System.out.println("[run] tap " + game);
        button.performClick();

        // run.seconds defaults to 20. The deadline is wall-clock time, matching the real sleeps in
        // run.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 20);
        while (System.currentTimeMillis() < end) {
            run(200);
            // The current activity is checked first and then the application, since an activity
            // can be started from either context.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // Intents with no component are skipped.
            if (next != null && next.getComponent() != null) {
                System.out.println("[run] start " + next.getComponent().getClassName());
                // Class.forName throws if the class is not on the classpath, and that exception
                // ends the run.
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, next).setup().get();
                // Gives the new screen 3 seconds to load before its fragments are listed and a
                // screenshot is taken.
                run(3000);
                if (activity instanceof FragmentActivity) {
                    for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                        System.out.println("[run] " + cls.getSimpleName() + " shows " + fragment.getClass().getName());
                    }
                }
                shot(activity);
            }
        }
        // Final screenshot of whichever activity is current when time runs out.
        shot(activity);
    }

    private void run(long ms) throws InterruptedException {
        // Each step sleeps 50 ms of real time and advances the looper's clock by the same 50 ms,
        // so background threads get real time while posted and delayed main-thread work still
        // runs. For example, 200 ms is four steps.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private void shot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A decor view that has not been laid out has no size, and createBitmap rejects zero
        // dimensions, so no screenshot is taken.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The seventh screenshot of StartActivity, for example, is written as
        // 07-StartActivity.png.
        File file = new File(out, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("[run] screen " + file);
    }
}
