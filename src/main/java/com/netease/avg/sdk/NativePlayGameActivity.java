/*
 * Runs one interactive-story game in the engine and wraps it with platform features. onCreate
 * resets process-wide flags, builds the engine search path, starts the engine, then reads the game
 * id, version and orientation from the launching Intent through initPlayInfo, which also sets up
 * the wake lock, audio focus, timers and the exit dialog. The engine reaches this activity through
 * EventBus events, handled on the main thread, which open the platform menu, stop the game, share
 * images, show ads or close it. Shares from the menu use mShareListener and report through
 * shareSuccess, while engine-requested shares report through AvgSdkUtils.shareResult, keyed by
 * mShareRequestId. Lifecycle callbacks keep the heartbeat, playing flag and wake lock in step, and
 * onDestroy undoes the shared state set up in onCreate.
 */
package com.netease.avg.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.netease.avg.sdk.event.AdEvent;
import com.netease.avg.sdk.event.BackPressEvent;
import com.netease.avg.sdk.event.ChargeDoneEvent;
import com.netease.avg.sdk.event.ClientRefreshEvent;
import com.netease.avg.sdk.event.CloseEngineEvent;
import com.netease.avg.sdk.event.GameInfoRefreshEvent;
import com.netease.avg.sdk.event.GameLoadFinishedEvent;
import com.netease.avg.sdk.event.GameStopEvent;
import com.netease.avg.sdk.event.OpenAppStoreEvent;
import com.netease.avg.sdk.event.ShareImageEvent;
import com.netease.avg.sdk.bean.ChargeMethodBean;
import com.netease.avg.sdk.bean.GameInfoBean;
import com.netease.avg.sdk.bean.InitEngineBean;
import com.netease.avg.sdk.bean.PayMethodBean;
import com.netease.avg.sdk.bean.ShareInfoBean;
import com.netease.avg.sdk.http.HttpCallback;
import com.netease.avg.sdk.http.HttpClient;
import com.netease.avg.sdk.db.entity.GameConfigBean;
import com.netease.avg.sdk.download.cache.DownloadPaths;
import com.netease.avg.sdk.manager.A13SdkLogManager;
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
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.AVGActivity;
import org.cocos2dx.lib.AVGHelper;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the Weibo and QQ share callbacks itself, so both SDKs report share outcomes straight
 * to this activity.
 */
public class NativePlayGameActivity extends AVGActivity implements
        WbShareCallback, IUiListener {
    /**
     * Set outside this class; onResume posts a ChargeDoneEvent when it holds 5 and resets it to 0
     * on every resume and in onDestroy.
     */
    public static int sPayType = 0;
    /**
     * Intent extra keys read by initPlayInfo; a missing id or version is read as 0.
     */
    public static String GAME_ID = "game_id";
    public static String GAME_NAME = "game_name";
    public static String GAME_VERSION = "game_version";
    public static String GAME_MODE = "game_orientation_mode";
    /**
     * Orientation mode from the Intent: 2 means portrait and any other value means landscape, with
     * 1 also treated as the wide layout by the menu and exit dialog.
     */
    protected int mGameMode = 1;
    private int mGameId;
    private int mGameVersion;
    private boolean mHadLocalEngine = false;

    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private long mLogTime = 0;
    /**
     * Set when landscape is requested at start-up and cleared by the first configuration change
     * that follows.
     */
    private boolean mConfigurationChangedFromOnCreate = false;
    private GameInfoBean mGameInfoBean;

    /**
     * Channel code of the menu share in progress, from 0 for the first WeChat button to 4 for
     * Weibo, and -1 once a success has been logged.
     */
    private int mShareType = -1;
    private PopupWindow mSharePopView;

    private ImageView mGameImageView;
    private GameInfoView mGameInfoDialog;

    private LinearLayout mGameInfoLayout = null;

    /**
     * Thumbnail built for the last WeChat or Weibo share; onDestroy recycles it.
     */
    private Bitmap bitmap = null;

    /**
     * Trace id generated for each menu share, so the start and success log entries carry the same
     * id.
     */
    private String mShareSession = "";

    private boolean mFromShare = false;
    /**
     * Set by the WeChat buttons; the next onResume counts the return from WeChat as a successful
     * share.
     */
    private boolean mFromWx = false;
    private ExitConfirmDialog mBackDialog;

    /**
     * Created in initPlayInfo and set to null in releaseMemory, which stops the self-rescheduling
     * runnables that check it.
     */
    private Handler mHandler;
    private Runnable mDoAPPMemoRunnable;
    private Runnable mAdPreLoadRunnable;

    private Runnable mPauseRunnable;
    private Runnable mHeartHeatRunnable;

    private View.OnClickListener mShareListener;

    private AudioManager mAudioManager;

    /**
     * Time of the last resume, used by dispatchKeyEvent to ignore a back press that comes right
     * after returning to the screen.
     */
    private long mOnResumeTime;
    /**
     * Back key releases counted since the last accepted back press.
     */
    private int mBackClickNum = 0;

    /**
     * Request id from the engine for an image share; null for shares started from the platform
     * menu.
     */
    private String mShareRequestId;

    /**
     * Creation time from initPlayInfo, used by onConfigurationChanged as a 3-second window.
     */
    private long mCreteTime;

    private GameStopDialog mServiceUnavailableDialog;

    /**
     * Setup order matters: the window feature must be requested before super.onCreate, the engine
     * path must be set before the engine is initialised, and initPlayInfo must read mGameId before
     * initEngineSdk passes it to the engine.
     */
    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // A stored value of 1 ends the process before any setup runs; the value is then written as
        // 1 again for this session.
        int engineStart = AvgPrefs.getEngineNormalStart();
        if (engineStart == 1) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        AvgPrefs.setEngineNormalStart(1);
        AvgSdkUtils.doCrash = false;
        EventBus.getDefault().register(this);
        AvgPrefs.setLastPlayEngineType(1);
        ShareConstants.sInGame = true;
        NTAvg.IS_PLAYING = true;
        // Selects the download area for game resources before the directories are created and
        // before DownloadPaths.getDoneDir is used for the engine path.
        DownloadPaths.setGame("game");
        StorageUtils.createResourceDirs();
        PreLoadFileManager.init(getApplication());
        AvgSdkUtils.setLeftSlideExitGame(1);
        // Local and save folders live in the app's external files directory and are created when
        // missing, so the engine can write to them.
        String localPath = getExternalFilesDir(null).getPath() + File.separator + "local";
        String savePath = getExternalFilesDir(null).getPath() + File.separator + "save";
        File localDir = new File(localPath);
        if (!localDir.exists()) {
            localDir.mkdirs();
        }
        File saveDir = new File(savePath);
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
        // The engine receives one string of five directories joined by semicolons: the engine
        // folder, finished downloads, a special folder, local and save.
        String dir = StorageUtils.rootDir + "AvgNetease" + File.separator + "engine" + File.separator + "avg_engine";
        dir += ";" + DownloadPaths.getDoneDir() + ";" + StorageUtils.getSpecialDir() + ";" + localPath + ";" + savePath;
        AVGHelper.setupCocosEnginePath(dir);
        InitEngineBean initEngineBean = new InitEngineBean();
        initEngineBean.setAppChannel(NTAvg.mAppChannel);
        initEngineBean.setServerType(AppUtils.toServerType(NTAvg.sServerType));
        initEngineBean.setAppVersion(NTAvg.mVersionCode);
        initEngineBean.setDeviceId(NTAvg.sDeviceId);
        initEngineBean.setUniqueCheckId(NTAvg.sUniqueCheckId);
        initEngineBean.setPlayOnline(NTAvg.sPlayOnline);
        // Channel, server type, app version, device ids and the online-play flag go to the engine
        // as one JSON object built by Gson.
        String engineParams = new Gson().toJson(initEngineBean);
        AVGHelper.initCocosEngine(engineParams);
        initPlayInfo(getIntent());
        initEngineSdk(true);
        initShareListener();
        AVGHelper.setCocosEngineLogPrint(false);
        AvgPrefs.setHadNativeEngineType(1);
    }

    /**
     * Passes the session token and user id to the engine only when logged in, then passes the game
     * id whether or not the user is logged in.
     */
    private void initEngineSdk(boolean needUserInfo) {
        if (AvgPrefs.isLoggedIn()) {
            String sessionToken = AvgPrefs.getToken();
            if (!TextUtils.isEmpty(sessionToken)) {
                // Keeps the value of the first cookie-style pair: for "token=abc;path=/" the split
                // gives "token=abc" and the substring after "=" gives "abc". With no "=" in it,
                // indexOf returns -1, so the whole first part is kept.
                String[] sessionTokens = sessionToken.split(";");
                sessionToken = sessionTokens[0];
                sessionToken = sessionToken.substring(sessionToken.indexOf("=") + 1);
            }
            AVGHelper.setUserInfo(sessionToken, AvgPrefs.getAppUserId1());
        }
        AvgSdkUtils.mGameId = mGameId;
        AVGHelper.setGameId(mGameId);
        AvgPrefs.setLastGameId(mGameId);
    }

    /**
     * Adds two hidden views over the engine's frame layout: an image view that holds the game
     * cover and a centred vertical layout that later holds the game info panel.
     */
    @Override
    public void init() {
        super.init();
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mGameInfoLayout = new LinearLayout(this);
        mGameInfoLayout.setLayoutParams(backParams);
        mGameInfoLayout.setGravity(Gravity.CENTER);
        mGameInfoLayout.setOrientation(LinearLayout.VERTICAL);
        mGameInfoLayout.setVisibility(View.GONE);
        // The 121 by 68 dp cover image is never shown to the user, but it is the source of the
        // WeChat and Weibo share thumbnails and the target of the cover load in loadGameInfo.
        mGameImageView = new ImageView(this);
        int width = AppUtils.dpToPx(this, 121);
        int height = AppUtils.dpToPx(this, 68);
        FrameLayout.LayoutParams imageLp = new FrameLayout.LayoutParams(width, height);
        mGameImageView.setLayoutParams(imageLp);
        mGameImageView.setVisibility(View.GONE);
        mFrameLayout.addView(mGameImageView);
        mFrameLayout.addView(mGameInfoLayout);
    }

    /**
     * Also creates the Handler, so every runnable scheduled here and in the lifecycle methods runs
     * on the thread that created the activity.
     */
    private void initPlayInfo(Intent intent) {
        mCreteTime = System.currentTimeMillis();
        mHandler = new Handler();
        // With a null Intent the id and version stay 0 and the mode keeps its default of 1.
        if (intent != null) {
            mGameId = intent.getIntExtra(GAME_ID, 0);
            mGameVersion = intent.getIntExtra(GAME_VERSION, 0);
            mGameMode = intent.getIntExtra(GAME_MODE, 1);
        }
        AvgSdkUtils.initGameInfo(mGameId, mGameVersion);
        // Only a mode of exactly 2 selects portrait; every other value falls to landscape.
        if (mGameMode == 2) {
            //竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            //横屏
            mConfigurationChangedFromOnCreate = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        powerManager = (PowerManager) getApplication().getSystemService(Context.POWER_SERVICE);
        // A full wake lock keeps the screen on during play; onResume acquires it and onPause
        // releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My App:My Lock");
        // Takes transient music focus for the whole session; onDestroy gives it back through
        // requestAudioFocus(false).
        requestAudioFocus(true);
        // A logged-in user makes other listeners refresh client data through a ClientRefreshEvent.
        if (AvgPrefs.isLoggedIn()) {
            ClientRefreshEvent event = new ClientRefreshEvent();
            EventBus.getDefault().post(event);
        }
        loadGameInfo(false);
        getChargeMethod();
        // Runs after a pause lasting NTAvg.sPauseDelay; onResume cancels it, so a pause shorter
        // than that delay leaves the playing flag true.
        mPauseRunnable = new Runnable() {
            @Override
            public void run() {
                AvgPrefs.setAppIsPlaying(false);
            }
        };
        // Records used memory every 3000 ms by rescheduling itself, and stops once mHandler or the
        // runnable is null.
        mDoAPPMemoRunnable = new Runnable() {
            @Override
            public void run() {
                AvgPrefs.setLastAppMemo(AppUtils.getUsedMemory());
                if (mHandler != null && mDoAPPMemoRunnable != null) {
                    mHandler.postDelayed(mDoAPPMemoRunnable, 3000);
                }
            }
        };
        // Removing any queued copy before posting keeps a single memory loop running.
        mHandler.removeCallbacks(mDoAPPMemoRunnable);
        mHandler.post(mDoAPPMemoRunnable);
        mAdPreLoadRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        // In landscape (mode 1) the last argument is true. Confirming closes the engine and clears
        // the stored last game id, then asks for portrait; an orientation failure is ignored.
        mBackDialog = new ExitConfirmDialog(this, "确定退出作品？", new ExitConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                AVGHelper.closeCocosEngine();
                AvgPrefs.setLastGameId(0);
                try {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } catch(Exception e){
                }
            }
        }, "退出", "#FF7CC0", mGameMode == 1 ? true : false);
        // Each tick reports a full 120000 ms (2 minutes) of play and stamps mLogTime; onResume
        // starts the loop and onPause stops it, reporting the partial interval itself.
        mHeartHeatRunnable = new Runnable() {
            @Override
            public void run() {
                A13SdkLogManager.getInstance().heartHeat(1, mGameId, "page_playing", 2 * 60 * 1000, "", "", 0);
                mLogTime = System.currentTimeMillis();
                if (mHandler != null && mHeartHeatRunnable != null) {
                    mHandler.postDelayed(mHeartHeatRunnable, 2 * 60 * 1000);
                }
            }
        };
        // Marks the game as played and clears its new flag through the host's data listener.
        // Example: status 2, hasPlay 0, hasNew 0 is updated to hasPlay 1; status 1 with hasNew 0
        // is left alone. Any exception from the listener is ignored.
        if (NTAvg.mOnDataOperateListener != null) {
            try {
                GameConfigBean bean = NTAvg.mOnDataOperateListener.getGameConfig(mGameId);
                if (bean != null && (bean.status == 2
                        || bean.hasNew == 1)) {
                    if (bean.hasPlay == 0
                            || bean.hasNew == 1) {
                        bean.hasNew = 0;
                        bean.hasPlay = 1;
                        NTAvg.mOnDataOperateListener.updateGameConfig(bean);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fetches the charge methods and copies id, name and method into AvgSdkUtils.mPayMethodBean; a
     * failed request leaves the existing data unchanged.
     */
    private void getChargeMethod() {
        HashMap<String, String> parameter = new HashMap<>();
        parameter.put("osName", "android");
        HttpClient.getInstance().request("http://portal.example/avg-portal-api/charge/method", parameter, new HttpCallback<ChargeMethodBean>() {
            @Override
            public void onResponse(ChargeMethodBean response) {
                handleChargeMethod(response);
            }

            @Override
            public void onFailure(String message) {
            }

            public void handleChargeMethod(ChargeMethodBean response) {
                if (response != null && response.getData() != null) {
                    // These app channels keep their existing pay methods and ignore the response.
                    if ("igamecool".equals(NTAvg.mAppChannel)
                            || "nearme_vivo".equals(NTAvg.mAppChannel)
                            || "baidu".equals(NTAvg.mAppChannel)
                            || "360_assistant".equals(NTAvg.mAppChannel)) {
                        return;
                    }
                    List<ChargeMethodBean.DataBean> oldList = response.getData();
                    List<PayMethodBean.DataBean> dataList = new ArrayList<>();
                    for (ChargeMethodBean.DataBean bean : oldList) {
                        PayMethodBean.DataBean dataBean = new PayMethodBean.DataBean();
                        dataBean.setId(bean.getId());
                        dataBean.setName(bean.getName());
                        dataBean.setMethod(bean.getMethod());
                        dataList.add(dataBean);
                    }
                    // An empty list from the server does not replace the methods already stored.
                    if (oldList.size() > 0) {
                        AvgSdkUtils.mPayMethodBean.setData(dataList);
                    }
                }
            }
        });
    }

    public void avgGameLoadFinished() {
    }

    /**
     * Opens the platform menu; when game info is not loaded yet, it is fetched first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GameInfoRefreshEvent event) {
        if (event != null) {
            avgGamePlayerShowPlatformMenu();
        }
    }

    /**
     * Shows a blocking dialog that cannot be cancelled when the server reports the game as stopped
     * (isStop 1).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GameStopEvent event) {
        if (event != null && event.data != null) {
            if (event.data.getIsStop() == 1) {
                try {
                    // A single dialog is kept, so repeated stop events do not stack dialogs;
                    // errors while showing it are ignored.
                    if (mServiceUnavailableDialog == null) {
                        mServiceUnavailableDialog = new GameStopDialog(this, event.data);
                        mServiceUnavailableDialog.setCancelable(false);
                        mServiceUnavailableDialog.setCanceledOnTouchOutside(false);
                        mServiceUnavailableDialog.show();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OpenAppStoreEvent event) {
        if (event != null) {
            AvgSdkUtils.openNativeAppStore(this, event.url);
        }
    }

    /**
     * A back request from the engine takes the same path as the device back key.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BackPressEvent event) {
        if (event != null) {
            avgExitGame();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GameLoadFinishedEvent event) {
        if (event != null) {
            avgGameLoadFinished();
        }
    }

    /**
     * An engine share with no image is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShareImageEvent event) {
        if (event != null && !TextUtils.isEmpty(event.img)) {
            AvgSdkUtils.shareGameImg(NativePlayGameActivity.this, mGameInfoLayout, mGameId, NTAvg.sGameName, event.img, event.id);
            // Once set, this id routes QQ and Weibo callbacks and WeChat returns to shareResult
            // instead of shareSuccess. A later share from the menu clears it.
            mShareRequestId = event.id;
        }
    }

    /**
     * Three cases: if a video ad is already showing, result code 2 is reported; otherwise a
     * non-empty ad id loads an ad; an empty ad id reports result code 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AdEvent event) {
        if (AvgSdkUtils.sIsVideoAdsShowing && event != null) {
            AvgSdkUtils.showRewardVideoAdResult(this, event.adId, 2, event.requestId);
        } else if (event != null && !TextUtils.isEmpty(event.adId)) {
            AvgSdkUtils.loadRewardVideoAdA(this, event.adId, true, event.requestId);
        } else if (event != null) {
            AvgSdkUtils.showRewardVideoAdResult(this, event.adId, 0, event.requestId);
        }
    }

    /**
     * The engine's close request ends the activity, and onDestroy then does the cleanup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CloseEngineEvent event) {
        if (event != null) {
            finish();
        }
    }

    /**
     * Consumes every back key event, both down and up, and acts only on the up event; all other
     * keys go to the engine's normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mBackClickNum ++;
                // Example: with a resume at time t, a release at t+500 ms is not acted on and
                // leaves the count at 1, and the next release reaches 2 and goes through. A
                // release later than 800 ms after resume goes through at once, unless a WeChat
                // game share is pending.
                long lastTime = Math.abs(System.currentTimeMillis() - mOnResumeTime);
                if ((lastTime > 800 && !AvgSdkUtils.sShareGameWX) || mBackClickNum >= 2) {
                    onBackPressed();
                    mBackClickNum = 0;
                }
            }
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * Back is handled in this order: the info panel, where the panel view may consume the press
     * itself, then the shared SDK dialog, then the exit confirmation. Exceptions are swallowed, so
     * a press can do nothing.
     */
    @Override
    public void onBackPressed() {
        try {
            if (mGameInfoLayout != null && mGameInfoLayout.getVisibility() == View.VISIBLE) {
                if (mGameInfoDialog != null && mGameInfoDialog.handleBackPressed()) {
                    return;
                }
                mGameInfoLayout.setVisibility(View.GONE);
                mGameInfoLayout.removeAllViews();
                mGameImageView.setVisibility(View.GONE);
                mGameInfoDialog = null;
            } else if (AvgSdkUtils.sDialog != null && AvgSdkUtils.sDialog.isShowing()) {
                AvgSdkUtils.sDialog.dismiss();
            } else {
                mBackDialog.show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Turning off reference counting lets one release free the lock whatever the number of
     * acquires.
     */
    @Override
    public void onPause() {
        super.onPause();
        wakeLock.setReferenceCounted(false);
        wakeLock.release();
        // Cancel-then-post restarts the pause delay, so only the latest pause counts.
        if (mHandler != null && mPauseRunnable != null) {
            mHandler.removeCallbacks(mPauseRunnable);
        }

        if (mHandler != null && mPauseRunnable != null) {
            mHandler.postDelayed(mPauseRunnable, NTAvg.sPauseDelay);
        }

        if (mHandler != null && mHeartHeatRunnable != null) {
            mHandler.removeCallbacks(mHeartHeatRunnable);
        }
        // Reports play time since the last heartbeat, capped at 2 minutes: a pause 300000 ms after
        // the last tick reports 120000.
        int time = (int) Math.abs(System.currentTimeMillis() - mLogTime);
        if (time >= 2 * 60 * 1000) {
            time = 2 * 60 * 1000;
        }
        A13SdkLogManager.getInstance().heartHeat(1, mGameId, "page_playing", time, "", "", 0);
        mLogTime = System.currentTimeMillis();
    }

    /**
     * Acts on the result of a share made before leaving the screen, keeps the screen on, marks the
     * app as playing, restarts the heartbeat timing and posts a charge-done event when sPayType is
     * 5.
     */
    @Override
    public void onResume() {
        super.onResume();
        mOnResumeTime = System.currentTimeMillis();
        mFromCharge = false;
        // WeChat gives no callback here, so coming back after a menu WeChat share is logged as a
        // success.
        if(mFromWx){
            shareSuccess();
            mFromWx = false;
        }
        // An engine-requested WeChat share is reported as a success (1) for the stored request id,
        // and the flag is cleared.
        if(AvgSdkUtils.sShareGameWX){
            AvgSdkUtils.shareResult(mShareRequestId, 1);
            AvgSdkUtils.sShareGameWX = false;
        }
        wakeLock.acquire();
        if (mHandler != null && mPauseRunnable != null) {
            mHandler.removeCallbacks(mPauseRunnable);
        }
        AvgPrefs.setAppIsPlaying(true);
        mLogTime = System.currentTimeMillis();
        // The first heartbeat comes a full 2 minutes after resume, because mLogTime was just
        // reset.
        if (mHandler != null && mHeartHeatRunnable != null) {
            mHandler.removeCallbacks(mHeartHeatRunnable);
            mHandler.postDelayed(mHeartHeatRunnable, 2 * 60 * 1000);
        }
        if(sPayType == 5){
            ChargeDoneEvent event = new ChargeDoneEvent();
            EventBus.getDefault().post(event);
        }
        sPayType = 0;
    }

    /**
     * Reverses the global state from onCreate and stops all handler loops before the fields are
     * cleared.
     */
    @Override
    protected void onDestroy() {
        sPayType = 0;
        NTAvg.playFinish(mGameId);
        ShareConstants.sInGame = false;
        NTAvg.IS_PLAYING = false;
        // Unregistering first stops engine events from reaching an activity that is being torn
        // down.
        EventBus.getDefault().unregister(this);
        // The pending crash report is only sent with a network connection; without one, doCrash
        // stays as it is.
        if (NetWorkUtils.getNetWorkType(this) != NetWorkUtils.NetWorkType.NONE) {
            try {
                if (AvgSdkUtils.doCrash) {
                    A13SdkLogManager.getInstance().doCrashReport();
                }
                AvgSdkUtils.doCrash = false;
            } catch (Exception e) {
            }
        }
        AvgSdkUtils.deleteConfig();
        AvgPrefs.setAppIsPlaying(false);
        if (mHandler != null && mDoAPPMemoRunnable != null) {
            mHandler.removeCallbacks(mDoAPPMemoRunnable);
        }
        if (mHandler != null && mAdPreLoadRunnable != null) {
            mHandler.removeCallbacks(mAdPreLoadRunnable);
        }
        if (mHandler != null && mHeartHeatRunnable != null) {
            mHandler.removeCallbacks(mHeartHeatRunnable);
        }
        if (mHandler != null && mPauseRunnable != null) {
            mHandler.removeCallbacks(mPauseRunnable);
        }
        requestAudioFocus(false);
        if (mAudioManager != null) {
            mAudioManager = null;
        }
        try {
            if (mBackDialog != null) {
                mBackDialog = null;
            }
            if (mGameInfoDialog != null) {
                mGameInfoDialog = null;
            }

            if (powerManager != null) {
                powerManager = null;
            }

            // The wake lock is released again here and then dropped.
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }

            if (mSharePopView != null) {
                mSharePopView.dismiss();
            }

            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }

            if (mGameInfoLayout != null) {
                mGameInfoLayout.removeAllViews();
                mGameInfoLayout = null;
            }
            if (mGameImageView != null) {
                mGameImageView = null;
            }
            // Runs after the cleanup above; an exception earlier in the try block skips it.
            releaseMemory();
        } catch (Exception e) {
        }
        // Cleared only after NTAvg.playFinish, which received the real id at the top of this
        // method.
        mGameId = 0;
        super.onDestroy();
    }

    /**
     * Any change within 3 seconds of creation, or the first after a landscape request, clears
     * mConfigurationChangedFromOnCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mConfigurationChangedFromOnCreate
                || (Math.abs(System.currentTimeMillis() - mCreteTime) < 3000)) {
            mConfigurationChangedFromOnCreate = false;
        }
    }

    /**
     * Gets the AudioManager lazily and returns true only when the system grants the request or the
     * release. Both calls pass a null listener, so focus changes are not received.
     */
    private boolean requestAudioFocus(boolean request) {
        boolean result = false;
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        if (mAudioManager != null) {
            if (request) {
                if (mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    result = true;
                }
            } else {
                if (mAudioManager.abandonAudioFocus(null) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Can be called from the engine's thread, so the panel is shown through runOnUiThread; without
     * loaded data, loadGameInfo(true) shows it when the response arrives.
     */
    public void avgGamePlayerShowPlatformMenu() {
        if (mGameInfoBean == null || mGameInfoBean.getData() == null) {
            loadGameInfo(true);
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showGameInfoDialog();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Places the info panel in the centred layout and sizes it by orientation. The panel view is
     * reused until back or close sets it to null, but its listeners are set again on every show.
     */
    private void showGameInfoDialog() {
        boolean normal = mGameMode == 1;
        if (mGameInfoDialog == null) {
            mGameInfoDialog = new GameInfoView(this, mGameInfoBean, normal);
        }
        mGameInfoLayout.removeAllViews();
        mGameInfoLayout.addView(mGameInfoDialog);
        mGameInfoLayout.setVisibility(View.VISIBLE);
        mGameImageView.setVisibility(View.INVISIBLE);
        // In landscape the width is 162/192 of the display width, capped at 540 dp: a 1920 px
        // display gives 1620 px, which at density 3 equals the 540 dp cap.
        int width = (int) (((float) (getWindowManager().getDefaultDisplay().getWidth() * 162)) / 192.0f);
        if(width >= AppUtils.dpToPx(this, 540)){
            width = AppUtils.dpToPx(this, 540);
        }
        // In portrait the width is fixed at 275 dp.
        if(!normal){
            width = AppUtils.dpToPx(this, 275);
        }
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mGameInfoDialog.getLayoutParams();
        if (param != null) {
            param.width = width;
            mGameInfoDialog.setLayoutParams(param);
        }
        // The share popup is created on first use and reused later; opening it dims the window to
        // 30% alpha.
        mGameInfoDialog.setShareListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSharePopView == null) {
                    BottomShareView sharePopView = new BottomShareView(NativePlayGameActivity.this, mShareListener);
                    mSharePopView = AppUtils.createPopupWindow(NativePlayGameActivity.this, sharePopView);
                }
                if (mSharePopView != null) {
                    AppUtils.setBackgroundAlpha(NativePlayGameActivity.this, 0.3f);
                    mSharePopView.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        });
        mGameInfoDialog.setExitListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBackDialog != null) {
                    mBackDialog.show();
                }
            }
        });
        // Hides the panel and drops the panel view, so the next show builds a new GameInfoView
        // from the current mGameInfoBean.
        mGameInfoDialog.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGameInfoLayout != null && mGameInfoDialog != null) {
                    mGameInfoLayout.removeAllViews();
                    mGameInfoLayout.setVisibility(View.GONE);
                    mGameImageView.setVisibility(View.GONE);
                    mGameInfoDialog = null;
                }
            }
        });
    }

    /**
     * Requests the platform menu data for the current game id; a failure shows the server message
     * as a toast. With show true, the panel opens once the data arrives.
     */
    private void loadGameInfo(final boolean show) {
        int gameId = mGameId;
        HashMap<String, String> map = new HashMap<>();
        map.put("showVersion", String.valueOf(1));
        HttpClient.getInstance().request("http://portal.example/avg-portal-api/game/" + gameId + "/platform-menu", map, new HttpCallback<GameInfoBean>() {
            @Override
            public void onResponse(GameInfoBean response) {
                handleGameInfo(response);
            }

            @Override
            public void onFailure(String message) {
                ToastUtils.getInstance().show(message);
            }

            public void handleGameInfo(GameInfoBean response) {
                // A response without data leaves the earlier mGameInfoBean as it was.
                if (response != null && response.getData() != null) {
                    mGameInfoBean = response;
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (NTAvg.mOnImageLoadListener != null) {
                                        NTAvg.mOnImageLoadListener.loadImage(NativePlayGameActivity.this, mGameImageView, mGameInfoBean.getData().getCover());
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                    // Runs after the cover load has been posted, so on the UI thread the image
                    // load starts before the panel opens.
                    if (show) {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        showGameInfoDialog();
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
     * QQ success for an engine share reports result 1 for its request id; a menu share goes
     * through shareSuccess.
     */
    @Override
    public void onComplete(Object o) {
        if(!TextUtils.isEmpty(mShareRequestId)){
            AvgSdkUtils.shareResult(mShareRequestId, 1);
        } else {
            shareSuccess();
        }
    }

    /**
     * Only engine-requested QQ shares report failure (0); menu shares log nothing.
     */
    @Override
    public void onError(UiError uiError) {
        if(!TextUtils.isEmpty(mShareRequestId)){
            AvgSdkUtils.shareResult(mShareRequestId, 0);
        }
    }

    @Override
    public void onCancel() {
        if(!TextUtils.isEmpty(mShareRequestId)){
            AvgSdkUtils.shareResult(mShareRequestId, 0);
        }
    }

    /**
     * The Weibo SDK returns share results in a new intent, which the shared handler from AppUtils
     * sends back to this activity's Weibo callbacks.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WbShareHandler mWbShareHandler = AppUtils.sWbShareHandler;
        if(mWbShareHandler != null){
            mWbShareHandler.doResultIntent(intent, this);
        }
    }

    /**
     * Logs a menu share as successful, with the login state as a flag. Calls within 1000 ms of the
     * last logged one are dropped, so a success reported twice is logged once.
     */
    public void shareSuccess() {
        long time = Math.abs(System.currentTimeMillis() - mLastTime);
        if (time >= 1000) {
            mLastTime = System.currentTimeMillis();
            mFromShare = true;
            if(!AvgPrefs.isLoggedIn()){
                A13SdkLogManager.getInstance().logShare(0, mGameId, mShareType, 1, 0, mShareSession);
                mShareType = -1;
            } else {
                A13SdkLogManager.getInstance().logShare(0, mGameId, mShareType, 1, 1, mShareSession);
                mShareType = -1;
            }
        }
    }

    /**
     * Same routing as the QQ callbacks: request id present means an engine share, otherwise a menu
     * share.
     */
    @Override
    public void onWbShareSuccess() {
        if(!TextUtils.isEmpty(mShareRequestId)){
            AvgSdkUtils.shareResult(mShareRequestId, 1);
        } else {
            shareSuccess();
        }
    }

    @Override
    public void onWbShareCancel() {
        if(!TextUtils.isEmpty(mShareRequestId)){
            AvgSdkUtils.shareResult(mShareRequestId, 0);
        }
    }

    @Override
    public void onWbShareFail() {
        if(!TextUtils.isEmpty(mShareRequestId)){
            AvgSdkUtils.shareResult(mShareRequestId, 0);
        }
    }

    /**
     * Gives every activity result to the Tencent SDK; for request code 10100 with one of the three
     * listed result codes, the result data is also passed to Tencent.handleResultData.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode, data, NativePlayGameActivity.this);
        if (requestCode == 10100) {
            if (resultCode == 10103 || resultCode == 10104 || resultCode == 11103) {
                Tencent.handleResultData(data, NativePlayGameActivity.this);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Builds the menu share for the button that was clicked. The channel is logged as started with
     * a new session id, then the app is checked as installed and the matching share API is called.
     * Clicks before game info has loaded do nothing.
     */
    private void initShareListener(){
        mShareListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mGameInfoBean != null){
                    ShareInfoBean shareInfoBean = new ShareInfoBean();
                    if (v.getId() == R.id.wx) {
                        if (!AppUtils.isWeChatInstalled(getApplicationContext())) {
                            ToastUtils.getInstance().show("未安装微信客户端");
                            return;
                        }
                        // WeChat is checked before any state changes; a missing client returns
                        // before the popup is dismissed.
                        mShareType = 0;
                        bitmap = AppUtils.getShareThumb(NativePlayGameActivity.this, mGameImageView);
                        shareInfoBean.setShareChannel(ShareConstants.SHARE_WECHAT);
                        shareInfoBean.setTitle("《" + mGameInfoBean.getData().getGameName() + "》| 易次元：示例互动阅读平台");
                        shareInfoBean.setText(mGameInfoBean.getData().getDescription());
                        shareInfoBean.setDesc("");
                        shareInfoBean.setLink(AppUtils.formatUrl("http://portal.example/game/detail/" + mGameInfoBean.getData().getId() + ShareConstants.LINK_SUFFIX_WECHAT));
                        shareInfoBean.setShareThumb(bitmap);
                        mSharePopView.dismiss();
                        // Lets onResume count the return from WeChat as a successful share.
                        mFromWx = true;
                    } else if (v.getId() == R.id.wxp) {
                        if (!AppUtils.isWeChatInstalled(getApplicationContext())) {
                            ToastUtils.getInstance().show("未安装微信客户端");
                            return;
                        }
                        mShareType = 1;
                        bitmap = AppUtils.getShareThumb(NativePlayGameActivity.this, mGameImageView);
                        shareInfoBean.setShareChannel(ShareConstants.SHARE_WECHAT_MOMENTS);
                        shareInfoBean.setTitle("《" + mGameInfoBean.getData().getGameName() + "》| 易次元：示例互动阅读平台");
                        shareInfoBean.setText("");
                        shareInfoBean.setDesc("");
                        shareInfoBean.setLink(AppUtils.formatUrl("http://portal.example/game/detail/" + mGameInfoBean.getData().getId() + ShareConstants.LINK_SUFFIX_MOMENTS));
                        shareInfoBean.setShareThumb(bitmap);
                        mSharePopView.dismiss();
                        mFromWx = true;
                    } else if (v.getId() == R.id.qqhy) {
                        // QQ and Qzone pass the cover URL as the image and no thumbnail.
                        mShareType = 2;
                        shareInfoBean.setShareChannel(ShareConstants.SHARE_QQ);
                        shareInfoBean.setTitle("《" + mGameInfoBean.getData().getGameName() + "》这么好的作品，不能只有我一个人入坑!");
                        shareInfoBean.setText(mGameInfoBean.getData().getDescription());
                        shareInfoBean.setDesc("");
                        shareInfoBean.setImage(mGameInfoBean.getData().getCover());
                        shareInfoBean.setLink(AppUtils.formatUrl("http://portal.example/game/detail/" + mGameInfoBean.getData().getId() + ShareConstants.LINK_SUFFIX_QQ));
                        shareInfoBean.setShareThumb(null);
                        mSharePopView.dismiss();
                    } else if (v.getId() == R.id.qqzn) {
                        mShareType = 3;
                        shareInfoBean.setShareChannel(ShareConstants.SHARE_QZONE);
                        shareInfoBean.setTitle("《" + mGameInfoBean.getData().getGameName() + "》这么好的作品，不能只有我一个人入坑!");
                        shareInfoBean.setText(mGameInfoBean.getData().getDescription());
                        shareInfoBean.setDesc("");
                        shareInfoBean.setImage(mGameInfoBean.getData().getCover());
                        shareInfoBean.setLink(AppUtils.formatUrl("http://portal.example/game/detail/" + mGameInfoBean.getData().getId() + ShareConstants.LINK_SUFFIX_QZONE));
                        shareInfoBean.setShareThumb(null);
                        mSharePopView.dismiss();
                    } else if (v.getId() == R.id.wb) {
                        // Weibo puts the game name and link into the text and uses a separate
                        // Weibo thumbnail built from the cover view.
                        mShareType = 4;
                        bitmap = AppUtils.getWeiboShareThumb(NativePlayGameActivity.this, mGameImageView);
                        shareInfoBean.setShareChannel(ShareConstants.SHARE_WEIBO);
                        shareInfoBean.setText("不管别人的故事多精彩，这次我要做主角！来 #示例易次元# " +
                                "体验《" + mGameInfoBean.getData().getGameName() + "》吧! " +
                                "传送门:" + AppUtils.formatUrl("http://portal.example/game/detail/" + mGameInfoBean.getData().getId() + ShareConstants.LINK_SUFFIX_WEIBO));
                        shareInfoBean.setTitle("");
                        shareInfoBean.setDesc("");
                        shareInfoBean.setShareThumb(bitmap);
                        mSharePopView.dismiss();
                    } else if (v.getId() == R.id.cancel_share) {
                        mSharePopView.dismiss();
                        return;
                    } else {
                        return;
                    }
                    // Clearing the request id sends the SDK callbacks for this share to
                    // shareSuccess rather than shareResult.
                    mShareSession = AppUtils.createTraceId();
                    mShareRequestId = null;
                    if(AvgPrefs.isLoggedIn()){
                        A13SdkLogManager.getInstance().logShare(0, mGameId, mShareType, 0, 1, mShareSession);
                    } else {
                        A13SdkLogManager.getInstance().logShare(0, mGameId, mShareType, 0, 0, mShareSession);
                    }
                    // The start log above is written before the Weibo and QQ install checks, so a
                    // missing client returns after logging.
                    if (v.getId() == R.id.wb) {
                        if (!AppUtils.isWeiboInstalled(getApplicationContext())) {
                            ToastUtils.getInstance().show("未安装微博客户端");
                            return;
                        }
                        AppUtils.shareToWeibo(NativePlayGameActivity.this, shareInfoBean.getText(), shareInfoBean.getShareThumb());
                    } else if(v.getId() == R.id.qqhy || v.getId() == R.id.qqzn){
                        if (!AppUtils.isQQInstalled(getApplicationContext())) {
                            ToastUtils.getInstance().show("未安装qq客户端");
                            return;
                        }
                        AppUtils.shareToQQ(NativePlayGameActivity.this, shareInfoBean, NativePlayGameActivity.this);
                    } else {
                        // Only the two WeChat buttons reach this branch; the cancel button and
                        // unknown ids returned earlier.
                        AppUtils.shareToWeChat(1, NativePlayGameActivity.this, shareInfoBean);
                    }
                }
            }
        };
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Entry point that goes through the same back handling as the device back key.
     */
    public void avgExitGame(){
        onBackPressed();
    }

    /**
     * Drops references to views, dialogs, runnables and share data. With mHandler null, a memory
     * or heartbeat runnable still queued stops rescheduling itself.
     */
    private void releaseMemory(){
        mGameInfoLayout = null;
        powerManager = null;
        wakeLock = null;
        mBackDialog = null;
        mGameInfoDialog = null;
        mHandler = null;
        mAudioManager = null;

        mDoAPPMemoRunnable = null;
        mPauseRunnable = null;
        mHeartHeatRunnable = null;

        mGameInfoBean = null;
        mSharePopView = null;
        mShareListener = null;
        mShareSession = null;

        bitmap = null;
        mGameImageView = null;
        mShareRequestId = null;
        mAdPreLoadRunnable = null;
        mServiceUnavailableDialog = null;
    }

    float x1;
    float x2;
    float y1;
    float y2;
    /**
     * Time of the last logged share success, used for the 1000 ms guard in shareSuccess.
     */
    long mLastTime;
    boolean canBack;
    boolean mFromCharge;
}
