/*
 * Hosts a running game inside a fragment. It reads the game id, version, orientation and engine
 * mode from an intent, then sets orientation, fullscreen, a wake lock and audio focus, and starts
 * repeating handler tasks for memory records and play-time heartbeats. An overlay in the container
 * shows a game info panel fetched over HTTP, with share and exit actions; back presses close that
 * overlay first, then any global dialog, and only then reach the activity. Requests from the game
 * arrive as EventBus events on the main thread, and share outcomes come back through the QQ and
 * Weibo callbacks this class implements, or through onResume. Lifecycle calls are forwarded to the
 * game view when it is an AVGGameView, and onDestroy undoes the global flags, callbacks and
 * references set up here.
 */
package com.netease.avg.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.netease.avg.sdk.download.cache.DownloadPaths;
import com.netease.avg.sdk.event.AdEvent;
import com.netease.avg.sdk.event.BackPressEvent;
import com.netease.avg.sdk.event.ChargeDoneEvent;
import com.netease.avg.sdk.event.ClientRefreshEvent;
import com.netease.avg.sdk.event.CloseEngineEvent;
import com.netease.avg.sdk.event.GameInfoRefreshEvent;
import com.netease.avg.sdk.event.GameStopEvent;
import com.netease.avg.sdk.event.OpenAppStoreEvent;
import com.netease.avg.sdk.event.ShareImageEvent;
import com.netease.avg.sdk.bean.ChargeMethodBean;
import com.netease.avg.sdk.bean.GameInfoBean;
import com.netease.avg.sdk.bean.PayMethodBean;
import com.netease.avg.sdk.bean.ShareInfoBean;
import com.netease.avg.sdk.http.HttpCallback;
import com.netease.avg.sdk.http.HttpClient;
import com.netease.avg.sdk.db.entity.GameConfigBean;
import com.netease.avg.sdk.manager.A13SdkLogManager;
import com.netease.avg.sdk.manager.ClientInfoManager;
import com.netease.avg.sdk.manager.PreLoadFileManager;
import com.netease.avg.sdk.util.AppUtils;
import com.netease.avg.sdk.util.AvgPrefs;
import com.netease.avg.sdk.util.NetWorkUtils;
import com.netease.avg.sdk.util.StorageUtils;
import com.netease.avg.sdk.util.ToastUtils;
import com.netease.avg.sdk.view.BottomShareView;
import com.netease.avg.sdk.view.ExitConfirmDialog;
import com.netease.avg.sdk.view.GameInfoView;
import com.netease.avg.sdk.view.GameStopDialog;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.AVGGameView;
import org.cocos2dx.lib.AVGHelper;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BasePlayingFragment extends Fragment implements WbShareCallback, IUiListener {
    /**
     * Static, so it is shared by every instance. In this class it is only read in onResume, where
     * the value 5 posts a ChargeDoneEvent, and it is reset to 0 in onDestroy.
     */
    public static int sessionState;
    protected int gameId;
    protected int gameVersion;
    protected long startTime;
    /**
     * Never assigned in this class. When it is set, pause, resume, focus and destroy calls are
     * forwarded to it if it is an AVGGameView, and onDestroy removes it from gameContainer.
     */
    protected View gameView;
    protected ViewGroup gameContainer;
    /**
     * Created in initFromIntent from a lifecycle callback, so every runnable posted to it runs on
     * the UI thread. It stays null if the activity was missing at that point, which is why each
     * use checks it.
     */
    protected Handler handler;

    private FrameLayout containerLayout;
    /**
     * Never assigned in this class. When it is still null at onActivityCreated, initFromIntent
     * keeps the field defaults: game id 0, version 0, orientation 1 and engine mode 1.
     */
    protected Intent intent;
    public static String GAME_ID_EXTRA = "game_id";
    public static String GAME_NAME_EXTRA = "game_name";
    public static String GAME_VERSION_EXTRA = "game_version";
    public static String GAME_ORIENTATION_MODE_EXTRA = "game_orientation_mode";
    public static String GAME_ENGINE_MODE_EXTRA = "game_engine_mode";

    /**
     * Built in initOverlayViews and kept GONE until showGameInfoView fills it. dismissOverlay
     * treats its visibility as meaning that the info panel is open.
     */
    private LinearLayout overlayLayout = null;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    protected int orientationMode = 1;// 2竖屏，其他横屏
    protected int playMode = 1;// 1 native，其他 h5

    // 上次心跳上报时间
    private long lastHeartbeatTime = 0;

    // 横屏模式
    protected boolean landscape = false;

    // for share
    private ImageView coverView;
    private GameInfoBean gameInfo;
    private ExitConfirmDialog exitConfirmDialog;
    private GameInfoView gameInfoView;
    /**
     * Set per share button to 0 (SHARE_WECHAT), 1 (SHARE_WECHAT_MOMENTS), 2 (SHARE_QQ), 3
     * (SHARE_QZONE) or 4 (SHARE_WEIBO). It goes back to -1 after logShareResult writes its log.
     */
    private int shareChannel = -1;
    private String shareTraceId = "";
    private View.OnClickListener shareClickListener;
    /**
     * Replaced on each WeChat or Weibo share click, and recycled in onDestroy.
     */
    private Bitmap shareThumb = null;
    /**
     * Holds the id from a ShareImageEvent sent by the game. While it is non-empty, the share
     * callbacks report through AvgSdkUtils.shareResult instead of logShareResult.
     */
    private String pendingShareUrl;
    /**
     * Created on the first tap of the panel's share button and reused afterwards, so
     * shareClickListener can dismiss it without a null check.
     */
    private PopupWindow sharePopup;
    /**
     * Compared against the back-key time in handleKeyEvent, so that a back release arriving soon
     * after a resume is ignored.
     */
    private long resumeTime;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_native_playing_layout, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // containerLayout must be found here, because initOverlayViews in onActivityCreated adds
        // the cover and overlay views to it.
        containerLayout = (FrameLayout) view.findViewById(R.id.container_layout);
        gameContainer = (ViewGroup) view.findViewById(R.id.avg_game_view);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run first. It creates the handler, the wake lock and the runnables, and sets
        // playMode, which the lines below log and store.
        initFromIntent(intent);

        AvgPrefs.init(getActivity());
        // Kills the process when the stored flag is already 1. The next line sets the flag to 1,
        // and nothing in this file sets it back.
        if (AvgPrefs.getEngineNormalStart() == 1) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        AvgPrefs.setEngineNormalStart(1);
        // onDestroy sends a crash report only if this flag has become true by then and the device
        // has a network connection.
        AvgSdkUtils.doCrash = false;
        if (playMode == 1) {
            Log.e("x5", "native");
        } else {
            Log.e("x5", "h5");
        }

        // Registers this fragment for every @Subscribe handler below, each of which runs on the
        // main thread. onDestroy unregisters it.
        EventBus.getDefault().register(this);
        AvgPrefs.setLastPlayEngineType(playMode);

        ShareConstants.sInGame = true;
        NTAvg.IS_PLAYING = true;

        DownloadPaths.setGame("game");
        StorageUtils.createResourceDirs();

        PreLoadFileManager.init(getActivity());
        AvgSdkUtils.setLeftSlideExitGame(1);
        // Runs before initShareClickListener and initOverlayViews, so an override still sees
        // overlayLayout, coverView and shareClickListener as null.
        onGameReady();

        initShareClickListener();
        initOverlayViews();
    }

    /**
     * Empty hook called once from onActivityCreated, after the game info and resource directories
     * are set up.
     */
    protected void onGameReady() {

    }

    /**
     * Must run after onViewCreated, because it adds views to containerLayout. The cover is added
     * first, so the overlay, which FrameLayout draws later, sits on top of it.
     */
    public void initOverlayViews() {
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        overlayLayout = new LinearLayout(getActivity());
        overlayLayout.setLayoutParams(containerParams);
        overlayLayout.setGravity(Gravity.CENTER);
        overlayLayout.setOrientation(LinearLayout.VERTICAL);
        overlayLayout.setVisibility(View.GONE);

        coverView = new ImageView(getActivity());
        // Fixed at 121 by 68 dp. The image stays GONE until the info panel turns it INVISIBLE, and
        // it is never made VISIBLE.
        coverView.setLayoutParams(new FrameLayout.LayoutParams(AppUtils.dpToPx(getActivity(), 121f), AppUtils.dpToPx(getActivity(), 68f)));
        coverView.setVisibility(View.GONE);
        containerLayout.addView(coverView);
        containerLayout.addView(overlayLayout);

    }

    private Runnable clearFlagRunnable;
    private Runnable keepAliveRunnable;
    private Runnable emptyRunnable;
    private GameStopDialog exitStopDialog;
    private AudioManager audioManager;

    private void initFromIntent(Intent intent) {
        // Does nothing when the fragment has no activity, and in that case handler, wakeLock and
        // every runnable stay null.
        if (getActivity() != null) {
            startTime = System.currentTimeMillis();
            handler = new Handler();
            if (intent != null) {
                gameId = intent.getIntExtra(GAME_ID_EXTRA, 0);
                gameVersion = intent.getIntExtra(GAME_VERSION_EXTRA, 0);
                orientationMode = intent.getIntExtra(GAME_ORIENTATION_MODE_EXTRA, 1);
                playMode = intent.getIntExtra(GAME_ENGINE_MODE_EXTRA, 1);
            }

            Log.e("x5", gameId + "");

            AvgSdkUtils.initGameInfo(gameId, gameVersion);
            // Only mode 2 gives portrait. Any other value, including a missing extra, gives
            // landscape.
            if (orientationMode == 2) {
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                landscape = true;
                // 正向横屏
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            powerManager = (PowerManager) getActivity().getSystemService(
                    Context.POWER_SERVICE);
            // Created here, but only acquired in onResume and released in onPause and onDestroy.
            wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK, "My App:My Lock");

            requestAudioFocus(true);

            if (AvgPrefs.isLoggedIn()) {
                EventBus.getDefault().post(new ClientRefreshEvent());
            }

            // Prefetches the game info with first set to false: on success it caches the bean and
            // loads the cover image, but it does not open the panel.
            loadGameInfo(false);

            // Starts a request whose failure is ignored; the pay methods are replaced only by a
            // successful response.
            loadPayMethods();

            clearFlagRunnable = new Runnable() {

                @Override
                public void run() {
                    AvgPrefs.setAppIsPlaying(false);
                }
            };
            // Stores the used memory every 3000 ms by reposting itself. Removing it in onDestroy
            // breaks the chain, because the callback reposts only after it has run.
            keepAliveRunnable = new Runnable() {

                @Override
                public void run() {
                    AvgPrefs.setLastAppMemo(AppUtils.getUsedMemory());

                    if (handler != null && keepAliveRunnable != null) {
                        handler.postDelayed(keepAliveRunnable, 3000);
                    }
                }
            };

            // Removing before posting ensures that only one chain of this runnable is ever queued.
            handler.removeCallbacks(keepAliveRunnable);
            handler.post(keepAliveRunnable);

            emptyRunnable = new Runnable() {

                @Override
                public void run() {
                }
            };

            // The exit dialog is built once here and only shown from the info panel's exit button.
            // Its last argument is true only for orientation mode 1.
            exitConfirmDialog = new ExitConfirmDialog(getActivity(),
                    "确定退出作品？", new ExitConfirmDialog.ConfirmListener() {

                @Override
                public void onConfirm() {
                    // 退出
                    AVGHelper.closeCocosEngine();
                    // After the engine is closed, the stored last game id is cleared. For app type
                    // 1 the activity is also switched back to portrait, with any exception
                    // ignored.
                    AvgPrefs.setLastGameId(0);
                    try {
                        if (NTAvg.sAppType == 1) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onCancel() {

                }
            }, "退出", "#F9627D", orientationMode == 1);

            // Each run reports a full 120000 ms period and then reposts itself 120000 ms later.
            // The chain is started in onResume, not here.
            heartbeatRunnable = new Runnable() {

                @Override
                public void run() {
                    A13SdkLogManager.getInstance().heartHeat(playMode, gameId, "page_playing", 2 * 60 * 1000,
                            "", "", 0);
                    lastHeartbeatTime = System.currentTimeMillis();
                    if (handler != null && heartbeatRunnable != null) {
                        handler.postDelayed(heartbeatRunnable, 2 * 60 * 1000);
                    }
                }
            };
            // Marks the game as played through the data listener. For example, status 2 with
            // hasPlay 0 updates it, hasNew 1 always updates it, and status 2 with hasPlay 1 and
            // hasNew 0 leaves it unchanged.
            if (NTAvg.mOnDataOperateListener != null) {
                // 算作玩过游戏
                try {
                    GameConfigBean gcb = NTAvg.mOnDataOperateListener.getGameConfig(gameId);
                    if (gcb != null && (gcb.status == 2 || gcb.hasNew == 1)
                            && (gcb.hasPlay == 0 || gcb.hasNew == 1)) {
                        gcb.hasNew = 0;
                        gcb.hasPlay = 1;
                        NTAvg.mOnDataOperateListener.updateGameConfig(gcb);

                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Fetches the charge methods and copies the id, name and method of each into PayMethodBean
     * entries. These are stored in AvgSdkUtils.mPayMethodBean.
     */
    private void loadPayMethods() {
        HashMap<String, String> params = new HashMap<>();
        params.put("osName", "android");
        HttpClient.getInstance().request("http://portal.example/avg-portal-api/charge/method", params,
                new HttpCallback<ChargeMethodBean>() {
                    @Override
                    public void onResponse(ChargeMethodBean response) {
                        handleResponse(response);
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                    }

                    public void handleResponse(
                            ChargeMethodBean chargeMethodBean) {
                        // Skipped for the four listed channel values, so for those channels the
                        // stored pay methods stay as they were.
                        if (chargeMethodBean != null
                                && chargeMethodBean.getData() != null && !"igamecool".equals(NTAvg.mAppChannel) && !"nearme_vivo".equals(NTAvg.mAppChannel) && !"baidu".equals(NTAvg.mAppChannel) && !"360_assistant".equals(NTAvg.mAppChannel)) {
                            List<ChargeMethodBean.DataBean> data = chargeMethodBean
                                    .getData();
                            List<PayMethodBean.DataBean> payDatas = new ArrayList<PayMethodBean.DataBean>();
                            PayMethodBean.DataBean dataBean = null;
                            for (ChargeMethodBean.DataBean chargeMethodDataBean : data) {
                                dataBean = new PayMethodBean.DataBean();
                                dataBean.setId(chargeMethodDataBean.getId());
                                dataBean.setName(chargeMethodDataBean.getName());
                                dataBean.setMethod(chargeMethodDataBean.getMethod());
                                payDatas.add(dataBean);
                            }
                            // An empty list leaves the earlier pay method data in place rather
                            // than clearing it.
                            if (data.size() > 0) {
                                AvgSdkUtils.mPayMethodBean.setData(payDatas);
                            }
                        }
                    }
                });
    }

    /**
     * 显示游戏信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GameInfoRefreshEvent event) {
        // showGameInfo first fetches the info when none is cached, then opens the panel.
        if ((event != null)) {
            showGameInfo();
        }
    }

    /**
     * 游戏暂停中弹框
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GameStopEvent event) {
        // The dialog is created only once per fragment and is never cleared, so later stop events
        // show nothing new. It cannot be dismissed by back or outside touches.
        if ((event != null) && (event.data != null)) {
            if (event.data.getIsStop() == 1) {
                try {
                    if (exitStopDialog == null) {
                        exitStopDialog = new GameStopDialog(getActivity(), event.data);
                        exitStopDialog.setCancelable(false);
                        exitStopDialog.setCanceledOnTouchOutside(false);
                        exitStopDialog.show();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Opens the app store with the URL carried by the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OpenAppStoreEvent event) {
        if ((event != null)) {
            AvgSdkUtils.openNativeAppStore(getActivity(), event.url);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BackPressEvent event) {
        if ((event != null)) {
            handleBack();
        }
    }

    /**
     * 分享
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShareImageEvent event) {
        if ((event != null) && !TextUtils.isEmpty(event.img)) {
            AvgSdkUtils.shareGameImg(getActivity(), overlayLayout, gameId,
                    NTAvg.sGameName, event.img, event.id);
            pendingShareUrl = event.id;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AdEvent event) {
        // If a video ad is already showing, it reports result 2. Otherwise it loads the ad when an
        // id is present, or reports result 0 when the id is empty.
        if (AvgSdkUtils.sIsVideoAdsShowing && event != null) {
            AvgSdkUtils.showRewardVideoAdResult(getActivity(), event.adId, 2, event.requestId);
        } else if (event != null && !TextUtils.isEmpty(event.adId)) {
            AvgSdkUtils.loadRewardVideoAdA(getActivity(), event.adId, true,
                    event.requestId);
        } else if (event != null) {
            AvgSdkUtils.showRewardVideoAdResult(getActivity(), event.adId, 0, event.requestId);
        }
    }

    /**
     * Finishing the activity leads to onDestroy, which does the teardown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CloseEngineEvent event) {
        if (event != null) {
            getActivity().finish();
        }
    }

    /**
     * Consumes both the down and up events of the back key, and acts only on the up event. Other
     * keys return false and are left to the caller.
     */
    public boolean handleKeyEvent(KeyEvent keyEvent) {

        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                backPressCount += 1;
                // Example: a release 300 ms after a resume only raises the count to 1; a second
                // release reaches 2 and dismisses. The count is reset only when a dismiss happens.
                if ((Math.abs(System.currentTimeMillis() - resumeTime) > 800
                        && !AvgSdkUtils.sShareGameWX)
                        || backPressCount >= 2) {
                    dismissOverlay();
                    backPressCount = 0;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Closes one layer per call: the info panel, or failing that AvgSdkUtils.sDialog, or failing
     * that the activity's back handling. Exceptions, including a null activity after detach, are
     * swallowed.
     */
    public void dismissOverlay() {
        try {
            if (overlayLayout != null
                    && (overlayLayout.getVisibility() == View.VISIBLE)) {
                // The panel gets the first chance to consume the back press. The overlay closes
                // only when the panel is missing or returns false.
                if (gameInfoView == null || !gameInfoView.handleBackPressed()) {
                    overlayLayout.setVisibility(View.GONE);
                    overlayLayout.removeAllViews();
                    coverView.setVisibility(View.GONE);
                    gameInfoView = null;
                }
            } else if (AvgSdkUtils.sDialog != null
                    && AvgSdkUtils.sDialog.isShowing()) {
                AvgSdkUtils.sDialog.dismiss();
            } else {
                getActivity().onBackPressed();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("SSSSSSSSSSSSSSSSSSSSSSS", "2222222");
        if (gameView != null && gameView instanceof AVGGameView) {
            ((AVGGameView) gameView).onPause();
        }
        // With reference counting off, one release drops the lock however many times onResume
        // acquired it.
        wakeLock.setReferenceCounted(false);
        wakeLock.release();

        if (handler != null && clearFlagRunnable != null) {
            handler.removeCallbacks(clearFlagRunnable);
        }

        // The playing flag is cleared only after 2 s. A resume within that time cancels it, so a
        // short pause never clears the flag.
        if (handler != null && clearFlagRunnable != null) {
            handler.postDelayed(clearFlagRunnable, 2 * 1000);
        }
        if (handler != null && heartbeatRunnable != null) {
            handler.removeCallbacks(heartbeatRunnable);
        }
        // Reports the part of the heartbeat period that has passed, capped at 120000 ms. Example:
        // a heartbeat at 120 s and a pause at 170 s report 50000.
        int duration = (int) Math.abs(System.currentTimeMillis()
                - lastHeartbeatTime);
        if (duration >= (2 * 60 * 1000)) {
            duration = 2 * 60 * 1000;
        }
        A13SdkLogManager.getInstance().heartHeat(playMode, gameId, "page_playing", duration,
                "", "", 0);
        lastHeartbeatTime = System.currentTimeMillis();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (gameView != null && gameView instanceof AVGGameView) {
            ((AVGGameView) gameView).onWindowFocusChanged(hasFocus);
        }
    }

    boolean paused;

    @Override
    public void onResume() {
        super.onResume();
        if (gameView != null && gameView instanceof AVGGameView) {
            ((AVGGameView) gameView).onResume();
        }
        // Recorded before the share checks, so the 800 ms back-key guard in handleKeyEvent counts
        // from this resume.
        resumeTime = System.currentTimeMillis();
        Log.e("SSSSSSSSSSSSSSSSSSSSSSS", "111111");

        paused = false;

        // Set by the WeChat menu shares, which have no result callback here, so returning to the
        // fragment is taken as the moment to log the result.
        if (pendingShareResult) {
            logShareResult();
            pendingShareResult = false;
        }

        // If this flag is set, the game's share is reported as success with the pending id, and
        // the flag is cleared.
        if (AvgSdkUtils.sShareGameWX) {
            AvgSdkUtils.shareResult(pendingShareUrl, 1);
            AvgSdkUtils.sShareGameWX = false;
        }
        wakeLock.acquire();
        if (handler != null && clearFlagRunnable != null) {
            handler.removeCallbacks(clearFlagRunnable);
        }

        // Cancels any pending clear first, then marks the app as playing again and restarts the
        // heartbeat chain, which fires 120000 ms from now.
        AvgPrefs.setAppIsPlaying(true);
        lastHeartbeatTime = System.currentTimeMillis();
        if (handler != null && heartbeatRunnable != null) {
            handler.removeCallbacks(heartbeatRunnable);
            handler.postDelayed(heartbeatRunnable, (2 * 60 * 1000));
        }
        if (sessionState == 5) {
            EventBus.getDefault().post(new ChargeDoneEvent());
        }
    }

    @Override
    public void onDestroy() {
        // The game view is destroyed and detached before the static flags and the EventBus
        // registration are reset.
        if (gameView != null) {
            if (gameView instanceof AVGGameView) {
                ((AVGGameView) gameView).onDestroy();
            }
            gameContainer.removeView(gameView);
            gameView = null;
        }
        sessionState = 0;
        // Called while gameId still holds the game id, which is only set to 0 at the end of this
        // method.
        NTAvg.playFinish(gameId);

        ShareConstants.sInGame = false;
        NTAvg.IS_PLAYING = false;

        EventBus.getDefault().unregister(this);

        // The crash report is attempted only when a network is present. Without one, doCrash keeps
        // its value.
        if (NetWorkUtils.getNetWorkType(getActivity()) != NetWorkUtils.NetWorkType.NONE) {
            try {
                if (AvgSdkUtils.doCrash) {
                    A13SdkLogManager.getInstance().doCrashReport();
                }
                AvgSdkUtils.doCrash = false;
            } catch (Exception e) {
            }
        }
        AvgSdkUtils.deleteConfig();
        // 游戏进程不在活跃
        AvgPrefs.setAppIsPlaying(false);
        // Removes every runnable posted to the handler, so none of them runs after the fragment is
        // gone.
        if (handler != null && keepAliveRunnable != null) {
            handler.removeCallbacks(keepAliveRunnable);
        }
        if (handler != null && emptyRunnable != null) {
            handler.removeCallbacks(emptyRunnable);
        }
        if (handler != null && heartbeatRunnable != null) {
            handler.removeCallbacks(heartbeatRunnable);
        }
        if (handler != null && clearFlagRunnable != null) {
            handler.removeCallbacks(clearFlagRunnable);
        }

        // Gives up the audio focus that initFromIntent requested, before the manager reference is
        // dropped.
        requestAudioFocus(false);
        if (audioManager != null) {
            audioManager = null;
        }

        try {
            if (exitConfirmDialog != null) {
                exitConfirmDialog = null;
            }

            if (gameInfoView != null) {
                gameInfoView = null;
            }

            if (powerManager != null) {
                powerManager = null;
            }

            if (wakeLock != null) {
                // Releases the wake lock once more before dropping the reference. Any exception
                // here is swallowed together with the rest of this block.
                wakeLock.release();
                wakeLock = null;
            }

            if (sharePopup != null) {
                sharePopup.dismiss();
            }
            if (shareThumb != null) {
                shareThumb.recycle();
                shareThumb = null;
            }
            if (overlayLayout != null) {
                overlayLayout.removeAllViews();
                overlayLayout = null;
            }

            if (coverView != null) {
                coverView = null;
            }

        } catch (Exception e) {

        }

        // Set to 0 last, after playFinish and the crash report have used the id.
        gameId = 0;
        super.onDestroy();
    }

    /**
     * Requests transient music focus, or abandons focus, using a null listener. It returns whether
     * the request was granted, and false when there is no AudioManager; the callers ignore the
     * result.
     */
    private boolean requestAudioFocus(boolean gain) {
        if (audioManager == null) {
            audioManager = (AudioManager) getActivity().getSystemService(
                    Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            return (gain ? audioManager.requestAudioFocus(null,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    : audioManager.abandonAudioFocus(null) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }
        return false;
    }

    long lastShareTime;
    private Runnable heartbeatRunnable;

    private int backPressCount = 0;


    /**
     * With no cached info it fetches with first set to true, and the panel opens only if the
     * request succeeds. Otherwise it opens the panel right away on the UI thread.
     */
    public void showGameInfo() {
        if (gameInfo == null || gameInfo.getData() == null) {
            loadGameInfo(true);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showGameInfoView();
                    } catch (Exception e) {

                    }
                }
            });

        }
    }

    private void showGameInfoView() {
        boolean full = orientationMode == 1;
        // For one device model, it sets fullscreen at once and then, 300 ms later, sets sticky
        // immersive mode with the navigation bar hidden.
        if ("FRD-AL10".equals(ClientInfoManager.getDeModel())) {
            try {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
            } catch (Exception e) {
            }

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    } catch (Exception e) {
                    }
                }
            }, 300);

        }

        // The panel is reused while the overlay is open. Every close path sets it back to null, so
        // the next open builds a new panel.
        if (gameInfoView == null) {
            gameInfoView = new GameInfoView(getActivity(), gameInfo, full);
        }

        overlayLayout.removeAllViews();
        overlayLayout.addView(gameInfoView);
        overlayLayout.setVisibility(View.VISIBLE);
        coverView.setVisibility(View.INVISIBLE);

        // The width is 162/192 of the display width, capped at dpToPx(540). Example: a 1920 px
        // display gives 1620; if dpToPx(540) is 1080, the width becomes 1080.
        int width = (int) (getActivity().getWindowManager().getDefaultDisplay()
                .getWidth() * 162f / 192);
        if (width >= AppUtils.dpToPx(getActivity(), 540f)) {
            width = AppUtils.dpToPx(getActivity(), 540f);
        }
        // When orientation mode is not exactly 1, the width is replaced by a fixed 275 dp.
        if (!full) {
            width = AppUtils.dpToPx(getActivity(), 275f);
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gameInfoView
                .getLayoutParams();
        // addView has already given the panel LinearLayout parameters from the overlay, so the
        // width can be set on those.
        if (params != null) {
            params.width = width;
            gameInfoView.setLayoutParams(params);
        }

        gameInfoView.setShareListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (sharePopup == null) {
                    BottomShareView contentView = new BottomShareView(getActivity(), shareClickListener);
                    sharePopup = AppUtils.createPopupWindow(getActivity(), contentView);
                }
                if (sharePopup != null) {
                    // Dims the window to 0.3 alpha while the share popup is shown at the bottom of
                    // the screen.
                    AppUtils.setBackgroundAlpha(getActivity(), 0.3f);
                    sharePopup.showAtLocation(getActivity().getWindow().getDecorView(),
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        });
        gameInfoView.setExitListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (exitConfirmDialog != null) {
                    // 退出
                    exitConfirmDialog.show();
                }
            }
        });

        gameInfoView.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the overlay directly, without asking the panel to handle the back press
                // as dismissOverlay does.
                if (overlayLayout != null && gameInfoView != null) {
                    overlayLayout.removeAllViews();
                    overlayLayout.setVisibility(View.GONE);
                    coverView.setVisibility(View.GONE);
                    gameInfoView = null;
                }
            }
        });

    }

    /**
     * Fetches the game info. On success it caches the bean, loads the cover into coverView, and
     * opens the panel only when first is true. On failure it shows the error text as a toast.
     */
    private void loadGameInfo(boolean first) {
        // The id is read once here, so the request URL uses the value at the time of the call.
        int gameId = this.gameId;

        HashMap params = new HashMap();
        params.put("showVersion", String.valueOf(1));

        HttpClient.getInstance().request(
                "http://portal.example/avg-portal-api/game/" + gameId + "/platform-menu", params,
                new HttpCallback<GameInfoBean>() {
                    @Override
                    public void onResponse(GameInfoBean response) {
                        handleResponse(response);
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        ToastUtils.getInstance().show(errorMsg);
                    }

                    public void handleResponse(GameInfoBean bean) {
                        // A response with no data is ignored, so gameInfo keeps any earlier bean.
                        if (bean != null && bean.getData() != null) {
                            gameInfo = bean;
                            try {
                                // Runs on the UI thread to set the image view. Nothing is loaded
                                // when no image listener is registered.
                                getActivity()
                                        .runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (NTAvg.mOnImageLoadListener != null) {
                                                        NTAvg.mOnImageLoadListener.loadImage(getActivity(),
                                                                        coverView,
                                                                        gameInfo.getData().getCover());

                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                            } catch (Exception e) {
                            }

                            if (first) {
                                try {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                showGameInfoView();
                                            } catch (Exception e) {

                                            }
                                        }
                                    });

                                } catch (Exception e) {

                                }
                            }

                        }
                    }
                });
    }

    /**
     * Set only by the WeChat share buttons, and cleared in onResume after logShareResult runs.
     */
    private boolean pendingShareResult = false;
    private boolean hasShared = false;
    private boolean shareFlag = false;

    @Override
    public void onComplete(Object response) {
        // A QQ success goes to the game's share id when one is pending; otherwise it is written as
        // this fragment's result log.
        if (!TextUtils.isEmpty(pendingShareUrl)) {
            AvgSdkUtils.shareResult(pendingShareUrl, 1);
        } else {
            logShareResult();
        }
    }

    @Override
    public void onError(UiError uiError) {
        // QQ failures are reported only for a pending game share. Failures of menu shares are not
        // logged.
        if (!TextUtils.isEmpty(pendingShareUrl)) {
            AvgSdkUtils.shareResult(pendingShareUrl, 0);
        }
    }

    @Override
    public void onCancel() {
        if (!TextUtils.isEmpty(pendingShareUrl)) {
            AvgSdkUtils.shareResult(pendingShareUrl, 0);
        }
    }

    /**
     * Writes the share result log at most once per 1000 ms. For example, a call 400 ms after the
     * last logged one is dropped. The last argument is 1 when logged in and 0 when not.
     */
    public void logShareResult() {
        if (Math.abs(System.currentTimeMillis() - lastShareTime) >= 1000) {
            lastShareTime = System.currentTimeMillis();
            shareFlag = true;
            if (!AvgPrefs.isLoggedIn()) {
                A13SdkLogManager.getInstance().logShare(0, gameId, shareChannel, 1, 0,
                        shareTraceId);
                shareChannel = -1;
            } else {
                A13SdkLogManager.getInstance().logShare(0, gameId, shareChannel, 1, 1,
                        shareTraceId);
                shareChannel = -1;
            }
        }
    }

    @Override
    public void onWbShareSuccess() {
        // Same routing as onComplete, but for Weibo.
        if (!TextUtils.isEmpty(pendingShareUrl)) {
            AvgSdkUtils.shareResult(pendingShareUrl, 1);
        } else {
            logShareResult();
        }
    }

    @Override
    public void onWbShareCancel() {
        if (!TextUtils.isEmpty(pendingShareUrl)) {
            AvgSdkUtils.shareResult(pendingShareUrl, 0);
        }
    }

    @Override
    public void onWbShareFail() {
        if (!TextUtils.isEmpty(pendingShareUrl)) {
            AvgSdkUtils.shareResult(pendingShareUrl, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the Tencent SDK, with this fragment as the listener.
        Tencent.onActivityResultData(requestCode, resultCode, data,
                this);

        // For this request code, the three listed result codes also go through handleResultData.
        if (requestCode == 10100) {
            if (resultCode == 10103
                    || resultCode == 10104
                    || resultCode == 11103) {
                Tencent.handleResultData(data, this);
            }
        }
    }

    private void initShareClickListener() {
        // Each branch builds a ShareInfoBean for its button and dismisses the popup. The click log
        // is then written with a 0 in the fourth argument, and the platform SDK call is made.
        shareClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing happens when the game info has not loaded, and the popup stays open.
                if (gameInfo != null) {

                    ShareInfoBean bean = new ShareInfoBean();
                    if (v.getId() == R.id.wx) {
                        // The WeChat buttons check that the app is installed before logging, so a
                        // missing app writes no click log.
                        if (!AppUtils.isWeChatInstalled(getActivity().getApplicationContext())) {
                            ToastUtils.getInstance().show("未安装微信客户端");
                            return;
                        }
                        shareChannel = 0;
                        shareThumb = AppUtils.getShareThumb(getActivity(), coverView);

                        bean.setShareChannel(ShareConstants.SHARE_WECHAT);
                        bean.setTitle("《" + gameInfo.getData().getGameName()
                                + "》| " + "故事园：示例互动阅读平台");
                        bean.setText(gameInfo
                                .getData().getDescription());
                        bean.setDesc("");
                        bean.setLink(AppUtils.formatUrl("http://portal.example/game/detail/"
                                + gameInfo.getData().getId()
                                + ShareConstants.LINK_SUFFIX_WECHAT));
                        bean.setShareThumb(shareThumb);
                        sharePopup.dismiss();
                        pendingShareResult = true;
                    } else if (v.getId() == R.id.wxp) {
                        if (!AppUtils.isWeChatInstalled(getActivity().getApplicationContext())) {
                            ToastUtils.getInstance().show("未安装微信客户端");
                            return;
                        }
                        shareChannel = 1;
                        shareThumb = AppUtils.getShareThumb(getActivity(), coverView);

                        bean.setShareChannel(ShareConstants.SHARE_WECHAT_MOMENTS);
                        bean.setTitle("《" + gameInfo.getData().getGameName()
                                + "》| " + "故事园：示例互动阅读平台");
                        bean.setText("");
                        bean.setDesc("");
                        bean.setLink(AppUtils.formatUrl("http://portal.example/game/detail/"
                                + gameInfo.getData().getId()
                                + ShareConstants.LINK_SUFFIX_MOMENTS));
                        bean.setShareThumb(shareThumb);
                        sharePopup.dismiss();
                        pendingShareResult = true;
                    } else if (v.getId() == R.id.qqhy) {
                        // The QQ buttons check installation only after the click log, so a missing
                        // app still writes a click log. No result is awaited in onResume for them;
                        // their result arrives through onComplete, onError or onCancel.
                        shareChannel = 2;

                        bean.setShareChannel(ShareConstants.SHARE_QQ);
                        bean.setTitle("《"
                                + gameInfo.getData().getGameName()
                                + "》这么好的作品，不能只有我一个人入坑!");
                        bean.setText(gameInfo
                                .getData().getDescription());
                        bean.setDesc("");
                        bean.setImage(gameInfo.getData()
                                .getCover());
                        bean.setLink(AppUtils.formatUrl("http://portal.example/game/detail/"
                                + gameInfo.getData().getId()
                                + ShareConstants.LINK_SUFFIX_QQ));
                        bean.setShareThumb(null);
                        sharePopup.dismiss();
                    } else if (v.getId() == R.id.qqzn) {
                        shareChannel = 3;

                        bean.setShareChannel(ShareConstants.SHARE_QZONE);
                        bean.setTitle("《"
                                + gameInfo.getData().getGameName()
                                + "》这么好的作品，不能只有我一个人入坑!");
                        bean.setText(gameInfo
                                .getData().getDescription());
                        bean.setDesc("");
                        bean.setImage(gameInfo.getData()
                                .getCover());
                        bean.setLink(AppUtils.formatUrl("http://portal.example/game/detail/"
                                + gameInfo.getData().getId()
                                + ShareConstants.LINK_SUFFIX_QZONE));
                        bean.setShareThumb(null);
                        sharePopup.dismiss();
                    } else if (v.getId() == R.id.wb) {
                        shareChannel = 4;
                        // Weibo carries the link inside the text and uses its own thumbnail
                        // helper.
                        shareThumb = AppUtils.getWeiboShareThumb(getActivity(), coverView);

                        bean.setShareChannel(ShareConstants.SHARE_WEIBO);
                        bean.setText("不管别人的故事多精彩，这次我要做主角！来 #示例故事园# 体验《"
                                + gameInfo.getData()
                                .getGameName() + "》吧! " + "传送门:"
                                + AppUtils.formatUrl("http://portal.example/game/detail/"
                                + gameInfo.getData().getId()
                                + ShareConstants.LINK_SUFFIX_WEIBO));
                        bean.setTitle("");
                        bean.setDesc("");
                        bean.setShareThumb(shareThumb);
                        sharePopup.dismiss();
                    } else {
                        // Any other id only closes the popup when it is the cancel button; in
                        // every case it returns before logging.
                        if (v.getId() == R.id.cancel_share) {
                            sharePopup.dismiss();
                        }
                        return;
                    }

                    // A new trace id per attempt ties this click log to the later result log in
                    // logShareResult. The id of an earlier share from the game is dropped, so the
                    // game's callback does not take this result.
                    shareTraceId = AppUtils.createTraceId();
                    pendingShareUrl = null;
                    // The fifth argument is 1 when the user is logged in and 0 when not.
                    if (AvgPrefs.isLoggedIn()) {
                        A13SdkLogManager.getInstance().logShare(0, gameId, shareChannel, 0,
                                1, shareTraceId);
                    } else {
                        A13SdkLogManager.getInstance().logShare(0, gameId, shareChannel, 0,
                                0, shareTraceId);
                    }

                    // As with QQ, the Weibo install check comes after the click log, and a missing
                    // app only shows a toast.
                    if (v.getId() == R.id.wb) {
                        if (!AppUtils
                                .isWeiboInstalled(getActivity()
                                        .getApplicationContext())) {
                            ToastUtils.getInstance().show("未安装微博客户端");
                            return;
                        } else {
                            AppUtils
                                    .shareToWeibo(getActivity(),
                                            bean.getText(),
                                            bean.getShareThumb());
                        }
                    } else if (v.getId() == R.id.qqhy
                            || v.getId() == R.id.qqzn) {
                        if (!AppUtils
                                .isQQInstalled(getActivity()
                                        .getApplicationContext())) {
                            ToastUtils.getInstance().show("未安装qq客户端");
                            return;
                        } else {
                            AppUtils.shareToQQ(getActivity(), bean, BasePlayingFragment.this);
                        }
                    } else {
                        // Both WeChat buttons end here and use the same call, with the channel
                        // carried in the bean.
                        AppUtils.shareToWeChat(1, getActivity(), bean);
                    }

                }
            }
        };

    }

    public void handleBack() {
        // Handles a BackPressEvent with the same one-layer-per-call logic as the back key, but
        // without the 800 ms guard.
        dismissOverlay();
    }
}
