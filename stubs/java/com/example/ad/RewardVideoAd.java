package com.example.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the reward-video ad service (an outside ad SDK that isn't rebuilt here): an ad is
 * always available and is reported as watched to the end, result 0, on the main thread.
 */
public class RewardVideoAd {
    public interface Listener {
        void onResult(int resultCode);
    }

    public static void show(Activity activity, String adId, final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(0);
            }
        });
    }
}
