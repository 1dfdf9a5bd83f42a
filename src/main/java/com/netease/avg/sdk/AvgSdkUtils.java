/*
 * Connects a native game engine to the host Android app through static methods that share static
 * state. The engine calls cpp2SDKWithCmdHandler with a command, a request id and a JSON argument.
 * The matching handler runs inline or on a single-thread data pool and answers through
 * callBackToNative under the same command and id. File and HTTP requests are served from a
 * finished-files cache when possible, otherwise by HttpClient or by pooled DownloadTask threads,
 * with a TimeoutRunnable as the fallback answer. init must run first and initGameInfo once per
 * game; stopPreloadGame stops the pools and clears pending handler work.
 */
package com.netease.avg.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.example.ad.RewardVideoAd;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.netease.avg.sdk.event.AdEvent;
import com.netease.avg.sdk.event.AdResultEvent;
import com.netease.avg.sdk.event.BackPressEvent;
import com.netease.avg.sdk.event.ChanceEvent;
import com.netease.avg.sdk.event.ChargeSuccessEvent;
import com.netease.avg.sdk.event.CloseEngineEvent;
import com.netease.avg.sdk.event.GameInfoRefreshEvent;
import com.netease.avg.sdk.event.GameLoadFinishedEvent;
import com.netease.avg.sdk.event.GameStopEvent;
import com.netease.avg.sdk.event.LoginStatusEvent;
import com.netease.avg.sdk.event.OpenAppStoreEvent;
import com.netease.avg.sdk.event.ShareImageEvent;
import com.netease.avg.sdk.event.ShareResultEvent;
import com.netease.avg.sdk.bean.A13PayParamBean;
import com.netease.avg.sdk.bean.AdShowResponseBean;
import com.netease.avg.sdk.bean.AvgHttpCallBackBean;
import com.netease.avg.sdk.bean.EngienAppInfoBean;
import com.netease.avg.sdk.bean.EngineLoadingBean;
import com.netease.avg.sdk.bean.FileDamagedBean;
import com.netease.avg.sdk.bean.GameFrameBean;
import com.netease.avg.sdk.bean.GetSaveInfoBean;
import com.netease.avg.sdk.bean.HttpParamBean;
import com.netease.avg.sdk.bean.HttpResponseBean;
import com.netease.avg.sdk.bean.LeftSlideBackBean;
import com.netease.avg.sdk.bean.LocalStorageParam;
import com.netease.avg.sdk.bean.NativePreloadBean;
import com.netease.avg.sdk.bean.OrderStatusBean;
import com.netease.avg.sdk.bean.PayMethodBean;
import com.netease.avg.sdk.bean.PlayGameLogBean;
import com.netease.avg.sdk.bean.ReportCrashBean;
import com.netease.avg.sdk.bean.ReportFrameBean;
import com.netease.avg.sdk.bean.ReportLoadingBean;
import com.netease.avg.sdk.bean.SDKLoginBean;
import com.netease.avg.sdk.bean.SaveArchiveBean;
import com.netease.avg.sdk.bean.SavePlayRecordBean;
import com.netease.avg.sdk.bean.ServiceAavailableBean;
import com.netease.avg.sdk.bean.ShareInfoBean;
import com.netease.avg.sdk.bean.ShareParamBean;
import com.netease.avg.sdk.bean.ShareResultBean;
import com.netease.avg.sdk.bean.SpecialNameBean;
import com.netease.avg.sdk.bean.VideoUrlBean;
import com.netease.avg.sdk.callback.ArchiveCallback;
import com.netease.avg.sdk.callback.LoginStatusCallback;
import com.netease.avg.sdk.callback.LoginCallback3;
import com.netease.avg.sdk.http.HttpCallback;
import com.netease.avg.sdk.http.HttpClient;
import com.netease.avg.sdk.db.ArchiveDaoUtil;
import com.netease.avg.sdk.db.LocalStorageFileUtils;
import com.netease.avg.sdk.db.entity.ArchiveDataBean;
import com.netease.avg.sdk.db.entity.LocalStorageBean;
import com.netease.avg.sdk.download.cache.DownloadPaths;
import com.netease.avg.sdk.manager.A13SdkLogManager;
import com.netease.avg.sdk.manager.ClientInfoManager;
import com.netease.avg.sdk.util.AppUtils;
import com.netease.avg.sdk.util.ArchiveHelper;
import com.netease.avg.sdk.util.AvgPrefs;
import com.netease.avg.sdk.util.GameEngineLauncher;
import com.netease.avg.sdk.util.NetWorkUtils;
import com.netease.avg.sdk.util.StorageUtils;
import com.netease.avg.sdk.util.TaskPool;
import com.netease.avg.sdk.util.ToastUtils;
import com.netease.avg.sdk.util.WebViewBridge;
import com.netease.avg.sdk.util.WebViewHelper;
import com.netease.avg.sdk.view.GameShareView;
import com.netease.avg.sdk.view.LoadingDialog;
import com.netease.avg.sdk.view.ShareDialog;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.AVGHelper;
import org.greenrobot.eventbus.EventBus;

/**
 * Every member is static, so these fields describe one session at a time. They are written from
 * the engine's calling thread, the handler, the worker pools and download threads, and only the
 * three lists below are wrapped as synchronized lists.
 */
public class AvgSdkUtils {
    /**
     * Game id used to name cached files (config_<id>_<version>, scene_<id>_<scene>_<version>) and
     * stamped into every report. It stays 0 until initGameInfo sets it, and doCrash skips the
     * engine-info step for a crash entry whose game id is 0.
     */
    public static int mGameId = 0;
    /**
     * Payment methods offered to the engine, rebuilt by initGameInfo from the app channel and
     * serialized as-is by avgPayMethod; stopPreloadGame sets it back to null.
     */
    public static PayMethodBean mPayMethodBean;
    /**
     * Shared Gson built in init with HTML escaping disabled, so characters such as <, > and =
     * inside saves, URLs and responses reach the engine literally instead of as unicode escapes.
     * It is null until init runs, and nearly every handler depends on it.
     */
    public static Gson mGson;
    /**
     * Reward-ad flags. showRewardVideoAdA raises sIsVideoAdsShowing, loadRewardVideoAdA raises
     * sVideoAdLoaded, and showRewardVideoAdResult lowers both.
     */
    public static boolean sIsVideoAdsShowing = false;
    public static boolean sVideoAdLoaded = false;
    public static boolean sVideoPlayComplete = false;
    /**
     * Share dialog built by shareGameImg; the click listener dismisses it through this field, and
     * stopPreloadGame drops the reference.
     */
    public static ShareDialog sDialog;
    /**
     * Cleared each time shareGameImg builds a dialog, and set when the wx or wxp button starts a
     * share.
     */
    public static boolean sShareGameWX = false;
    /**
     * True only after the engine sends setLeftSlideExitGame with isExit 1; any other value turns
     * it off.
     */
    public static boolean sCanLeftSlideBack = false;
    /**
     * Time of the last server-pause check, which checkServiceAvailable uses to allow at most one
     * request per second.
     */
    public static long sLastCheckTime = 0;
    /**
     * Handler created in init on the calling thread's Looper. It carries the delayed reports,
     * request timeouts, order polling and the startup watchdog, and stopPreloadGame empties it.
     */
    private static Handler mHandler;
    /**
     * Activity passed to init, used for network checks, memory stats, UI-thread hops and WebView
     * creation.
     */
    private static Activity sActivity;
    /**
     * Report and watchdog runnables are created once so the same instance can be posted again or
     * removed; the two report runnables skip their upload when there is no network.
     */
    private static Runnable mReportLoadingRunnable;
    private static Runnable mReportFrameRunnable;
    private static Runnable mOpenGameFialRunnable;
    /**
     * Timeouts for engine requests that still await an answer. Membership means unanswered, so
     * TimeoutRunnable.run checks it before replying; matching is by request id through
     * TimeoutRunnable.equals.
     */
    private static List<TimeoutRunnable> mTimeoutRunnableList = Collections
            .synchronizedList(new ArrayList<TimeoutRunnable>());
    /**
     * Preload pool with 3 core threads, up to 5 threads, a queue of 20 and DiscardOldestPolicy.
     * When 5 threads are busy and 20 tasks wait, submitting one more silently drops the task that
     * has waited longest.
     */
    private static ThreadPoolExecutor sPreloadPool;
    /**
     * Single-thread pool for storage, save and log commands, so they run one at a time in arrival
     * order. With 20 tasks queued the oldest is discarded, and its engine request never gets a
     * reply.
     */
    private static ThreadPoolExecutor sDataOperatingPool;
    private static LoadingDialog mLoadingDialog;
    /**
     * Order-status attempts counted by checkOrderStatus; reaching 20 ends polling with a failed
     * charge.
     */
    static int checkNum;
    /**
     * Set by reportCrash after a crash entry has been written to disk.
     */
    public static boolean doCrash = false;
    /**
     * Resource version of the current game. It forms the last part of cached config and scene
     * names and is the upper bound for the old-version cleanup tasks.
     */
    private static int mGameVersion = 0;
    /**
     * Loading reports written since the last scheduled upload; reportLoading schedules an upload
     * once this reaches 30.
     */
    private static int mLoadingNum = 0;
    /**
     * URLs and tasks of downloads in flight. preloadFile skips a URL that is still listed,
     * stopPreloadGame destroys every listed task, and each DownloadTask removes itself in its
     * finally block.
     */
    private static List<String> mTaskingUrlList = Collections
            .synchronizedList(new ArrayList<String>());
    private static List<DownloadTask> mTaskingList = Collections
            .synchronizedList(new ArrayList<DownloadTask>());
    /**
     * Frame reports written since the last scheduled upload; avgGameFrameLog schedules an upload
     * once this reaches 20.
     */
    static int mFrameNum = 0;
    /**
     * Download pool of 6 threads over an unbounded priority queue; fileRequest submits each task
     * together with its type.
     */
    private static TaskPool pool;
    /**
     * Downloads are written into the temp directory and then renamed into the done directory; both
     * paths are read again from DownloadPaths when sAppType is 2.
     */
    private static String TEMP_FILEPATH = DownloadPaths.getTempDir();
    private static String DONE_FILEPATH = DownloadPaths.getDoneDir();
    /**
     * Request id of the engine's pending ad command. showRewardVideoAdResult answers it, and sends
     * nothing when it is empty.
     */
    public static String sVideoAdRequestId;
    /**
     * Local archive store created in init and used whenever no data-operate listener is
     * registered.
     */
    private static ArchiveDaoUtil mArchiveDaoUtil;
    /**
     * mOrderId is the order being checked and mLastOrderId the last one already settled, so
     * checkOrderStatus ignores an order once it has succeeded or failed. first lets doCrash and
     * doFile rewrite only one crash entry per run.
     */
    static String mOrderId;
    static String mLastOrderId = "0";
    static boolean first = true;

    /**
     * Must run first, on a thread with a Looper, because new Handler() binds to the calling
     * thread's Looper. It wires the shared Gson, handler, archive store and runnables, then
     * schedules the first frame and loading uploads after 5 seconds and crash handling after 6.
     */
    public static void init(Activity activity) {
        // For sAppType 2 the paths are read again, so they reflect DownloadPaths at init time
        // rather than when the class was loaded.
        if (NTAvg.sAppType == 2) {
            TEMP_FILEPATH = DownloadPaths.getTempDir();
            DONE_FILEPATH = DownloadPaths.getDoneDir();
        }
        sActivity = activity;
        mArchiveDaoUtil = new ArchiveDaoUtil(sActivity);
        mGson = new GsonBuilder().disableHtmlEscaping().create();
        mHandler = new Handler();
        // mCheckRunnable is declared further down; it is assigned here so checkOrderStatus can
        // repost the same instance every 500 ms while an order is pending.
        mCheckRunnable = new Runnable() {
            @Override
            public void run() {
                checkOrderStatus();
            }
        };
        mReportLoadingRunnable = new Runnable() {
            @Override
            public void run() {
                if (NetWorkUtils.getNetWorkType(sActivity) != NetWorkUtils.NetWorkType.NONE) {
                    A13SdkLogManager.getInstance().doLoadingReport();
                }
            }
        };
        mReportFrameRunnable = new Runnable() {
            @Override
            public void run() {
                if (NetWorkUtils.getNetWorkType(sActivity) != NetWorkUtils.NetWorkType.NONE) {
                    A13SdkLogManager.getInstance().doFrameLogReport();
                }
            }
        };
        // The first uploads run 5 seconds after init, so stored records are sent even if no new
        // report reaches its batch threshold.
        mHandler.postDelayed(mReportFrameRunnable, 5000);
        mHandler.postDelayed(mReportLoadingRunnable, 5000);
        // After 6 seconds a separate thread runs doCrash, which reads and deletes crash files off
        // the handler thread. If NTAvg.sHadPlayed is still false afterwards, the playing flag and
        // the last game id are reset. Any exception is swallowed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AvgSdkUtils.doCrash();
                            if (!NTAvg.sHadPlayed) {
                                AvgPrefs.setAppIsPlaying(false);
                                AvgPrefs.setLastGameId(0);
                            }
                        } catch (Exception ex) {

                        }
                    }
                }).start();
            }
        }, 6000);
    }

    /**
     * Records the game identity and builds fresh pools and the pay-method list. Call it after
     * init, and again after stopPreloadGame, which shuts down pool and sDataOperatingPool and sets
     * them to null.
     */
    public static void initGameInfo(int gameID, int gameResourceVersion) {
        mGameId = gameID;
        mGameVersion = gameResourceVersion;
        pool = new TaskPool(6, 6, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
        sPreloadPool = new ThreadPoolExecutor(3, 5, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(20), Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());
        sDataOperatingPool = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(20), Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());
        mPayMethodBean = new PayMethodBean();
        List<PayMethodBean.DataBean> dataBeanList = new ArrayList();
        PayMethodBean.DataBean dataBean = new PayMethodBean.DataBean();
        PayMethodBean.DataBean weixinPayBean = null;
        // Known single-method channels get one entry with ids 6 to 9; the a13_sdk channel gets id
        // 4 plus a second entry with id 5. Any other channel leaves dataBean with no id, name or
        // method.
        switch (NTAvg.mAppChannel) {
            case "igamecool":
                dataBean.setId(6);
                dataBean.setName("华为支付");
                dataBean.setMethod("huawei");
                break;
            case "nearme_vivo":
                dataBean.setId(7);
                dataBean.setName("vivo支付");
                dataBean.setMethod("vivo");
                break;
            case "360_assistant":
                dataBean.setId(8);
                dataBean.setName("360支付");
                dataBean.setMethod("qihoo");
                break;
            case "baidu":
                dataBean.setId(9);
                dataBean.setName("百度支付");
                dataBean.setMethod("baidu");
                break;
            case "a13_sdk":
                dataBean.setId(4);
                dataBean.setName("支付宝 (APP)");
                dataBean.setMethod("alipay");
                weixinPayBean = new PayMethodBean.DataBean();
                weixinPayBean.setId(5);
                weixinPayBean.setMethod("weixinpay");
                weixinPayBean.setName("微信 (H5)");
                break;
            default:
                break;
        }
        // The first entry is added even when no channel matched, so the list always holds one or
        // two items. For example, a13_sdk yields ids [4, 5], and an unknown channel yields a
        // single unset entry.
        dataBeanList.add(dataBean);
        if (weixinPayBean != null) {
            dataBeanList.add(weixinPayBean);
        }
        mPayMethodBean.setData(dataBeanList);
    }

    /**
     * Arms a 10,000 ms watchdog: unless startPlaySuccess cancels it first, the stored engine
     * version is reset to "0".
     */
    public static void startPlay() {
        mOpenGameFialRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    AvgPrefs.setEngineVersion("0");
                } catch (Exception e) {

                }
            }
        };
        // Without a handler, because init has not run, no watchdog is armed.
        if (mHandler != null) {
            mHandler.postDelayed(mOpenGameFialRunnable, 1000 * 10);
        }
    }

    /**
     * Cancels the watchdog posted by startPlay; nothing happens when startPlay never ran.
     */
    public static void startPlaySuccess() {
        if (mHandler != null && mOpenGameFialRunnable != null) {
            mHandler.removeCallbacks(mOpenGameFialRunnable);
        }
    }

    /**
     * Returns the cached config text for the current game and version only when it is longer than
     * 200 characters. A shorter or missing file, or any exception, gives "", so a 150-character
     * file counts as absent.
     */
    private static String editPlayingConfig() {
        try {
            StringBuilder builder = new StringBuilder(StorageUtils.getGameResourceDir())
                    .append(
                            "/game/filedone/")
                    .append("config_")
                    .append(mGameId).append("_")
                    .append(mGameVersion);
            File file = new File(builder.toString());
            String result = StorageUtils.readText(file);
            if (!TextUtils.isEmpty(result) && result.length() > 200) {
                return result;
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Queues deletion of older versions of this scene, then returns the cached current version
     * only if it has at least 200 characters and contains the literal 200000; otherwise it returns
     * "".
     */
    private static String editPlayingScene(String sceneName) {
        try {
            // deleteScene only queues an AsyncTask, so the read below does not wait for it. The
            // task touches only versions below mGameVersion and never this file.
            deleteScene(sceneName);
            StringBuilder builder = new StringBuilder(StorageUtils.getGameResourceDir())
                    .append(
                            "/game/filedone/")
                    .append("scene_")
                    .append(mGameId).append("_").append(sceneName).append("_")
                    .append(mGameVersion);
            File file = new File(builder.toString());
            String result = StorageUtils.readText(file);
            if (!TextUtils.isEmpty(result) && result.length() >= 200 && result.contains("200000")) {
                return result;
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Asks the host's login listener to show its login UI. When the listener reports back, the
     * engine gets the current login state through loginIn and a LoginStatusEvent is posted.
     * Without a listener nothing is sent to the engine.
     */
    public static void showLogin(String requestId) {
        if (NTAvg.mOnShowLoginListener != null) {
            NTAvg.mOnShowLoginListener.showLogin(requestId, new LoginStatusCallback() {
                @Override
                public void onLoginResult(boolean sendStatus) {
                    loginIn(requestId);
                    EventBus.getDefault()
                            .post(new LoginStatusEvent(sendStatus));
                }
            });
        }
    }

    public static void avgLog(String msg) {
    }

    public static void avgGamePlayStart() {
    }

    /**
     * An empty msg selects the gamePlay overload without a message argument; both overloads get
     * the current activity and game id.
     */
    public static void avgGamePlayLog(int id, String name, String msg) {
        if (TextUtils.isEmpty(msg)) {
            A13SdkLogManager.getInstance().gamePlay(sActivity, mGameId,
                    String.valueOf(id), name);
        } else {
            A13SdkLogManager.getInstance().gamePlay(sActivity, mGameId,
                    String.valueOf(id), name, msg);
        }
    }

    /**
     * Appends one frame record as JSON to a frame-directory file named by the current time in
     * milliseconds, then schedules an upload once 20 records have accumulated while online.
     * Offline calls keep counting: after 25 offline calls the count is 25, and the next call made
     * online (26) resets it to 0 and schedules the upload.
     */
    public static void avgGameFrameLog(int frameTime, int sceneId, String sceneName, int currentLine, String engineInfo) {
        mFrameNum++;
        ReportFrameBean.ListBean frameBean = new ReportFrameBean.ListBean();
        frameBean.setGameId(mGameId);
        frameBean.setSceneId(sceneId);
        frameBean.setSceneName(sceneName);
        frameBean.setCurrentLine(currentLine);
        frameBean.setFrameTime(frameTime);
        frameBean.setEngineInfo(engineInfo);
        frameBean.setEngineType(1);
        ReportFrameBean.ListBean.ClientInfoBean clientInfoBean = new ReportFrameBean.ListBean.ClientInfoBean();
        // Active memory and app-used memory both come from getUsedMemory, so the two fields always
        // carry the same value.
        clientInfoBean.setActiveMemory(AppUtils.getUsedMemory());
        clientInfoBean.setAppUsedMemory(AppUtils.getUsedMemory());
        clientInfoBean.setTotalMemorySize(AppUtils.getTotalMemory());
        clientInfoBean.setAvailableMemory(AppUtils.getAvailableMemory(sActivity));
        frameBean.setClientInfo(clientInfoBean);
        // A fresh Gson serializes the record here; unlike mGson, it keeps Gson's default HTML
        // escaping.
        StorageUtils.appendLogInBackground(new Gson().toJson(frameBean), String.valueOf(System.currentTimeMillis()),
                StorageUtils.getFrameDir());
        if (mFrameNum >= 20) {
            if (NetWorkUtils.getNetWorkType(sActivity) != NetWorkUtils.NetWorkType.NONE) {
                mFrameNum = 0;
                if (mHandler != null && mReportFrameRunnable != null) {
                    // The count is reset only when online, so a full batch is kept until an upload
                    // can be scheduled; the upload runs 2 seconds later on the handler.
                    mHandler.postDelayed(mReportFrameRunnable, 2000);
                }
            }
        }
    }

    public static void avgGamePlayerExitFullScreen() {
    }

    /**
     * The msg argument is not forwarded: the recharge listener always receives null.
     */
    public static void avgGamePlayerShowRecharge(String msg) {
        if (NTAvg.mOnPayListener != null) {
            NTAvg.mOnPayListener.onShowRecharge(null);
        }
    }

    /**
     * Constant answer to the engine's avgGamePlayIsStarted query, sent back as the string "1".
     */
    public static String avgGamePlayIsStarted() {
        return "1";
    }

    public static boolean avgUpdateLoginStatus() {
        return true;
    }

    /**
     * AsyncTask.execute has to be called on the main thread; the deletion itself runs on the
     * AsyncTask executor.
     */
    private static void deleteScene(String sceneName) {
        new ClearSceneTask().execute(sceneName);
    }

    /**
     * The empty argument is ignored by ClearConfigTask, which removes every config version below
     * mGameVersion.
     */
    public static void deleteConfig() {
        new ClearConfigTask().execute("");
    }

    /**
     * Replies to avgUpdateLoginStatus with the login state and, when requestId is not empty, also
     * replies to updateToken with true or false. The token is cut from the first ';'-separated
     * segment after its first '=': "t=abc; path=/" gives "abc". A segment without '=' is kept
     * whole, because indexOf returns -1 and substring(0) is used.
     */
    public static void updateToken(String requestId) {
        SDKLoginBean loginBean = new SDKLoginBean();
        if (AvgPrefs.isLoggedIn()) {
            loginBean.setIsLogin(true);
            loginBean.setAVGLOGINUSERID(AvgPrefs.getRoleId());
            String token = AvgPrefs.getToken();
            if (!TextUtils.isEmpty(token)) {
                String[] tokens = token.split(";");
                if (tokens != null && tokens[0] != null) {
                    int index = tokens[0].indexOf("=");
                    token = tokens[0].substring(index + 1);
                }
            }
            loginBean.setTOKEN(token);
            callBackToNative("avgUpdateLoginStatus", requestId, buildSimpleResponse(new Gson().toJson(loginBean)));
            // Both replies reuse one request id, and the status reply is sent first.
            if (!TextUtils.isEmpty(requestId)) {
                callBackToNative("updateToken", requestId, buildSimpleResponse(true));
            }
        } else {
            loginBean.setIsLogin(false);
            callBackToNative("avgUpdateLoginStatus", requestId, buildSimpleResponse(new Gson().toJson(loginBean)));
            if (!TextUtils.isEmpty(requestId)) {
                callBackToNative("updateToken", requestId, buildSimpleResponse(false));
            }
        }
    }

    /**
     * Sends the same login-state reply as updateToken, without the second updateToken answer;
     * showLogin calls it after the login UI reports back.
     */
    public static void loginIn(String requestId) {
        SDKLoginBean loginBean = new SDKLoginBean();
        if (AvgPrefs.isLoggedIn()) {
            loginBean.setIsLogin(true);
            loginBean.setAVGLOGINUSERID(AvgPrefs.getRoleId());
            String token = AvgPrefs.getToken();
            if (!TextUtils.isEmpty(token)) {
                String[] tokens = token.split(";");
                if (tokens != null && tokens[0] != null) {
                    int index = tokens[0].indexOf("=");
                    token = tokens[0].substring(index + 1);
                }
            }
            loginBean.setTOKEN(token);
            callBackToNative("avgUpdateLoginStatus", requestId, buildSimpleResponse(new Gson().toJson(loginBean)));
        } else {
            loginBean.setIsLogin(false);
            callBackToNative("avgUpdateLoginStatus", requestId, buildSimpleResponse(new Gson().toJson(loginBean)));
        }
    }

    /**
     * A registered data-operate listener takes over storage entirely. Otherwise ArchiveHelper
     * writes through the local archive store, keyed by the game id as a string. The returned
     * string is what the engine receives as the response.
     */
    public static String saveGameToLocalStorage(String gameSaveId, String gameSaveImg, String gameSaveinfo, String gameSaveName, int isAutoSave, int isZip, long saveTime, long timeStamp, int gameProgress) {
        if (NTAvg.mOnDataOperateListener != null) {
            return NTAvg.mOnDataOperateListener.saveGame(AvgSdkUtils.mGameId,
                    gameSaveId, gameSaveImg, gameSaveinfo, gameSaveName, isAutoSave, isZip, saveTime, timeStamp, gameProgress);
        }
        return ArchiveHelper.saveArchive(mArchiveDaoUtil, String.valueOf(mGameId),
                gameSaveId, gameSaveImg, gameSaveinfo, gameSaveName, isAutoSave, isZip,
                saveTime, timeStamp, gameProgress);
    }

    public static String getGameSaveList() {
        if (NTAvg.mOnDataOperateListener != null) {
            return NTAvg.mOnDataOperateListener.getGameSaveList(mGameId);
        }
        return ArchiveHelper.queryArchiveList(mArchiveDaoUtil, String.valueOf(mGameId));
    }

    /**
     * Returns archives across all games; when a listener is registered, the listener's call
     * replaces the local query.
     */
    public static List<ArchiveDataBean> getAllGameSaveList() {
        if (NTAvg.mOnDataOperateListener != null) {
            return NTAvg.mOnDataOperateListener.a();
        }
        return ArchiveHelper.getAllArchives(mArchiveDaoUtil);
    }

    /**
     * A user id of "0" fails at once through the callback. If the callback is null, the copy still
     * goes to the listener or to ArchiveHelper under user "0".
     */
    public static void copyOldArchive(String requestId, List<ArchiveDataBean> archiveList, ArchiveCallback callback) {
        String userId = AvgPrefs.getUserIdOrGuest();
        if ("0".equals(userId) && callback != null) {
            callback.onResult(requestId, false);
        } else if (NTAvg.mOnDataOperateListener != null) {
            NTAvg.mOnDataOperateListener.a(requestId, userId, archiveList, callback);
        } else {
            ArchiveHelper.insertArchives(requestId, userId, archiveList, callback, mArchiveDaoUtil);
        }
    }

    public static String getGameSave(String gameSaveId) {
        if (NTAvg.mOnDataOperateListener != null) {
            return NTAvg.mOnDataOperateListener.getGameSave(gameSaveId);
        }
        return ArchiveHelper.queryArchive(mArchiveDaoUtil, gameSaveId);
    }

    /**
     * An empty key is rejected with false before the store is touched; the value is passed on
     * unchanged, even when null.
     */
    public static boolean avgLocalStorageSetItem(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return LocalStorageFileUtils.insertData(new LocalStorageBean(key, value));
    }

    public static boolean avgLocalStorageRemoveItem(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return LocalStorageFileUtils.deleteOne(key);
    }

    /**
     * An empty key and a missing entry both give "", so the engine cannot tell a missing item from
     * one stored as an empty string.
     */
    public static String avgLocalStorageGetItem(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        LocalStorageBean localStorageBean = LocalStorageFileUtils.queryOne(key);
        if (localStorageBean == null) {
            return "";
        } else {
            return localStorageBean.getValue();
        }
    }

    /**
     * Serializes every stored key/value bean with mGson, in the order queryAll returns them.
     */
    public static String avgLocalStorageAll() {
        List<LocalStorageBean> localStorageBeanList = LocalStorageFileUtils
                .queryAll();
        return mGson.toJson(localStorageBeanList);
    }

    /**
     * Runs until AvgPrefs reports the H5 storage as copied. It loads the home page through
     * WebViewBridge and, once a user key comes back, creates a WebViewHelper and initialises its
     * WebView. The callbacks here do no work of their own, and this method never sets the copied
     * flag.
     */
    public static void copyH5LocalStorage(final Activity activity) {
        if (!AvgPrefs.isHadCopyH5Storage()) {
            WebViewBridge bridge = new WebViewBridge(activity);
            bridge.loadHomeWithJsonCallback(new WebViewBridge.UserKeyCallback() {
                @Override
                public void onUserKey(final String userKey) {
                    try {
                        if (NTAvg.sPrintLog) {
                        }
                    } catch (Exception e) {

                    }
                    // The WebViewHelper is created through the handler, on the thread init ran on,
                    // because WebView objects must be created on the UI thread; without a handler
                    // the second step is skipped.
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    WebViewHelper view = new WebViewHelper(activity);
                                    view.initWebView(new WebViewHelper.UserKeyCallback() {
                                        @Override
                                        public void onUserKey(String userKey) {
                                            try {
                                                if (NTAvg.sPrintLog) {
                                                }
                                            } catch (Exception ignored) {

                                            }
                                        }
                                    });
                                } catch (Exception e) {

                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Builds the fixed status-500 save answer for a full disk, serialized directly rather than
     * wrapped by buildSimpleResponse.
     */
    public static String saveGameNoMemory() {
        SaveArchiveBean saveArchiveBean = new SaveArchiveBean();
        saveArchiveBean.setStatus(500);
        saveArchiveBean.setData("手机存储不足");
        return mGson.toJson(saveArchiveBean);
    }

    /**
     * Maps a resource URL to the name it is cached under, using the rules fileRequest and
     * httpRequest use, and deletes that file so the next request downloads it again. Returns false
     * for an empty URL or when no name can be derived; otherwise it returns true, even when a
     * deletion fails.
     */
    public static boolean avgFileDamaged(String urlEncodedFileName) {
        if (TextUtils.isEmpty(urlEncodedFileName)) {
            return false;
        }
        String fileName = "";
        // For a scene URL, the last path segment before any '?' becomes
        // scene_<id>_<segment>_<version>. Because of the > 1 test, a '?' at index 0 or 1 is
        // treated as absent.
        if (AppUtils.isSceneUrl(urlEncodedFileName)) {
            int slash = urlEncodedFileName.lastIndexOf("/");
            int question = urlEncodedFileName.lastIndexOf("?");
            String temp = "";
            if (question > 1) {
                temp = urlEncodedFileName.substring(slash + 1, question);
            } else {
                temp = urlEncodedFileName.substring(slash + 1);
            }
            fileName = "scene_" + mGameId + "_" + temp + "_" + mGameVersion;
        } else if (AppUtils.isConfigUrl(urlEncodedFileName)) {
            fileName = "config_" + mGameId + "_" + mGameVersion;
        } else if (urlEncodedFileName.contains("?fop=imageView/4/")) {
            try {
                int question = urlEncodedFileName.lastIndexOf("?");
                int index = 0;
                int index_x = 0;
                int index_y = 0;
                String params = urlEncodedFileName.substring(question);
                String path = urlEncodedFileName.substring(0, question);
                index = path.lastIndexOf("/");
                if (index > 1) {
                    String name = path.substring(index + 1);
                    index_x = params.indexOf("x/");
                    index_y = params.indexOf("/y");
                    name = name + "_" + params.substring(index_x + 2, index_y);
                    index_x = params.indexOf("y/");
                    index_y = params.indexOf("/w");
                    name = name + "_" + params.substring(index_x + 2, index_y);
                    fileName = name;
                }
            } catch (Exception e) {

            }
        } else {
            // Other URLs use the last path segment without the query string; a URL whose last '/'
            // is at index 0 or 1 yields no name.
            int question = urlEncodedFileName.lastIndexOf("?");
            String path = urlEncodedFileName;
            if (question > 1) {
                path = urlEncodedFileName.substring(0, question);
            }
            int slash = path.lastIndexOf("/");
            if (slash > 1) {
                fileName = path.substring(slash + 1);
            }
        }
        try {
            if (TextUtils.isEmpty(fileName)) {
                return false;
            }
            // Removes ".mp4" anywhere in the name, matching how getVideoUrl names its cached
            // videos.
            if (fileName.contains(".mp4")) {
                fileName = fileName.replace(".mp4", "");
            }
            StringBuilder builder = new StringBuilder(StorageUtils
                    .getGameResourceDir())
                    .append(
                            "/game/filedone/").append(fileName);
            File file = new File(builder.toString());
            if (file.exists()) {
                file.delete();
            }
            // fileRequest stores downloads without their extension, an mp3 as .avgmc1
            int dot = fileName.lastIndexOf(".");
            if (dot > 1) {
                String stored = fileName.endsWith(".mp3") ? fileName.replace(".mp3", ".avgmc1")
                        : fileName.substring(0, dot);
                new File(StorageUtils.getGameResourceDir() + "/game/filedone/" + stored).delete();
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Returns the list built by initGameInfo as JSON; after stopPreloadGame the bean is null, and
     * Gson then yields the string "null".
     */
    public static String avgPayMethod() {
        return mGson.toJson(mPayMethodBean);
    }

    /**
     * Stores the method id in NativePlayGameActivity.sPayType before handing the charge to the
     * registered pay listener; with no listener, only the id is stored.
     */
    public static void avgStartCharge(int type, String goodsId, int count) {
        NativePlayGameActivity.sPayType = type;
        if (NTAvg.mOnA13PayListener != null) {
            NTAvg.mOnA13PayListener.a(type, goodsId, count);
        }
    }

    public static void setLeftSlideExitGame(int isExit) {
        if (isExit == 1) {
            sCanLeftSlideBack = true;
        } else {
            sCanLeftSlideBack = false;
        }
    }

    /**
     * Accepts either a JSON object with a url field or a bare URL; a parse failure keeps the input
     * as the URL. It schedules a background download of the video 3 seconds later. It returns the
     * cached file name at once if that file already holds more than 10 bytes, and "" otherwise.
     */
    public static String getVideoUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            VideoUrlBean videoUrlBean = mGson.fromJson(url, VideoUrlBean.class);
            url = videoUrlBean.getUrl();
        } catch (Exception ignored) {
        }
        final String finalUrl = url;
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sPreloadPool != null) {
                        try {
                            sPreloadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs as type 1, so fileRequest downloads without ever
                                    // answering the engine; the timeout runnable is posted with a
                                    // 300,000 ms (5 minute) delay.
                                    String requestId = AppUtils.generateRequestId();
                                    TimeoutRunnable runnable = new TimeoutRunnable(requestId, 1, finalUrl);
                                    fileRequest(requestId, finalUrl, 1, runnable);
                                    if (mHandler != null) {
                                        mHandler.postDelayed(runnable, 5 * 60 * 1000);
                                    }
                                }
                            });
                        } catch (Exception ignored) {
                        }
                    }
                }
            }, 3000);
        }
        // ".../v/intro.mp4?t=1" becomes "intro.mp4" and then "intro". That name is returned only
        // when filedone/intro is larger than 10 bytes, so an empty or tiny file counts as not
        // cached.
        String fileName = "";
        int index = url.lastIndexOf("?");
        String temp = url;
        if (index > 1) {
            temp = url.substring(0, index);
        }
        index = temp.lastIndexOf("/");
        if (index > 1) {
            fileName = temp.substring(index + 1);
            if (fileName.contains(".mp4")) {
                fileName = fileName.replace(".mp4", "");
            }
            StringBuilder filePath = new StringBuilder(StorageUtils.getGameResourceDir())
                    .append("/game/filedone/")
                    .append(fileName);
            File file = new File(filePath.toString());
            long size = file.length();
            if (size > 10) {
                return fileName;
            }

        }
        return "";
    }

    /**
     * Writes one loading record, as avgGameFrameLog does, and schedules an upload once 30 records
     * have accumulated while online. The stored WebView core is prefixed to the engine info: core
     * "C" and info "E" give "C_E", and empty info gives just "C".
     */
    public static void reportLoading(String loadingLocation, String engineInfo, long loadingTime, long loadingEndTime) {
        mLoadingNum++;
        ReportLoadingBean.LoadingInfoBean loadingInfoBean = new ReportLoadingBean.LoadingInfoBean();
        if (TextUtils.isEmpty(engineInfo)) {
            loadingInfoBean.setEngineInfo(AvgPrefs.getWebviewCore());
        } else {
            StringBuilder builder = new StringBuilder(AvgPrefs.getWebviewCore());
            builder.append("_")
                    .append(engineInfo);
            loadingInfoBean.setEngineInfo(builder.toString());
        }
        loadingInfoBean.setLoadingLocation(loadingLocation);
        loadingInfoBean.setGameId(mGameId);
        loadingInfoBean.setEngineType(1);
        loadingInfoBean.setIsp(ClientInfoManager.getIsp());
        loadingInfoBean.setIp(ClientInfoManager.getIPAddress(sActivity));
        loadingInfoBean.setNetwork(ClientInfoManager.getNetWork());
        // loadingTime and loadingBeginTime both carry the start time. The end time is set only
        // when it is above 10, so 0 leaves it unset.
        loadingInfoBean.setLoadingTime(String.valueOf(loadingTime));
        loadingInfoBean.setLoadingBeginTime(String.valueOf(loadingTime));
        if (loadingEndTime > 10) {
            loadingInfoBean.setLoadingEndTime(String.valueOf(loadingEndTime));
        }
        loadingInfoBean.setAppUsedMemory(AppUtils.getUsedMemory());
        loadingInfoBean.setActiveMemory(AppUtils.getUsedMemory());
        loadingInfoBean.setTotalMemorySize(AppUtils.getTotalMemory());
        loadingInfoBean.setAvailableMemory(AppUtils.getAvailableMemory(sActivity));
        StorageUtils.appendLogInBackground(new Gson().toJson(loadingInfoBean), String.valueOf(System.currentTimeMillis()),
                StorageUtils.getLoadingDir());
        if (mLoadingNum >= 30) {
            if (NetWorkUtils.getNetWorkType(sActivity) != NetWorkUtils.NetWorkType.NONE) {
                mLoadingNum = 0;
                if (mHandler != null && mReportLoadingRunnable != null) {
                    mHandler.postDelayed(mReportLoadingRunnable, 2000);
                }
            }
        }
    }

    /**
     * Writes a crash entry for a non-empty message and sets doCrash; the entry is picked up later
     * by doCrash, not sent here.
     */
    public static void reportCrash(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            ReportCrashBean.CrashInfosBean reportCrashBean = new ReportCrashBean.CrashInfosBean();
            reportCrashBean.setCrashTime(String.valueOf(System.currentTimeMillis()));
            reportCrashBean.setEngineInfo(msg);
            reportCrashBean.setEngineType(1);
            reportCrashBean.setIsp(ClientInfoManager.getIsp());
            reportCrashBean.setIp(ClientInfoManager.getIPAddress(sActivity));
            reportCrashBean.setNetwork(ClientInfoManager.getNetWork());
            reportCrashBean.setAppUsedMemory(AppUtils.getUsedMemory());
            reportCrashBean.setActiveMemory(AppUtils.getUsedMemory());
            reportCrashBean.setTotalMemorySize(AppUtils.getTotalMemory());
            reportCrashBean.setAvailableMemory(AppUtils.getAvailableMemory(sActivity));
            StringBuilder appErrorInfo = new StringBuilder(AvgPrefs.getWebviewCore());
            // Extra crash text from WebView is cut to its first 5000 characters only when it is
            // longer than 5002, so a 5001- or 5002-character message is kept whole. "no info" is
            // appended in both branches, giving for example "C_Eno info".
            String extraMsg = WebView.getCrashExtraMessage(sActivity);
            if (!TextUtils.isEmpty(extraMsg)) {
                if (extraMsg.length() > 5002) {
                    extraMsg = extraMsg.substring(0, 5000);
                }
                appErrorInfo.append("_").append(extraMsg).append("no info");
            } else {
                appErrorInfo.append("_").append("no info");
            }
            reportCrashBean.setAppErrorInfo(appErrorInfo.toString());
            reportCrashBean.setGameId(mGameId);
            // Crash entries go through appendCrashLog directly, while frame and loading records go
            // through appendLogInBackground.
            StorageUtils.appendCrashLog(new Gson().toJson(reportCrashBean), String.valueOf(System.currentTimeMillis()));
            doCrash = true;
        }
    }

    /**
     * Reports the charge outcome to the engine as avgGameChargeFinished with an empty request id,
     * so it is not tied to any engine request.
     */
    public static void doPayFinish(boolean success) {
        if (success) {
            callBackToNative("avgGameChargeFinished", "", buildSimpleResponse(true));
        } else {
            callBackToNative("avgGameChargeFinished", "", buildSimpleResponse(false));
        }
    }

    /**
     * Reposted every 500 ms by the order-status callback while the order is still pending; the
     * handler purge in stopPreloadGame ends that loop.
     */
    private static Runnable mCheckRunnable;

    /**
     * Polls the pending order id stored in AvgPrefs and ignores an id that equals mLastOrderId, is
     * empty, or is "0". Every other call adds to checkNum, and at 20 the charge is reported as
     * failed. A status above 0 succeeds, 0 schedules another call after 500 ms, and below 0 fails
     * and clears the stored id. Setting mLastOrderId marks the order as settled, so later calls
     * skip it.
     */
    public static void checkOrderStatus() {
        mOrderId = AvgPrefs.getGas3Id();
        if (!mLastOrderId.equals(mOrderId) && !TextUtils.isEmpty(mOrderId) && !mOrderId.equals("0")) {
            checkNum++;
            if (checkNum >= 20) {
                AvgSdkUtils.doPayFinish(false);
                ToastUtils.getInstance().show("充值失败，请重新选择支付方式");
                mLastOrderId = AvgPrefs.getGas3Id();
            } else {
                StringBuilder url = new StringBuilder("http://api.example/avg-portal-api/charge/order/gas3/").append(mOrderId).
                        append("/status");
                HttpClient.getInstance().request(url.toString(), null, new HttpCallback<OrderStatusBean>() {
                    @Override
                    public void onResponse(OrderStatusBean bean) {
                        handleStatus(bean);
                    }

                    // A network failure only shows a toast: the engine gets no
                    // avgGameChargeFinished, and polling stops.
                    @Override
                    public void onFailure(String errorMessage) {
                        ToastUtils.getInstance().show("充值失败，请重新选择支付方式");
                    }

                    public void handleStatus(OrderStatusBean bean) {
                        if (bean != null && bean.getData() != null) {
                            if (bean.getData().getStatus() > 0) {
                                ToastUtils.getInstance().show("充值成功");
                                AvgSdkUtils.doPayFinish(true);
                                EventBus.getDefault()
                                        .post(new ChargeSuccessEvent());
                                mLastOrderId = AvgPrefs.getGas3Id();
                            } else if (bean.getData().getStatus() == 0) {
                                if (mHandler != null && mCheckRunnable != null) {
                                    mHandler.postDelayed(mCheckRunnable, 500);
                                }
                            } else {
                                AvgSdkUtils.doPayFinish(false);
                                mLastOrderId = AvgPrefs.getGas3Id();
                                AvgPrefs.clearGas3Id();
                                ToastUtils.getInstance().show("充值失败，请重新选择支付方式");
                            }
                        } else {
                            // A missing body or data also settles the order as failed but, unlike
                            // the negative-status branch, keeps the stored order id; the server
                            // message is shown when present.
                            mLastOrderId = AvgPrefs.getGas3Id();
                            AvgSdkUtils.doPayFinish(false);
                            if (bean != null && bean.getState() != null) {
                                ToastUtils.getInstance().show(bean.getState().getMessage());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Entry point for engine commands. A handler that computes a value synchronously stores it in
     * answer, which is wrapped by buildSimpleResponse and sent back under the same cmd and request
     * id. Handlers that reply themselves, or need no reply, leave answer null. Unknown commands
     * get a 4004 answer. Any exception, such as malformed JSON, is swallowed, and then the engine
     * gets no reply.
     */
    public static void cpp2SDKWithCmdHandler(final String cmd, String requestId, final String json) {
        // Nothing is handled or answered unless ShareConstants.IS_ENABLED is set; callBackToNative
        // checks the same flag.
        if (!ShareConstants.IS_ENABLED) {
            return;
        }
        Object answer = null;
        if (NTAvg.sPrintLog) {
        }
        try {
            if (!TextUtils.isEmpty(cmd)) {
                switch (cmd) {
                    case "avgHttpHandler":
                        avgHttpHandler(requestId, json);
                        break;
                    case "showLogin":
                        showLogin(requestId);
                        break;
                    // Shows login through the listener overload that takes no request id, then
                    // answers through updateToken, which sends both the login status and the
                    // updateToken reply. Without a listener there is no reply.
                    case "updateToken":
                        if (NTAvg.mOnShowLoginListener != null) {
                            NTAvg.mOnShowLoginListener.showLogin(new LoginCallback3() {
                                @Override
                                public void onLoginResult(boolean sendStatus) {
                                    updateToken(requestId);
                                }
                            });
                        }
                        break;
                    case "avgLog":
                        avgLog(json);
                        break;
                    case "avgGamePlayIsStarted":
                        answer = avgGamePlayIsStarted();
                        break;
                    case "avgGamePlayStart":
                        avgGamePlayStart();
                        break;
                    case "avgGamePlayLog":
                        // A non-string param is serialized again with mGson so the log always
                        // receives text; a missing param logs with an empty message.
                        PlayGameLogBean playGameLogBean = mGson.fromJson(json, PlayGameLogBean.class);
                        if (playGameLogBean != null) {
                            if (playGameLogBean.getParam() != null && !TextUtils.isEmpty(String.valueOf(playGameLogBean.getParam()))) {
                                if (playGameLogBean.getParam() instanceof String) {
                                    avgGamePlayLog(playGameLogBean.getId(), playGameLogBean.getName(), String.valueOf(playGameLogBean.getParam()));
                                } else {
                                    avgGamePlayLog(playGameLogBean.getId(), playGameLogBean.getName(), mGson.toJson(playGameLogBean.getParam()));
                                }
                            } else {
                                avgGamePlayLog(playGameLogBean.getId(), playGameLogBean.getName(), "");
                            }

                        }
                        break;
                    case "avgGameFrameLog":
                        // When sNewLocalStorage is 0 and the data pool exists, the work is queued
                        // on the single data thread; otherwise it runs on the caller's thread.
                        // Frame logs need no reply either way.
                        if (NTAvg.sNewLocalStorage == 0 && sDataOperatingPool != null) {
                            sDataOperatingPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        GameFrameBean gameFrameBean = mGson.fromJson(json, GameFrameBean.class);
                                        if (gameFrameBean != null) {
                                            avgGameFrameLog(gameFrameBean.getFrameTime(), gameFrameBean.getSceneId()
                                                    , gameFrameBean.getSceneName(), gameFrameBean.getCurrentLine(), gameFrameBean.getEngineInfo());
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        } else {
                            GameFrameBean gameFrameBean = mGson.fromJson(json, GameFrameBean.class);
                            if (gameFrameBean != null) {
                                avgGameFrameLog(gameFrameBean.getFrameTime(), gameFrameBean.getSceneId()
                                        , gameFrameBean.getSceneName(), gameFrameBean.getCurrentLine(), gameFrameBean.getEngineInfo());
                            }
                        }

                        break;
                    case "avgGamePlayerExitFullScreen":
                        avgGamePlayerExitFullScreen();
                        break;
                    case "avgGamePlayerShowRecharge":
                        avgGamePlayerShowRecharge(json);
                        break;
                    case "avgGamePlayerShowPlatformMenu":
                        EventBus.getDefault().post(new GameInfoRefreshEvent());
                        break;
                    case "avgGameLoadFinished":
                        EventBus.getDefault().post(new GameLoadFinishedEvent());
                        break;
                    case "avgPayMethod":
                        answer = avgPayMethod();
                        break;
                    case "avgStartCharge":
                        A13PayParamBean a13PayParamBean = mGson.fromJson(json, A13PayParamBean.class);
                        if (a13PayParamBean != null) {
                            // The charge is started on sActivity's UI thread. A null bean starts
                            // nothing and sends nothing back.
                            sActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    avgStartCharge(a13PayParamBean.getPayMethodId(),
                                            a13PayParamBean.getGoodsId(),
                                            a13PayParamBean.getNumber());
                                }
                            });
                        }
                        break;
                    case "preloadResource":
                        // Preloading runs only when NTAvg.sPreLoad is not negative, 1.5 seconds
                        // later on the preload pool; no answer is sent to the engine.
                        if (NTAvg.sPreLoad >= 0) {
                            final NativePreloadBean nativePreloadBean = mGson.fromJson(json, NativePreloadBean.class);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (sPreloadPool != null) {
                                        try {
                                            sPreloadPool.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (nativePreloadBean != null && nativePreloadBean.getUrls() != null) {
                                                        preloadFile(nativePreloadBean.getUrls());
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            }, 1500);
                        }
                        break;
                    case "setLeftSlideExitGame":
                        // A null bean makes getIsExit throw; the exception is swallowed and the
                        // flag stays as it was.
                        LeftSlideBackBean leftSlideBackBean = mGson.fromJson(json, LeftSlideBackBean.class);
                        int isExit = leftSlideBackBean.getIsExit();
                        setLeftSlideExitGame(isExit);
                        break;
                    case "getVideoUrl":
                        // The raw argument goes to getVideoUrl, which accepts both JSON and a bare
                        // URL.
                        answer = getVideoUrl(json);
                        break;
                    case "avgFileDamaged":
                        // answer holds the Boolean from avgFileDamaged, so the engine receives
                        // true or false in the response.
                        FileDamagedBean fileDamagedBean = mGson.fromJson(json, FileDamagedBean.class);
                        answer = avgFileDamaged(fileDamagedBean.getUrl());
                        break;
                    case "avgStartShare":
                        ShareParamBean shareParamBean = mGson.fromJson(json, ShareParamBean.class);
                        if (shareParamBean != null) {
                            if (!TextUtils.isEmpty(shareParamBean.getImg())) {
                                EventBus.getDefault()
                                        .post(new ShareImageEvent(shareParamBean.getImg(), requestId));
                            }
                        }
                        break;
                    case "openNativeAppStore":
                        VideoUrlBean videoUrlBean = mGson.fromJson(json, VideoUrlBean.class);
                        if (videoUrlBean != null) {
                            EventBus.getDefault()
                                    .post(new OpenAppStoreEvent(videoUrlBean.getUrl()));
                        }
                        break;
                    case "avgStartAD":
                        // The request id is saved so showRewardVideoAdResult can answer it later.
                        // Any type other than 1 goes straight to showRewardVideoAdResult with
                        // result code 4, and no ad is shown. Type 1 posts an AdEvent for the host,
                        // provided the request id is not empty.
                        ShareParamBean adParamBean = mGson.fromJson(json, ShareParamBean.class);
                        if (adParamBean != null) {
                            sVideoAdRequestId = requestId;
                        }
                        if (adParamBean != null && adParamBean.getType() != 1) {
                            showRewardVideoAdResult(null, adParamBean.getId(), 4, adParamBean.getType());
                        } else {
                            if (adParamBean != null && !TextUtils.isEmpty(requestId)) {
                                EventBus.getDefault()
                                        .post(new AdEvent(requestId, adParamBean.getType()));
                            }
                        }
                        break;
                    case "getFileWithSpecialName":
                        // Uses the same queuing rule as the storage commands;
                        // getFileWithSpecialName always sends its own answer.
                        if (NTAvg.sNewLocalStorage == 0 && sDataOperatingPool != null) {
                            sDataOperatingPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        getFileWithSpecialName(requestId, json);
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        } else {
                            getFileWithSpecialName(requestId, json);
                        }
                        break;
                    case "getAppInfo":
                        // App info is already a JSON string, so the engine receives it as a string
                        // inside the response.
                        answer = buildAppInfo();
                        break;
                    case "avgExitGame":
                        EventBus.getDefault()
                                .post(new BackPressEvent());
                        break;
                    case "closeCocosEngineFinish":
                        EventBus.getDefault()
                                .post(new CloseEngineEvent());
                        break;
                    // On the data thread, the result is sent directly from that thread; inline, it
                    // becomes answer. A null bean sends nothing in either case.
                    case "saveGameToLocalStorage":
                        if (NTAvg.sNewLocalStorage == 0 && sDataOperatingPool != null) {
                            sDataOperatingPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SavePlayRecordBean saveBean = mGson.fromJson(json, SavePlayRecordBean.class);
                                        String result = null;
                                        if (saveBean != null) {
                                            result = saveGameToLocalStorage(saveBean.getSaveId(), saveBean.getImage(), saveBean.getSave(), saveBean.getSaveName(),
                                                    saveBean.getIsAuto(), saveBean.getIsZip(), saveBean.getCreateTime(), saveBean.getModifyTime(), saveBean.getIndex());
                                        }
                                        if (result != null) {
                                            callBackToNative(cmd, requestId, buildSimpleResponse(result));
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        } else {
                            SavePlayRecordBean saveBean = mGson.fromJson(json, SavePlayRecordBean.class);
                            if (saveBean != null) {
                                answer = saveGameToLocalStorage(saveBean.getSaveId(), saveBean.getImage(), saveBean.getSave(), saveBean.getSaveName(),
                                        saveBean.getIsAuto(), saveBean.getIsZip(), saveBean.getCreateTime(), saveBean.getModifyTime(), saveBean.getIndex());
                            }
                        }
                        break;
                    case "getGameSaveList":
                        if (NTAvg.sNewLocalStorage == 0 && sDataOperatingPool != null) {
                            sDataOperatingPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String result = getGameSaveList();
                                        if (result != null) {
                                            callBackToNative(cmd, requestId, buildSimpleResponse(result));
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        } else {
                            answer = getGameSaveList();
                        }
                        break;
                    case "getGameSave":
                        if (NTAvg.sNewLocalStorage == 0 && sDataOperatingPool != null) {
                            sDataOperatingPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        GetSaveInfoBean getSaveInfoBean = mGson.fromJson(json, GetSaveInfoBean.class);
                                        String result = getGameSave(getSaveInfoBean.getSaveId());
                                        if (result != null) {
                                            callBackToNative(cmd, requestId, buildSimpleResponse(result));
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        } else {
                            GetSaveInfoBean getSaveInfoBean = mGson.fromJson(json, GetSaveInfoBean.class);
                            answer = getGameSave(getSaveInfoBean.getSaveId());
                        }
                        break;
                    case "avgLocalStorageSetItem":
                        if (NTAvg.sNewLocalStorage == 0 && sDataOperatingPool != null) {
                            sDataOperatingPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The boolean result is boxed, so it is never null here,
                                        // and a queued set that completes always replies.
                                        LocalStorageParam localStorageParam = mGson.fromJson(json, LocalStorageParam.class);
                                        Boolean result = avgLocalStorageSetItem(localStorageParam.getKey(), localStorageParam.getValue());
                                        if (result != null) {
                                            callBackToNative(cmd, requestId, buildSimpleResponse(result));
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        } else {
                            LocalStorageParam localStorageParam = mGson.fromJson(json, LocalStorageParam.class);
                            answer = avgLocalStorageSetItem(localStorageParam.getKey(), localStorageParam.getValue());
                        }
                        break;
                    case "avgLocalStorageGetItem":
                        // The extra try guards parsing; an exception here ends the command without
                        // an answer, just as the outer catch does.
                        try {
                            if (NTAvg.sNewLocalStorage == 0 && sDataOperatingPool != null) {
                                sDataOperatingPool.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            LocalStorageParam localStorageParam = mGson.fromJson(json, LocalStorageParam.class);
                                            String result = avgLocalStorageGetItem(localStorageParam.getKey());
                                            if (result != null) {
                                                callBackToNative(cmd, requestId, buildSimpleResponse(result));
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                            } else {
                                LocalStorageParam localStorageParam = mGson.fromJson(json, LocalStorageParam.class);
                                answer = avgLocalStorageGetItem(localStorageParam.getKey());
                            }
                        } catch (Exception e) {

                        }
                        break;
                    case "avgLocalStorageRemoveItem":
                        try {
                            if (NTAvg.sNewLocalStorage == 0 && sDataOperatingPool != null) {
                                sDataOperatingPool.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            LocalStorageParam localStorageParam = mGson.fromJson(json, LocalStorageParam.class);
                                            Boolean result = avgLocalStorageRemoveItem(localStorageParam.getKey());
                                            if (result != null) {
                                                callBackToNative(cmd, requestId, buildSimpleResponse(result));
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                            } else {
                                LocalStorageParam localStorageParam = mGson.fromJson(json, LocalStorageParam.class);
                                answer = avgLocalStorageRemoveItem(localStorageParam.getKey());
                            }
                        } catch (Exception e) {

                        }
                        break;
                    case "reportLoading":
                        if (NTAvg.sNewLocalStorage == 0 && sDataOperatingPool != null) {
                            sDataOperatingPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        EngineLoadingBean engineLoadingBean = mGson.fromJson(json, EngineLoadingBean.class);
                                        if (engineLoadingBean != null) {
                                            reportLoading(engineLoadingBean.getLocation(), engineLoadingBean.getInfo(), engineLoadingBean.getStartTime(), engineLoadingBean.getEndTime());
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        } else {
                            EngineLoadingBean engineLoadingBean = mGson.fromJson(json, EngineLoadingBean.class);
                            if (engineLoadingBean != null) {
                                reportLoading(engineLoadingBean.getLocation(), engineLoadingBean.getInfo(), engineLoadingBean.getStartTime(), engineLoadingBean.getEndTime());
                            }
                        }
                        break;
                    case "reportCrash":
                        reportCrash(json);
                        break;
                    // Only calls avgUpdateLoginStatus; answer stays null, so this branch sends no
                    // reply.
                    case "avgUpdateLoginStatus":
                        avgUpdateLoginStatus();
                        break;
                    default:
                        // An unknown command is answered with code 4004, and the method returns
                        // before the shared reply step.
                        callBackToNative(cmd, requestId, buildNoMethodResponse(""));
                        return;
                }
                // One reply for every branch that produced a value; queued branches reply from
                // their own thread.
                if (answer != null) {
                    callBackToNative(cmd, requestId, buildSimpleResponse(answer));
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Forwards a reply to the engine through AVGHelper.SDK2CppCommendApi when the feature flag is
     * on. For avgHttpHandler replies it then removes the request's timeout, so TimeoutRunnable no
     * longer finds it registered and sends no second, failing answer.
     */
    public static void callBackToNative(String tag, String requestId, String response) {
        try {
            if (ShareConstants.IS_ENABLED) {
                if (NTAvg.sPrintLog) {
                }
                AVGHelper.SDK2CppCommendApi(tag, requestId, response);
                if ("avgHttpHandler".equals(tag)) {
                    removeTimeOutRunnable(requestId);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Registers the timeout before starting the request, so even a cache hit answered
     * synchronously finds and removes it. GET requests whose URL contains both "fp" and "/file" go
     * through fileRequest as type 0; all others go through httpRequest. Empty data sends nothing.
     */
    public static void avgHttpHandler(String requestId, String data) {
        if (!TextUtils.isEmpty(data)) {
            HttpParamBean httpParamBean = mGson.fromJson(data, HttpParamBean.class);
            TimeoutRunnable runnable = new TimeoutRunnable(requestId, 0, httpParamBean.getUrl());
            mTimeoutRunnableList.add(runnable);
            if (httpParamBean.getMethod().toLowerCase().equals("get")
                    && httpParamBean.getUrl().contains("fp") &&
                    httpParamBean.getUrl().contains("/file")) {
                fileRequest(requestId, httpParamBean.getUrl(), 0, runnable);
            } else {
                httpRequest(requestId, httpParamBean, mGameId, mGameVersion);
            }
            // Posted after the request starts. If the answer has already come, the list entry is
            // gone, and run() does nothing when it fires after getTimeout milliseconds.
            mHandler.postDelayed(runnable, httpParamBean.getTimeout());
        }
    }

    /**
     * Answers engine HTTP requests. A scene or config URL is first looked up in filedone and
     * answered with its path, urlType 0, when the cached file is larger than 10 bytes. For
     * example, a scene URL ending in /intro?v=2 for game 7, version 3 maps to scene_7_intro_3.
     * Otherwise the request is sent with the bean's method.
     */
    public static void httpRequest(final String requestId, HttpParamBean bean, int gameId, final int gameVersion) {
        final AvgHttpCallBackBean avgHttpCallBackBean = new AvgHttpCallBackBean();
        avgHttpCallBackBean.setRequestId(requestId);
        final AvgHttpCallBackBean.StateBean stateBean = new AvgHttpCallBackBean.StateBean();
        avgHttpCallBackBean.setState(stateBean);
        String url = bean.getUrl();
        String fileName = "";
        if (AppUtils.isSceneUrl(url)) {
            int slash = url.lastIndexOf("/");
            int question = url.lastIndexOf("?");
            String temp = "";
            if (question > 1) {
                temp = url.substring(slash + 1, question);
            } else {
                temp = url.substring(slash + 1);
            }
            fileName = "scene_" + mGameId + "_" + temp + "_" + mGameVersion;
        } else if (AppUtils.isConfigUrl(url)) {
            fileName = "config_" + mGameId + "_" + mGameVersion;
        }
        StringBuilder builder = new StringBuilder(StorageUtils.getGameResourceDir())
                .append("/game/filedone/")
                .append(fileName);
        File file = new File(builder.toString());
        // A missing file has length 0, so the > 10 test also covers absence. A URL that is neither
        // scene nor config leaves fileName empty and always goes to the network.
        if (!TextUtils.isEmpty(fileName) && file.length() > 10) {
            stateBean.setCode(200);
            stateBean.setMessage("成功");
            avgHttpCallBackBean.setUrlType(0);
            avgHttpCallBackBean.setPath(fileName);
            callBackToNative("avgHttpHandler", requestId, mGson.toJson(avgHttpCallBackBean));
        } else {
            // Only onFailureEngine and the four-argument onResponse answer the engine; onFailure
            // does nothing here.
            HttpCallback callback = new HttpCallback<HttpResponseBean>() {
                @Override
                public void onResponse(HttpResponseBean bean) {
                    // The engine is answered once, by onResponse(data, url, code, message).
                }

                @Override
                public void onFailure(String errorMessage) {
                }

                // Passes the client's failure code and message straight to the engine.
                @Override
                public void onFailureEngine(int state, String errorMessage) {
                    super.onFailureEngine(state, errorMessage);
                    stateBean.setCode(state);
                    stateBean.setMessage(errorMessage);
                    callBackToNative("avgHttpHandler", requestId, mGson.toJson(avgHttpCallBackBean));
                }

                // Scene and config bodies are written into the done directory and answered by
                // path, with urlType 0 and no inline response. Any other body, or an empty one, is
                // returned inline with urlType 1. The server's code and message are passed through
                // in both cases.
                @Override
                public void onResponse(String data, String url, int code, String message) {
                    super.onResponse(data, url, code, message);
                    String fileName = "";
                    if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(url)) {
                        if (AppUtils.isSceneUrl(url)) {
                            int question = url.lastIndexOf("?");
                            String filePath = url;
                            if (question > 1) {
                                filePath = url.substring(0, question);
                            }
                            int index = filePath.lastIndexOf("/");
                            String urlFileName = filePath;
                            if (index != -1) {
                                if (index + 1 < filePath.length()) {
                                    try {
                                        urlFileName = filePath.substring(index + 1);
                                    } catch (Exception e) {

                                    }
                                }
                            }
                            StringBuilder writePath = new StringBuilder();
                            writePath.append(DownloadPaths.getDoneDir())
                                    .append(File.separator).append("scene_")
                                    .append(gameId).append("_").append(urlFileName)
                                    .append("_")
                                    .append(gameVersion);
                            AppUtils.writeFile(writePath.toString(), data);
                            fileName = "scene_" + gameId + "_" + urlFileName + "_" + gameVersion;
                            if (NTAvg.mOnDataOperateListener != null) {
                                NTAvg.mOnDataOperateListener.onFileDownloaded(fileName,
                                        String.valueOf(AvgSdkUtils.mGameId));
                            }

                        } else if (AppUtils.isConfigUrl(url)) {
                            StringBuilder writePath = new StringBuilder();
                            writePath.append(DownloadPaths.getDoneDir())
                                    .append(File.separator).append("config_")
                                    .append(gameId).append("_")
                                    .append(gameVersion);
                            AppUtils.writeFile(writePath.toString(), data);
                            fileName = "config_" + gameId + "_" + mGameVersion;
                            if (NTAvg.mOnDataOperateListener != null) {
                                NTAvg.mOnDataOperateListener.onFileDownloaded(fileName,
                                        String.valueOf(gameId));
                            }

                        }
                    }
                    avgHttpCallBackBean.setPath(fileName);
                    avgHttpCallBackBean.setUrlType(TextUtils.isEmpty(fileName) ? 1 : 0);
                    avgHttpCallBackBean.setResponse(TextUtils.isEmpty(fileName) ? data : null);
                    stateBean.setCode(code);
                    stateBean.setMessage(message);
                    callBackToNative("avgHttpHandler", requestId, mGson.toJson(avgHttpCallBackBean));
                }

                // Writes scene and config bodies to the done directory as onResponse does, but
                // always returns the body inline with urlType 1; a null bean sends only the
                // request id and an empty state.
                public void handleResponse(HttpResponseBean bean) {
                    if (bean != null) {
                        if (!TextUtils.isEmpty(bean.getOriginalData()) && !TextUtils.isEmpty(bean.getUrl())) {
                            String fileName = bean.getUrl();
                            if (AppUtils.isSceneUrl(bean.getUrl())) {
                                int question = bean.getUrl().lastIndexOf("?");
                                if (question > 1) {
                                    fileName = fileName.substring(0, question);
                                }
                                int index = fileName.lastIndexOf("/");
                                if (index != -1) {
                                    if (index + 1 < fileName.length()) {
                                        try {
                                            fileName = fileName.substring(index + 1);
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                                StringBuilder writePath = new StringBuilder();
                                writePath.append(DownloadPaths.getDoneDir())
                                        .append(File.separator).append("scene_")
                                        .append(gameId).append("_").append(fileName)
                                        .append("_")
                                        .append(gameVersion);
                                AppUtils.writeFile(writePath.toString(), bean.getOriginalData());
                                if (NTAvg.mOnDataOperateListener != null) {
                                    NTAvg.mOnDataOperateListener.onFileDownloaded("scene_" + gameId + "_" + fileName + "_" + gameVersion,
                                            String.valueOf(AvgSdkUtils.mGameId));
                                }

                            } else if (AppUtils.isConfigUrl(bean.getUrl())) {
                                StringBuilder writePath = new StringBuilder();
                                writePath.append(DownloadPaths.getDoneDir())
                                        .append(File.separator).append("config_")
                                        .append(gameId).append("_")
                                        .append(gameVersion);
                                AppUtils.writeFile(writePath.toString(), bean.getOriginalData());
                                if (NTAvg.mOnDataOperateListener != null) {
                                    NTAvg.mOnDataOperateListener.onFileDownloaded("config_" + gameId + "_" + gameVersion,
                                            String.valueOf(gameId));
                                }
                            }
                        }
                        avgHttpCallBackBean.setResponse(bean.getOriginalData());
                        avgHttpCallBackBean.setUrlType(1);
                        stateBean.setCode(bean.getCode());
                        stateBean.setMessage(bean.getMessage());
                    }
                    callBackToNative("avgHttpHandler", requestId, mGson.toJson(avgHttpCallBackBean));
                }
            };
            // GET sends the params JSON as the header map. POST to a URL containing both "new" and
            // "fp" uses postWithHeaders with the param type and the headers JSON. An unknown
            // method sends nothing, so the timeout gives the answer.
            switch (bean.getMethod().toLowerCase()) {
                case "get":
                    HashMap<String, String> headerMap = getMap(bean.getParams());
                    HttpClient.getInstance().request(bean.getUrl(), headerMap, callback);
                    break;
                case "post":
                    if (bean.getUrl().contains("new") && bean.getUrl().contains("fp")) {
                        HttpClient.getInstance().postWithHeaders(bean.getUrl(), bean.getParamtype(),
                                getMap(bean.getHeaders()), bean.getParams(), callback);
                    } else {
                        HttpClient.getInstance().post(bean.getUrl(), bean.getParams(), callback);
                    }
                    break;
                case "put":
                    HttpClient.getInstance().put(bean.getUrl(), bean.getParams(), callback);
                    break;
                case "delete":
                    HttpClient.getInstance().delete(bean.getUrl(), bean.getParams(), callback);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Parses a JSON object of string pairs; null or empty input gives an empty map.
     */
    public static HashMap<String, String> getMap(String json) {
        HashMap<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(json)) {
            map = mGson.fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
        }
        return map;
    }

    /**
     * Serves a file URL from the cache or downloads it. Type 0 answers the engine; types 1 (video)
     * and 2 (preload) never do, and type 2 also keeps existing files on rename and failure. The
     * cache is checked by exact name, then by the .avgmc1 name for .mp3, then by the name without
     * its extension: ".../a/bgm.mp3?x=1" tries bgm.mp3 then bgm.avgmc1, and ".../a/bg.png" tries
     * bg.png then bg.
     */
    public static void fileRequest(final String requestId, final String url, final int type, TimeoutRunnable runnable) {
        if (NTAvg.sAppType == 2) {
            TEMP_FILEPATH = DownloadPaths.getTempDir();
            DONE_FILEPATH = DownloadPaths.getDoneDir();
        }
        final AvgHttpCallBackBean avgHttpCallBackBean = new AvgHttpCallBackBean();
        avgHttpCallBackBean.setRequestId(requestId);
        avgHttpCallBackBean.setUrlType(0);
        final AvgHttpCallBackBean.StateBean stateBean = new AvgHttpCallBackBean.StateBean();
        avgHttpCallBackBean.setState(stateBean);
        String fileName = "";
        String temp = url;
        // Image-view URLs are cached as name_x_y, built the same way as in avgFileDamaged.
        if (url.contains("?fop=imageView/4/")) {
            int index = 0;
            int index_x = 0;
            int index_y = 0;
            try {
                index = url.lastIndexOf("?");
                String params = url.substring(index);
                String path = url.substring(0, index);
                index = path.lastIndexOf("/");
                if (index > 1) {
                    temp = path.substring(index + 1);
                    index_x = params.indexOf("x/");
                    index_y = params.indexOf("/y");
                    temp = temp + "_" + params.substring(index_x + 2, index_y);
                    index_x = params.indexOf("y/");
                    index_y = params.indexOf("/w");
                    temp = temp + "_" + params.substring(index_x + 2, index_y);
                    fileName = temp;
                }
            } catch (Exception e) {

            }
        } else {
            int index = url.lastIndexOf("?");
            if (index > 1) {
                temp = url.substring(0, index);
            }
            index = temp.lastIndexOf("/");
            if (index > 1) {
                fileName = temp.substring(index + 1);
            }
        }
        StringBuilder builder = new StringBuilder(StorageUtils.getGameResourceDir())
                .append("/game/filedone/")
                .append(fileName);
        File file = new File(builder.toString());
        // Any non-empty cached file counts as a hit here, unlike httpRequest's rule of more than
        // 10 bytes.
        if (!TextUtils.isEmpty(fileName) && file.length() > 0) {
            stateBean.setCode(200);
            stateBean.setMessage("成功");
            avgHttpCallBackBean.setPath(fileName);
            if (type == 0) {
                callBackToNative("avgHttpHandler", requestId, mGson.toJson(avgHttpCallBackBean));
            }
        } else {
            if (!TextUtils.isEmpty(fileName) && fileName.endsWith(".mp3")) {
                String mcFileName = fileName.replace(".mp3", ".avgmc1");
                builder = new StringBuilder(StorageUtils.getGameResourceDir())
                        .append("/game/filedone/")
                        .append(mcFileName);
                file = new File(builder.toString());
                if (!TextUtils.isEmpty(mcFileName) && file.length() > 0) {
                    stateBean.setCode(200);
                    stateBean.setMessage("成功");
                    avgHttpCallBackBean.setPath(mcFileName);
                    if (type == 0) {
                        callBackToNative("avgHttpHandler", requestId, mGson.toJson(avgHttpCallBackBean));
                    }
                    return;
                }

            } else if (!TextUtils.isEmpty(fileName) && fileName.contains(".")) {
                int index = fileName.lastIndexOf(".");
                // A dot at index 0 or 1 is not stripped, so "a.png" is looked up only as "a.png".
                if (index > 1) {
                    // downloaded files are stored without their extension
                    fileName = fileName.substring(0, index);
                }
                builder = new StringBuilder(StorageUtils.getGameResourceDir())
                        .append("/game/filedone/")
                        .append(fileName);
                file = new File(builder.toString());
                if (!TextUtils.isEmpty(fileName) && file.length() > 0) {
                    stateBean.setCode(200);
                    stateBean.setMessage("成功");
                    avgHttpCallBackBean.setPath(fileName);
                    if (type == 0) {
                        callBackToNative("avgHttpHandler", requestId, mGson.toJson(avgHttpCallBackBean));
                    }
                    return;
                }
            }
            // With no cached copy, the task is added to both in-flight lists before submission, so
            // preloadFile sees the URL at once, and it is attached to the timeout runnable when
            // there is one. If the pool is null after stopPreloadGame, submit throws and the error
            // is swallowed.
            DownloadTask downloadTask = new DownloadTask(url, avgHttpCallBackBean, stateBean, type, requestId);
            mTaskingList.add(downloadTask);
            mTaskingUrlList.add(url);
            if (runnable != null) {
                runnable.setDownloadTask(downloadTask);
            }
            try {
                pool.submit(downloadTask, type);
            } catch (Exception e) {

            }
        }
    }

    /**
     * One download from a URL into the temp directory, with up to 3 attempts, then renamed into
     * the done directory; it answers the engine only for type 0.
     */
    public static class DownloadTask extends Thread {
        public String url;
        public AvgHttpCallBackBean callBean;
        public AvgHttpCallBackBean.StateBean stateBean;
        public int type;
        public String requestId;

        public DownloadTask(String urlPath, AvgHttpCallBackBean bean, AvgHttpCallBackBean.StateBean state,
                            int downloadType, String requestId) {
            url = urlPath;
            callBean = bean;
            stateBean = state;
            type = downloadType;
            this.requestId = requestId;
        }

        /**
         * fileName is the last URL path segment without the query; savedName is the name after
         * run() applies its extension rules.
         */
        String fileName = "";
        String savedName = "";
        /**
         * The retry loop ends when retryCount reaches 3; success and stopPreloadGame both set it
         * to 3 directly.
         */
        int retryCount = 0;
        boolean running = false;
        /**
         * Kept as fields so destroy() can close the stream from another thread.
         */
        InputStream inputStream;
        HttpURLConnection connection;

        /**
         * Unless type is 2, deletes both the temp file and any done file that carries the URL's
         * file name, then closes the stream; exceptions are swallowed.
         */
        public void destroy() {
            try {
                running = false;
                if (type != 2) {
                    File file = new File(TEMP_FILEPATH + File.separator + fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                    File doneFile = new File(DONE_FILEPATH + File.separator + fileName);
                    if (doneFile.exists()) {
                        doneFile.delete();
                    }
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
        }

        /**
         * Each attempt opens a new connection, presizes the temp file to the reported length and
         * copies the body in 4096-byte chunks. An attempt succeeds only when the byte count equals
         * the Content-Length; the file is then named by content type and moved to the done
         * directory. After three failed attempts, a type 0 task answers -1.
         */
        @Override
        public void run() {
            String path = "";
            String gameId = String.valueOf(AvgSdkUtils.mGameId);
            try {
                while (retryCount < 3 && !interrupted()) {
                    running = true;
                    RandomAccessFile randomAccessFile = null;
                    try {
                        long downloadedSize = 0;
                        URL fileUrl = new URL(url);
                        connection = (HttpURLConnection) fileUrl.openConnection();
                        // Connect timeout is 5 * 100 * 1000 = 500,000 ms, and read timeout
                        // 1,000,000 ms.
                        connection.setConnectTimeout(5 * 100 * 1000);
                        connection.setReadTimeout(10 * 100 * 1000);
                        // Identity encoding keeps the body uncompressed, so getContentLength
                        // matches the number of bytes read.
                        connection.setRequestProperty("Accept-Encoding", "identity");
                        if (url.contains("?")) {
                            path = url.substring(0, url.indexOf("?"));
                        } else {
                            path = url;
                        }
                        fileName = path.substring(path.lastIndexOf("/") + 1);
                        long contentLength = connection.getContentLength();
                        isFolderExist();
                        String filePath = new StringBuilder(TEMP_FILEPATH).append(File.separator).append(fileName).toString();
                        randomAccessFile = new RandomAccessFile(filePath, "rwd");
                        // The temp file is sized to contentLength before writing, and the copy
                        // writes sequentially from offset 0.
                        randomAccessFile.setLength(contentLength);
                        inputStream = connection.getInputStream();
                        byte[] buffer = new byte[4096];
                        int readsize = 0;
                        // Copying stops early when NTAvg.IS_PLAYING turns false or the thread is
                        // interrupted; the size check below then fails the attempt.
                        while ((readsize = inputStream.read(buffer)) != -1 && NTAvg.IS_PLAYING) {
                            if (interrupted()) {
                                break;
                            }
                            randomAccessFile.write(buffer, 0, readsize);
                            downloadedSize = downloadedSize + readsize;
                        }
                        savedName = fileName;
                        boolean result = false;
                        // Audio content types give .avgmc1: "bgm.mp3" becomes "bgm.avgmc1",
                        // "track" becomes "track.avgmc1", and other audio extensions stay as they
                        // are. Any other type, or no type, drops the extension when its dot is
                        // past index 1, so "bg.png" becomes "bg".
                        if (contentLength == downloadedSize) {
                            String contentType = connection.getHeaderField("Content-Type");
                            if (!TextUtils.isEmpty(contentType)) {
                                if (contentType.contains("audio/mpeg") || contentType.contains("audio/mpeg3") ||
                                        contentType.contains("audio/mp3") || contentType.contains("audio/x-mpeg-3")
                                        || contentType.contains("audio/x-mpeg")) {
                                    if (!fileName.contains(".")) {
                                        savedName = fileName + ".avgmc1";
                                    } else {
                                        if (fileName.endsWith(".mp3")) {
                                            savedName = fileName.replace(".mp3", ".avgmc1");
                                        }
                                    }
                                } else {
                                    if (fileName.contains(".")) {
                                        int position = fileName.lastIndexOf(".");
                                        if (position > 1) {
                                            savedName = fileName.substring(0, position);
                                        }
                                    }
                                }
                            } else {
                                if (fileName.contains(".")) {
                                    int position = fileName.lastIndexOf(".");
                                    if (position > 1) {
                                        savedName = fileName.substring(0, position);
                                    }
                                }
                            }
                            result = RenameFile(fileName, savedName, type);
                        }
                        // Success also needs NTAvg.IS_PLAYING to be true; setting retryCount to 3
                        // ends the loop. onFileDownloaded gets the URL's file name, not savedName.
                        if (result && NTAvg.IS_PLAYING) {
                            stateBean.setCode(200);
                            stateBean.setMessage("成功");
                            callBean.setPath(savedName);
                            retryCount = 3;
                            if (NTAvg.mOnDataOperateListener != null) {
                                NTAvg.mOnDataOperateListener.onFileDownloaded(fileName,
                                        gameId);
                            }
                        } else {
                            // A failed attempt deletes partial files and clears the path; only the
                            // third failure answers the engine.
                            destroy();
                            retryCount++;
                            callBean.setPath(null);
                            stateBean.setCode(-1);
                            stateBean.setMessage("失败");
                        }
                        if (retryCount >= 3) {
                            if (type == 0) {
                                if (stateBean.getCode() == -1) {
                                }
                                callBackToNative("avgHttpHandler", requestId, mGson.toJson(callBean));
                            }
                        }
                    } catch (Exception e) {
                        destroy();
                        retryCount++;
                        callBean.setPath(null);
                        stateBean.setCode(-1);
                        stateBean.setMessage("失败");
                        if (retryCount >= 3) {
                            if (type == 0) {
                                if (stateBean.getCode() == -1) {
                                }
                                callBackToNative("avgHttpHandler", requestId, mGson.toJson(callBean));
                            }
                        }
                    } finally {
                        // Runs after every attempt, including one followed by a retry, and also
                        // closes the file, stream and connection.
                        mTaskingList.remove(this);
                        mTaskingUrlList.remove(url);
                        if (randomAccessFile != null) {
                            try {
                                randomAccessFile.close();
                            } catch (Exception e) {

                            }
                        }
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            connection.disconnect();
                        } catch (Exception e) {

                        }
                    }
                }
            } catch (Throwable throwable) {
                throw throwable;
            }
        }
    }

    /**
     * Moves a finished download from temp to done, creating the done directory if needed. An
     * existing target is deleted first, except for type 2 preloads, and the return value is
     * renameTo's own result.
     */
    public static boolean RenameFile(String oldFileName, String newFileName, int type) {
        File newFile = new File(DONE_FILEPATH + File.separator + newFileName);
        if (type != 2 && newFile.exists())
            newFile.delete();
        File oldFile = new File(TEMP_FILEPATH + File.separator + oldFileName);
        File folderFile = new File(DONE_FILEPATH);
        if (!folderFile.exists()) {
            folderFile.mkdirs();
        }
        return oldFile.renameTo(newFile);
    }

    /**
     * Creates the temp directory when it is missing and returns true when it exists afterwards.
     */
    private static boolean isFolderExist() {
        try {
            File dir = new File(TEMP_FILEPATH);
            if (dir.exists()) {
                return true;
            } else {
                boolean result = dir.mkdirs();
                if (!result)
                    return false;
            }

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Wraps any value as the response with state code 200 and its fixed message; no request id is
     * set, because callBackToNative passes it separately.
     */
    public static String buildSimpleResponse(Object o) {
        AvgHttpCallBackBean avgHttpCallBackBean = new AvgHttpCallBackBean();
        AvgHttpCallBackBean.StateBean stateBean = new AvgHttpCallBackBean.StateBean();
        stateBean.setCode(200);
        stateBean.setMessage("成功");
        avgHttpCallBackBean.setResponse(o);
        avgHttpCallBackBean.setState(stateBean);
        return mGson.toJson(avgHttpCallBackBean);
    }

    /**
     * The same wrapper with code 4004 and "No method found", sent for unknown commands.
     */
    public static String buildNoMethodResponse(Object o) {
        AvgHttpCallBackBean avgHttpCallBackBean = new AvgHttpCallBackBean();
        AvgHttpCallBackBean.StateBean stateBean = new AvgHttpCallBackBean.StateBean();
        stateBean.setCode(4004);
        stateBean.setMessage("No method found");
        avgHttpCallBackBean.setResponse(o);
        avgHttpCallBackBean.setState(stateBean);
        return mGson.toJson(avgHttpCallBackBean);
    }

    /**
     * Copies a cached download to special/<name>/<fileName>, where name is the URL's last path
     * segment and fileName is chosen by the engine. An existing non-empty copy is reused;
     * otherwise filedone/<name> is copied by its exact name. Every path ends with a
     * getFileWithSpecialName answer that carries either the relative path, or "" with code -1.
     */
    public static void getFileWithSpecialName(String requestId, String arg) {
        final AvgHttpCallBackBean avgHttpCallBackBean = new AvgHttpCallBackBean();
        avgHttpCallBackBean.setRequestId(requestId);
        avgHttpCallBackBean.setUrlType(0);
        final AvgHttpCallBackBean.StateBean stateBean = new AvgHttpCallBackBean.StateBean();
        avgHttpCallBackBean.setState(stateBean);
        SpecialNameBean specialNameBean = mGson.fromJson(arg, SpecialNameBean.class);
        String url = specialNameBean.getUrl();
        String fileName = specialNameBean.getName();
        int index = url.lastIndexOf("?");
        String temp = url;
        if (index > 1) {
            temp = url.substring(0, index);
        }
        index = temp.lastIndexOf("/");
        String name = "";
        if (index > 1) {
            name = temp.substring(index + 1);
        }
        StringBuilder builder = new StringBuilder(StorageUtils.getGameResourceDir())
                .append("/game/filedone/")
                .append(name);
        File file = new File(builder.toString());
        StringBuilder folderBuilder = new StringBuilder(StorageUtils.getSpecialDir())
                .append(File.separator).append(name);
        File folderFile = new File(folderBuilder.toString());
        StringBuilder renameBuilder = new StringBuilder(StorageUtils.getSpecialDir())
                .append(File.separator).append(name).append(File.separator).append(fileName);
        File renameFile = new File(renameBuilder.toString());
        // Both the folder and the target must resolve inside the special directory. A fileName
        // like "../../x", or an empty URL segment that resolves to the special directory itself,
        // is rejected with -1 before any folder is created.
        if (!isWithinDir(new File(StorageUtils.getSpecialDir()), folderFile)
                || !isWithinDir(new File(StorageUtils.getSpecialDir()), renameFile)) {
            stateBean.setCode(-1);
            stateBean.setMessage("失败");
            avgHttpCallBackBean.setPath("");
            callBackToNative("getFileWithSpecialName" + "", requestId, mGson.toJson(avgHttpCallBackBean));
            return;
        }
        if (!folderFile.exists()) {
            folderFile.mkdirs();
        }
        // A copy left by an earlier call is reused without comparing it to the cached source.
        if (renameFile.length() > 0) {
            stateBean.setCode(200);
            stateBean.setMessage("成功");
            avgHttpCallBackBean.setPath(name + File.separator + fileName);
        } else {
            if (!TextUtils.isEmpty(name) && file.length() > 0) {
                String srcFilePath = new StringBuilder(StorageUtils.getGameResourceDir())
                        .append("/game/filedone/")
                        .append(name).toString();
                String destFilePath = renameBuilder.toString();
                boolean result = AppUtils.copyFile(srcFilePath, destFilePath);
                if (result) {
                    stateBean.setCode(200);
                    stateBean.setMessage("成功");
                    avgHttpCallBackBean.setPath(name + File.separator + fileName);
                } else {
                    stateBean.setCode(-1);
                    stateBean.setMessage("失败");
                    avgHttpCallBackBean.setPath("");
                }
            } else {
                stateBean.setCode(-1);
                stateBean.setMessage("失败");
                avgHttpCallBackBean.setPath("");
            }
        }
        callBackToNative("getFileWithSpecialName" + "", requestId, mGson.toJson(avgHttpCallBackBean));
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator to
     * the base stops a sibling such as special2 from matching special, and the directory itself
     * does not count as inside. An IOException counts as outside.
     */
    private static boolean isWithinDir(File dir, File target) {
        try {
            String base = dir.getCanonicalPath();
            String path = target.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Handles stored crash logs. If there are more than 50 files, all of them are cleared without
     * being read. With 1 to 50 files, engine info comes from local storage once the H5 storage has
     * been copied, and otherwise from a WebViewHelper on the UI thread. The first entry with a
     * game id and no engine info is written again as a new log that includes the info. Every
     * parsed entry is then deleted, and the crash report runs when online.
     */
    public static void doCrash() {
        File file = new File(StorageUtils.getCrashDir());
        // Reset on every run, so one entry per run can be rewritten.
        first = true;
        // The list is taken before any rewrite, so the new log written below is not among the
        // files deleted at the end of this run.
        File[] files = file.listFiles();
        if (files != null && files.length > 50) {
            StorageUtils.clearCrashLogs();
        } else if (files != null && files.length > 0 && sActivity != null) {
            Gson gson = new Gson();
            if (AvgPrefs.isHadCopyH5Storage()) {
                String info = avgLocalStorageGetItem("avg_engine_info");
                if (TextUtils.isEmpty(info)) {
                    info = "avg_engine_info is null";
                }
                List<File> fileList = new ArrayList<>();
                for (File tempFile : files) {
                    if (tempFile != null) {
                        // A file whose JSON parses to null is neither rewritten nor deleted.
                        ReportCrashBean.CrashInfosBean reportCrashBean = gson.fromJson(StorageUtils.readText(tempFile), ReportCrashBean.CrashInfosBean.class);
                        if (reportCrashBean != null) {
                            int gameId = reportCrashBean.getGameId();
                            if (gameId != 0) {
                                String engineInfo = reportCrashBean.getEngineInfo();
                                if (TextUtils.isEmpty(engineInfo) && !TextUtils.isEmpty(info)) {
                                    if (first) {
                                        reportCrashBean.setEngineInfo(info);
                                        StorageUtils.appendCrashLog(gson.toJson(reportCrashBean), String.valueOf(System.currentTimeMillis()));
                                    }
                                    fileList.add(tempFile);
                                    first = false;
                                } else {
                                    fileList.add(tempFile);
                                }
                            } else if (TextUtils.isEmpty(info)) {
                                fileList.add(tempFile);
                            } else {
                                fileList.add(tempFile);
                            }
                        }
                    }
                }
                // Every parsed entry is deleted, whichever branch it took; only the rewritten copy
                // remains.
                for (File tempFile : fileList) {
                    if (tempFile != null && tempFile.exists()) {
                        tempFile.delete();
                    }
                }
                if (NetWorkUtils.getNetWorkType(sActivity) != NetWorkUtils.NetWorkType.NONE) {
                    A13SdkLogManager.getInstance().doCrashReport();
                }
            } else {
                try {
                    // Without copied H5 storage, the engine info has to come from a WebView, which
                    // is created on the UI thread; doFile then finishes the work from its
                    // callback.
                    sActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                WebViewHelper view = new WebViewHelper(sActivity);
                                view.loadWithCallback(new WebViewHelper.UserKeyCallback() {
                                    @Override
                                    public void onUserKey(String info) {
                                        try {
                                            if (TextUtils.isEmpty(info)) {
                                                info = "avg_engine_info is null";
                                            }
                                            if (TextUtils.isEmpty(info)) {
                                                sActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            if (sActivity != null) {
                                                                WebViewBridge bridge = new WebViewBridge(sActivity);
                                                                bridge.loadHomeWithCallback(new WebViewBridge.UserKeyCallback() {
                                                                    @Override
                                                                    public void onUserKey(String info) {
                                                                        doFile(info, files);
                                                                    }
                                                                });
                                                            }
                                                        } catch (Exception e) {

                                                        }
                                                    }
                                                });
                                            } else {
                                                doFile(info, files);
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                            } catch (Exception e) {

                            }
                        }
                    });
                } catch (Exception e) {

                }

            }
        }

    }

    /**
     * Applies the same per-file handling as the first branch of doCrash, using engine info
     * delivered by a WebView callback. It works on the file list taken before the callback and
     * shares the first flag with doCrash.
     */
    private static void doFile(String info, File[] files) {
        Gson gson = new Gson();
        List<File> fileList = new ArrayList<>();
        for (File tempFile : files) {
            if (tempFile != null) {
                ReportCrashBean.CrashInfosBean reportCrashBean = gson.fromJson(StorageUtils.readText(tempFile), ReportCrashBean.CrashInfosBean.class);
                if (reportCrashBean != null) {
                    int gameId = reportCrashBean.getGameId();
                    if (gameId != 0) {
                        String engineInfo = reportCrashBean.getEngineInfo();
                        if (TextUtils.isEmpty(engineInfo) && !TextUtils.isEmpty(info)) {
                            if (first) {
                                reportCrashBean.setEngineInfo(info);
                                StorageUtils.appendCrashLog(gson.toJson(reportCrashBean), String.valueOf(System.currentTimeMillis()));
                            }
                            fileList.add(tempFile);
                            first = false;
                        } else {
                            fileList.add(tempFile);
                        }
                    } else if (TextUtils.isEmpty(info)) {
                        fileList.add(tempFile);
                    } else {
                        fileList.add(tempFile);
                    }
                }
            }
        }
        if (fileList != null) {
            for (File tempFile : fileList) {
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }
            }
        }
        if (NetWorkUtils.getNetWorkType(sActivity) != NetWorkUtils.NetWorkType.NONE) {
            A13SdkLogManager.getInstance().doCrashReport();
        }
    }

    /**
     * Deletes older cached versions of one scene in the background. For game 7, scene intro and
     * mGameVersion 4 it removes scene_7_intro_3, _2 and _1. Versions 0 and 1 remove nothing, and
     * the current version is never touched.
     */
    private static class ClearSceneTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return clearOldScenes(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onCleared(result);
        }

        protected String clearOldScenes(String... params) {
            try {
                String currentSceneName = params[0];
                StringBuilder preSceneFileName = new StringBuilder(StorageUtils.getGameResourceDir())
                        .append("/game/filedone/")
                        .append("scene_")
                        .append(mGameId).append("_")
                        .append(currentSceneName).append("_");
                for (int i = mGameVersion - 1; i > 0; i--) {
                    StringBuilder builder = new StringBuilder(preSceneFileName).append(i);
                    File file = new File(builder.toString());
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (Exception e) {

            }
            return null;
        }

        /**
         * Empty hook called from onPostExecute, on the main thread, after the cleanup.
         */
        protected void onCleared(String msg) {

        }
    }

    /**
     * The same cleanup for config_<id>_<v> files, with v from mGameVersion - 1 down to 1; the
     * parameter is ignored.
     */
    private static class ClearConfigTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return clearOldConfigs(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onCleared(result);
        }

        protected String clearOldConfigs(String... params) {
            try {
                StringBuilder preConfigFileName = new StringBuilder(
                        StorageUtils.getGameResourceDir())
                        .append(
                                "/game/filedone/")
                        .append("config_")
                        .append(mGameId).append("_");
                for (int i = mGameVersion - 1; i > 0; i--) {
                    StringBuilder builder = new StringBuilder(preConfigFileName).append(i);
                    File file = new File(builder.toString());
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (Exception e) {

            }
            return null;
        }

        protected void onCleared(String msg) {

        }
    }

    /**
     * Stops a game session. A background thread stops the download pool, ends and destroys each
     * in-flight task, clears both in-flight lists, stops the data pool and sets both pools to
     * null. The calling thread cancels every request timeout, drops the dialogs and the pay bean,
     * and empties the handler, which also ends order polling, pending report uploads and the
     * startPlay watchdog.
     */
    public static void stopPreloadGame() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Once pool is null, fileRequest's submit fails until initGameInfo creates a
                    // new pool.
                    pool.shutdownNow();
                    // Iterates over a copy, because tasks remove themselves from mTaskingList in
                    // their finally blocks on other threads.
                    for (DownloadTask task : new ArrayList<>(mTaskingList)) {
                        // A retryCount of 3 ends the task's retry loop after its current attempt.
                        task.retryCount = 3;
                        task.destroy();
                    }
                    mTaskingList.clear();
                    mTaskingUrlList.clear();
                    sDataOperatingPool.shutdownNow();
                } catch (Exception e) {

                }
                try {
                    pool = null;
                    sDataOperatingPool = null;
                } catch (Exception e) {

                }
            }
        }).start();
        try {
            for (TimeoutRunnable runnable : mTimeoutRunnableList) {
                mHandler.removeCallbacks(runnable);
            }
            mTimeoutRunnableList.clear();
            sDialog = null;
            mLoadingDialog = null;
            mPayMethodBean = null;
        } catch (Exception e) {

        }
        if (mHandler != null) {
            // removeCallbacksAndMessages(null) removes every runnable and message still queued on
            // the handler.
            mHandler.removeCallbacks(null);
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Starts a type 2 download for each http source not already in flight. Each gets a new request
     * id and no timeout, and nothing is sent to the engine.
     */
    public static void preloadFile(List<NativePreloadBean.UrlsBean> list) {
        if (list != null && list.size() > 0) {
            for (NativePreloadBean.UrlsBean bean : list) {
                if (bean != null && !TextUtils.isEmpty(bean.getSrc()) && bean.getSrc().contains("http")) {
                    boolean preLoad = true;
                    if (mTaskingUrlList != null) {
                        if (mTaskingUrlList.contains(bean.getSrc())) {
                            preLoad = false;
                        }
                    }
                    if (preLoad) {
                        fileRequest(AppUtils.generateRequestId(),
                                bean.getSrc(), 2, null);
                    }

                }
            }
        }
    }


    /**
     * Renders a GameShareView to an image and offers it in a ShareDialog. The view is added as
     * INVISIBLE, so it takes part in layout without being seen, and shareView.post defers the work
     * until the view is attached. saveImage runs on a background thread, and the dialog is built
     * back on the handler. A missing or empty image is answered as result 0.
     */
    public static void shareGameImg(final Activity activity, final LinearLayout container, int type,
                                    String gameId, String content, final String requestId) {
        mLoadingDialog = new LoadingDialog(activity);
        mLoadingDialog.show();
        final GameShareView shareView = new GameShareView(activity, type, gameId, content);
        container.removeAllViews();
        container.addView(shareView);
        container.setVisibility(View.INVISIBLE);
        shareView.post(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            shareView.saveImage();
                        } catch (Exception e) {

                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mLoadingDialog.dismiss();
                                    container.removeAllViews();
                                    container.setVisibility(View.GONE);
                                    sShareGameWX = false;
                                    // The image is read from a fixed name in the share directory,
                                    // the same file shareResult deletes.
                                    final String imagePath = new StringBuilder(StorageUtils.getShareDir()).append("A13_gameShare.PNG").toString();
                                    final File file = new File(imagePath);
                                    sDialog = new ShareDialog(activity, null,
                                            imagePath);
                                    if (file.exists() && file.length() > 0) {
                                        final View.OnClickListener clickListener = new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ShareInfoBean bean = new ShareInfoBean();
                                                // Each share button first checks that its app is
                                                // installed and, if not, returns with a toast and
                                                // leaves the dialog open; wx and wxp also set
                                                // sShareGameWX.
                                                if (v.getId() == R.id.wx) {
                                                    if (!AppUtils.isWeChatInstalled(activity.getApplicationContext())) {
                                                        ToastUtils.getInstance().show("未安装微信客户端");
                                                        return;
                                                    }
                                                    bean.setShareChannel(ShareConstants.SHARE_WECHAT);
                                                    bean.setImage(imagePath);
                                                    if (sDialog != null) {
                                                        sDialog.dismiss();
                                                    }
                                                    sShareGameWX = true;
                                                } else if (v.getId() == R.id.wxp) {
                                                    if (!AppUtils.isWeChatInstalled(activity.getApplicationContext())) {
                                                        ToastUtils.getInstance().show("未安装微信客户端");
                                                        return;
                                                    }
                                                    bean.setShareChannel(ShareConstants.SHARE_WECHAT_MOMENTS);
                                                    bean.setImage(imagePath);
                                                    if (sDialog != null) {
                                                        sDialog.dismiss();
                                                    }
                                                    sShareGameWX = true;
                                                } else if (v.getId() == R.id.qqhy) {
                                                    if (!AppUtils.isQQInstalled(activity.getApplicationContext())) {
                                                        ToastUtils.getInstance().show("未安装QQ客户端");
                                                        return;
                                                    }
                                                    bean.setTitle("");
                                                    bean.setText("");
                                                    bean.setDesc("");
                                                    bean.setLink("");
                                                    bean.setShareThumb(null);
                                                    bean.setShareChannel(ShareConstants.SHARE_QQ);
                                                    bean.setImage(imagePath);
                                                    if (sDialog != null) {
                                                        sDialog.dismiss();
                                                    }
                                                } else if (v.getId() == R.id.qqzn) {
                                                    if (!AppUtils.isQQInstalled(activity.getApplicationContext())) {
                                                        ToastUtils.getInstance().show("未安装QQ客户端");
                                                        return;
                                                    }
                                                    bean.setTitle("");
                                                    bean.setText("");
                                                    bean.setDesc("");
                                                    bean.setLink("");
                                                    bean.setShareThumb(null);
                                                    bean.setShareChannel(ShareConstants.SHARE_QZONE);
                                                    bean.setImage(imagePath);
                                                    if (sDialog != null) {
                                                        sDialog.dismiss();
                                                    }
                                                } else if (v.getId() == R.id.wb) {
                                                    if (!AppUtils.isWeiboInstalled(activity.getApplicationContext())) {
                                                        ToastUtils.getInstance().show("未安装微博客户端");
                                                        return;
                                                    }
                                                    bean.setShareChannel(ShareConstants.SHARE_WEIBO);
                                                    bean.setText(" ");
                                                    bean.setImage(imagePath);
                                                    if (sDialog != null) {
                                                        sDialog.dismiss();
                                                    }
                                                } else if (v.getId() == R.id.cancel_share) {
                                                    if (sDialog != null) {
                                                        sDialog.dismiss();
                                                    }
                                                    shareResult(requestId, -1);
                                                }
                                                // A second dispatch on the same id: wb shares text
                                                // and image, qqhy and qqzn go through shareToQQ, and
                                                // any remaining id goes through shareToWeChat with
                                                // 2.
                                                if (v.getId() == R.id.wb) {
                                                    AppUtils.shareToWeibo(activity, bean.getText(), bean.getImage());
                                                } else if (v.getId() == R.id.qqhy || v.getId() == R.id.qqzn) {
                                                    AppUtils.shareToQQ(activity, bean, null);
                                                } else {
                                                    AppUtils.shareToWeChat(2,
                                                            activity, bean);
                                                }
                                            }
                                        };
                                        if (sDialog != null) {
                                            sDialog.show();
                                            sDialog.setClickListener(clickListener);
                                        }
                                    } else {
                                        // Result 0 reports that no image was produced.
                                        shareResult(requestId, 0);
                                    }
                                } catch (Exception e) {

                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }


    /**
     * Opens the URL with ACTION_VIEW; a null activity or an empty URL does nothing.
     */
    public static void openNativeAppStore(Activity activity, String url) {
        if (activity != null && !TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Deletes the share image, then reports the result. Engine type 1 answers avgStartShare with
     * the result bean's JSON wrapped as a string response, engine type 2 posts a ShareResultEvent,
     * and any other engine type reports nothing. shareGameImg passes -1 when cancel is pressed and
     * 0 when no image exists.
     */
    public static void shareResult(String requestId, int result) {
        final ShareResultBean bean = new ShareResultBean();
        bean.setResult(result);
        final String imagePath = StorageUtils.getShareDir() + "A13_gameShare.PNG";
        final File file = new File(imagePath);
        if (file.exists()) {
            file.delete();
        }
        if (NTAvg.sEngineType == 1) {
            callBackToNative("avgStartShare",
                    requestId, buildSimpleResponse(mGson.toJson(bean)));
        } else if (NTAvg.sEngineType == 2) {
            bean.setId(requestId);
            EventBus.getDefault()
                    .post(new ShareResultEvent(requestId, result));

        }
    }

    /**
     * Fetches the remaining ad chances and credit. A non-negative chance posts a ChanceEvent with
     * the ad type; any other value, or a network failure, posts nothing.
     */
    public static void getVideoChance(final int adType) {
        HashMap<String, String> params = new HashMap<>();
        HttpClient.getInstance().request("http://api.example/avg-portal-api/ad/sdk/credit/chance", params, new HttpCallback<AdShowResponseBean>() {
            @Override
            public void onResponse(AdShowResponseBean bean) {
                handleChance(bean);
            }

            @Override
            public void onFailure(String errorMessage) {

            }

            public void handleChance(AdShowResponseBean bean) {
                if (bean != null && bean.getData() != null) {
                    if (bean.getData().getChance() >= 0) {
                        EventBus.getDefault()
                                .post(new ChanceEvent(false, bean.getData().getChance(), bean.getData().getCredit(), adType));
                    }
                }

            }
        });
    }

    /**
     * Handles every ad outcome. Result 0 fetches new chances for ad types 0 and -101, and posts a
     * zero ChanceEvent for -102. It then answers the saved request id according to the engine type
     * and clears both ad flags. On result 1 with an activity, it marks an ad as loaded again
     * without showing it, since show is false. The avgStartAD path passes a null activity and code
     * 4, so only the answer and the flag reset happen.
     */
    public static void showRewardVideoAdResult(final Activity activity,
                                               String adId, int resultCode, int adType) {
        try {
            if (adType == 0 || adType == -101) {
                if (resultCode == 0) {
                    getVideoChance(adType);
                }
            }
            if (adType == -102) {
                if (resultCode == 0) {
                    EventBus.getDefault()
                            .post(new ChanceEvent(false, 0, 0, adType));
                }
            }
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The loading dialog may never have been created; any exception from
                            // dismiss is swallowed.
                            mLoadingDialog.dismiss();
                        } catch (Exception e) {

                        }
                    }
                });
            }
            // The id is empty after loadRewardVideoAdA(activity, adType), so an ad started that
            // way sends no engine answer.
            String requestId = sVideoAdRequestId;
            if (!TextUtils.isEmpty(requestId)) {
                ShareResultBean bean = new ShareResultBean();
                bean.setResult(resultCode);
                if (NTAvg.sEngineType == 1) {
                    callBackToNative("avgStartAD",
                            requestId, buildSimpleResponse(mGson.toJson(bean)));
                } else if (NTAvg.sEngineType == 2) {
                    bean.setId(requestId);
                    EventBus.getDefault()
                            .post(new AdResultEvent(requestId, resultCode));

                }
            }
            sVideoAdLoaded = false;
            sIsVideoAdsShowing = false;
            if (resultCode == 1) {
                if (activity != null) {
                    loadRewardVideoAdA(activity, "", false, adType);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Marks an ad as showing and hands its result, whatever the code, to showRewardVideoAdResult.
     */
    public static void showRewardVideoAdA(final Activity activity,
                                          final String adId, final int adType) {
        sIsVideoAdsShowing = true;
        RewardVideoAd.show(activity, adId, new RewardVideoAd.Listener() {
            @Override
            public void onResult(int resultCode) {
                showRewardVideoAdResult(activity, adId, resultCode, adType);
            }
        });
    }


    /**
     * Clears sVideoAdRequestId so the result is not sent to the engine, sets
     * GameEngineLauncher.lastOrientationMode to 2, and shows the ad.
     */
    public static void loadRewardVideoAdA(final Activity activity, int adType) {
        sVideoAdRequestId = "";
        GameEngineLauncher.lastOrientationMode = 2;
        loadRewardVideoAdA(activity, "", true, adType);
    }

    /**
     * Sets sVideoAdLoaded, and shows the ad only when show is true; no loading happens here.
     */
    public static void loadRewardVideoAdA(final Activity activity, String adId, boolean show, int adType) {
        sVideoAdLoaded = true;
        if (show) {
            showRewardVideoAdA(activity, adId, adType);
        }
    }


    /**
     * When an activity is known, refreshes NTAvg.sNetwork (-1 for none, 0 for Wi-Fi, 1 for other);
     * otherwise the previous value is kept. Then it serializes the app info, adding the indie game
     * id and package only for sAppType 2.
     */
    public static String buildAppInfo() {
        if (sActivity != null) {
            if (NetWorkUtils.getNetWorkType(sActivity) == NetWorkUtils.NetWorkType.NONE) {
                NTAvg.sNetwork = -1;
            } else if (NetWorkUtils.getNetWorkType(sActivity) == NetWorkUtils.NetWorkType.WIFI) {
                NTAvg.sNetwork = 0;
            } else {
                NTAvg.sNetwork = 1;
            }
        }

        EngienAppInfoBean engienAppInfoBean = new EngienAppInfoBean();
        engienAppInfoBean.setAppChannel(NTAvg.mAppChannel);
        engienAppInfoBean.setAppVersion(NTAvg.mVersionCode);
        engienAppInfoBean.setDeviceId(NTAvg.sDeviceId);
        engienAppInfoBean.setNetwork(NTAvg.sNetwork);
        engienAppInfoBean.setUniqueCheckId(NTAvg.sUniqueCheckId);
        engienAppInfoBean.setServerType(AppUtils.toServerType(NTAvg.sServerType));
        engienAppInfoBean.setPlayOnline(NTAvg.sPlayOnline);
        engienAppInfoBean.setChannelReview(NTAvg.sChannelReview);
        if (NTAvg.sAppType == 2) {
            engienAppInfoBean.setIndieGameId(NTAvg.sGameId);
            engienAppInfoBean.setPackageX(NTAvg.sPackageName);
        }
        return new Gson().toJson(engienAppInfoBean);
    }

    /**
     * Throttled to one request per 1000 ms; Math.abs lets a check run after the clock moves back
     * by a second or more. For example, a last check at 10,000 and a current time of 10,500 skips
     * the request. A stop flag of 1 posts a GameStopEvent with the server data.
     */
    public static void checkServiceAvailable() {
        if (Math.abs(System.currentTimeMillis() - sLastCheckTime) >= 1000) {
            sLastCheckTime = System.currentTimeMillis();
            HashMap<String, String> params = new HashMap<>();
            HttpClient.getInstance().request("http://api.example/avg-node-api/config/server-pause", params, new HttpCallback<ServiceAavailableBean>() {
                @Override
                public void onResponse(ServiceAavailableBean bean) {
                    handleAvailable(bean);
                }

                @Override
                public void onFailure(String errorMessage) {

                }

                public void handleAvailable(ServiceAavailableBean bean) {
                    if (bean != null && bean.getData() != null) {
                        if (bean.getData().getIsStop() == 1) {
                            EventBus.getDefault().post(new GameStopEvent(bean.getData()));
                        }
                    }

                }
            });
        }
    }

    /**
     * Cancels and deregisters the first timeout with this request id; because the loop stops at
     * the first match, any further entry with the same id stays registered.
     */
    public static void removeTimeOutRunnable(String requestId) {
        try {
            TimeoutRunnable targetRunnable = null;
            for (TimeoutRunnable timeoutRunnable : mTimeoutRunnableList) {
                if (timeoutRunnable.requestId.equals(requestId)) {
                    mHandler.removeCallbacks(timeoutRunnable);
                    targetRunnable = timeoutRunnable;
                    break;
                }
            }
            if (targetRunnable != null) {
                mTimeoutRunnableList.remove(targetRunnable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Fallback answer for one engine request, armed only while it is in mTimeoutRunnableList.
     * equals compares request ids only, so contains and remove match any runnable for the same
     * request.
     */
    public static class TimeoutRunnable implements Runnable {

        public DownloadTask downloadTask;

        public void setDownloadTask(DownloadTask task) {
            this.downloadTask = task;
        }

        public String requestId;
        public int type;
        public String url;

        public TimeoutRunnable(String id, int type, String url) {
            this.requestId = id;
            this.type = type;
            this.url = url;
        }

        /**
         * Two runnables are equal when the other's request id is non-empty and equals this one; an
         * empty id on the other runnable never matches.
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o != null && o instanceof TimeoutRunnable) {
                if (!TextUtils.isEmpty(((TimeoutRunnable) o).requestId)) {
                    result = ((TimeoutRunnable) o).requestId.equals(requestId);
                }
            }
            return result;
        }

        /**
         * Acts only if the request is still registered. Type 0 sends the engine a -1 failure, and
         * because that is an avgHttpHandler answer, callBackToNative removes the entry; other
         * types just deregister. Any attached download task is then interrupted.
         */
        @Override
        public void run() {
            try {
                if (mTimeoutRunnableList.contains(this)) {
                    if (type == 0) {
                        AvgHttpCallBackBean avgHttpCallBackBean = new AvgHttpCallBackBean();
                        AvgHttpCallBackBean.StateBean stateBean = new AvgHttpCallBackBean.StateBean();
                        avgHttpCallBackBean.setPath(null);
                        stateBean.setCode(-1);
                        stateBean.setMessage("失败");
                        avgHttpCallBackBean.setState(stateBean);
                        callBackToNative("avgHttpHandler", requestId, mGson.toJson(avgHttpCallBackBean));
                    } else {
                        removeTimeOutRunnable(requestId);
                    }
                    if (downloadTask != null) {
                        downloadTask.interrupt();
                    }
                }
            } catch (Exception e) {

            }
        }
    }
}
