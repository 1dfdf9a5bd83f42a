/*
 * Builds a vertical screen with a title and an empty list, starts the SDK with this activity's
 * pay, login and image listeners, then polls on a background thread for NTAvg.sDeviceId before
 * signing in and listing games on the UI thread. mUid and mSession are read from the intent once
 * and shared by signIn and both login callbacks. Each listed game becomes a button that starts
 * play, every order is reported unpaid, and each image request downloads on its own thread before
 * posting the bitmap to its view.
 */
package com.netease.avg.qv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.avg.sdk.NTAvg;
import com.netease.avg.sdk.bean.GameBean;
import com.netease.avg.sdk.bean.OrderParam;
import com.netease.avg.sdk.callback.GameListCallback;
import com.netease.avg.sdk.callback.LoginCallback2;
import com.netease.avg.sdk.callback.LoginCallback3;
import com.netease.avg.sdk.callback.LoginStatusCallback;
import com.netease.avg.sdk.callback.OnImageLoadListener;
import com.netease.avg.sdk.callback.OnPayListener;
import com.netease.avg.sdk.callback.OnShowLoginListener;
import com.netease.avg.sdk.util.AppUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * The app's start: inits the SDK, signs in with the uid and session its intent carries, lists the
 * recommended games as buttons and plays the tapped one.
 */
public class StartActivity extends Activity {
    public static final String EXTRA_UID = "uid";
    public static final String EXTRA_SESSION = "session";

    /**
     * Emptied and refilled by each game list result; only the list callback adds views to it.
     */
    private LinearLayout mGameList;
    private String mUid;
    private String mSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("推荐作品");
        title.setTextSize(20);
        root.addView(title);
        mGameList = new LinearLayout(this);
        mGameList.setOrientation(LinearLayout.VERTICAL);
        root.addView(mGameList);
        setContentView(root);

        // Read before init so the login listener, which may be called once the SDK runs, already
        // has both values.
        mUid = getIntent().getStringExtra(EXTRA_UID);
        mSession = getIntent().getStringExtra(EXTRA_SESSION);
        // The three listener fields are initialized when the activity is constructed, before
        // onCreate, so none of them is null here.
        NTAvg.init(this, "manhua", "", 0, null, mPayListener, null, mLoginListener, mImageLoadListener, 1);
        // init finishes on its own thread, the device id last; sign in after it, or the prefs,
        // device id and version the sign-in needs are not there yet
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // At most 500 checks 20 ms apart, about 10 s; the loop stops early once the id
                    // is non-empty, and sign-in still goes ahead when time runs out. E.g. an id
                    // set after 100 ms ends it after about 5 sleeps.
                    for (int i = 0; i < 500 && TextUtils.isEmpty(NTAvg.sDeviceId); i++) {
                        Thread.sleep(20);
                    }
                } catch (InterruptedException e) {
                    // An interrupt skips both sign-in and the game list.
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        signIn();
                    }
                });
            }
        }).start();
    }

    private void signIn() {
        // A null or empty value in either field skips loginIn.
        if (!TextUtils.isEmpty(mUid) && !TextUtils.isEmpty(mSession)) {
            NTAvg.loginIn(mUid, mSession, null);
        }
        // the catalogue needs no sign-in, so a refused session still lists the games
        loadGames();
    }

    private void loadGames() {
        NTAvg.getGameList(0, 0, new GameListCallback() {
            @Override
            public void onGameList(List<GameBean> list) {
                // Clears earlier buttons so a second result replaces the list instead of appending
                // to it.
                mGameList.removeAllViews();
                // game is final and captured per button, so each click starts its own entry.
                for (final GameBean game : list) {
                    Button button = new Button(StartActivity.this);
                    button.setText(game.getGameName());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NTAvg.playGame(StartActivity.this, game.getId(), game.getGameName(), null);
                        }
                    });
                    mGameList.addView(button);
                }
            }
        }, false);
    }

    private final OnShowLoginListener mLoginListener = new OnShowLoginListener() {
        @Override
        public void showLogin(String requestId, final LoginStatusCallback callback) {
            // The app has no login screen: a refused session is not sent again unasked.
            if (callback == null) {
                return;
            }
            // Sends the same uid and session again and hands the result to the SDK's callback.
            NTAvg.loginIn(mUid, mSession, new LoginCallback2() {
                @Override
                public void onLoginResult(boolean success) {
                    callback.onLoginResult(success);
                }
            });
        }

        @Override
        public void showLogin(final LoginCallback3 callback) {
            // Unlike the other overload, loginIn runs even when callback is null; the check only
            // guards passing on the result.
            NTAvg.loginIn(mUid, mSession, new LoginCallback2() {
                @Override
                public void onLoginResult(boolean success) {
                    if (callback != null) {
                        callback.onLoginResult(success);
                    }
                }
            });
        }
    };

    /**
     * The app has no billing: every order ends unpaid.
     */
    private final OnPayListener mPayListener = new OnPayListener() {
        @Override
        public void onPay(OrderParam order) {
            // The order itself is never read; each one gets the same false status.
            NTAvg.setPayStatus(false);
        }

        @Override
        public void onShowRecharge(String extra) {
        }
    };

    private final OnImageLoadListener mImageLoadListener = new OnImageLoadListener() {
        @Override
        public void loadImage(Context context, final ImageView view, final String url) {
            // Nothing is loaded for a null view or a null or empty url; the view keeps its current
            // image.
            if (view == null || TextUtils.isEmpty(url)) {
                return;
            }
            // A new thread per request, with no pool or cache, so the same url is downloaded again
            // each time.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The url goes through AppUtils.formatUrl before opening; the stream closes on
                    // exit, and any exception is swallowed, leaving the view unchanged.
                    try (InputStream in = new URL(AppUtils.formatUrl(url)).openStream()) {
                        // decodeStream returns null for data it cannot decode, which then clears
                        // the view's image.
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        // Posted so setImageBitmap runs on the view's UI thread.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
    };
}
