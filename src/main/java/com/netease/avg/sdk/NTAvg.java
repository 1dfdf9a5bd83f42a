/*
 * Gives a host app one static entry point for sign-in, game discovery, play and payment. init
 * stores listeners and settings, then finishes heavier setup on a background thread, so init must
 * run before the other calls. loginIn and updateToken exchange a channel uid and session id for a
 * portal session that is kept in AvgPrefs. getGameList, getGame and createOrder go through the
 * shared HttpClient, while playGame and playFinish drive the GameEngineLauncher built in init.
 * Results come back through per-call callbacks, listeners registered at init, and EventBus events
 * (LoginStatusEvent, SessionChangedEvent, ChargeResultEvent).
 */
package com.netease.avg.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;

import com.google.gson.Gson;
import com.netease.avg.sdk.event.ChargeResultEvent;
import com.netease.avg.sdk.event.LoginStatusEvent;
import com.netease.avg.sdk.event.SessionChangedEvent;
import com.netease.avg.sdk.bean.AdSdkBean;
import com.netease.avg.sdk.bean.BaseBean;
import com.netease.avg.sdk.bean.CreateOrderParam;
import com.netease.avg.sdk.bean.CreateOrderRespons;
import com.netease.avg.sdk.bean.ExtInfo;
import com.netease.avg.sdk.bean.GameBean;
import com.netease.avg.sdk.bean.GameListBean;
import com.netease.avg.sdk.bean.GameParam;
import com.netease.avg.sdk.bean.LoginParam;
import com.netease.avg.sdk.bean.OneGameBean;
import com.netease.avg.sdk.bean.OrderParam;
import com.netease.avg.sdk.bean.SessionLoginBean;
import com.netease.avg.sdk.callback.CacheSizeCallback;
import com.netease.avg.sdk.callback.ClearCacheCallback;
import com.netease.avg.sdk.callback.GameListCallback;
import com.netease.avg.sdk.callback.LoginCallback2;
import com.netease.avg.sdk.callback.LogoutCallback;
import com.netease.avg.sdk.callback.OnA13PayListener;
import com.netease.avg.sdk.callback.OnDataOperateListener;
import com.netease.avg.sdk.callback.OnGamePlayListener;
import com.netease.avg.sdk.callback.OnImageLoadListener;
import com.netease.avg.sdk.callback.OnLogListener;
import com.netease.avg.sdk.callback.OnPayListener;
import com.netease.avg.sdk.callback.OnPlayFinishListener;
import com.netease.avg.sdk.callback.OnShowLoginListener;
import com.netease.avg.sdk.http.HttpCallback;
import com.netease.avg.sdk.http.HttpClient;
import com.netease.avg.sdk.db.DaoManager;
import com.netease.avg.sdk.db.GameSaveUtils;
import com.netease.avg.sdk.db.LocalStorageFileUtils;
import com.netease.avg.sdk.download.cache.DownloadPaths;
import com.netease.avg.sdk.manager.A13SdkLogManager;
import com.netease.avg.sdk.manager.ClientInfoManager;
import com.netease.avg.sdk.manager.NTImageLoadManager;
import com.netease.avg.sdk.manager.PreLoadFileManager;
import com.netease.avg.sdk.util.AppUtils;
import com.netease.avg.sdk.util.AvgPrefs;
import com.netease.avg.sdk.util.GameEngineLauncher;
import com.netease.avg.sdk.util.LogUtils;
import com.netease.avg.sdk.util.NetWorkUtils;
import com.netease.avg.sdk.util.SdkStateFlags;
import com.netease.avg.sdk.util.StorageUtils;
import com.netease.avg.sdk.util.ToastUtils;
import com.tencent.smtt.sdk.QbSdk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

/**
 * Every member is static, so one process holds a single SDK state, and each call shares the fields
 * below.
 */
public class NTAvg {
    public static OnPayListener mOnPayListener;
    public static OnA13PayListener mOnA13PayListener;
    public static OnShowLoginListener mOnShowLoginListener;
    public static OnGamePlayListener mOnGamePlayListener;
    public static OnDataOperateListener mOnDataOperateListener;
    public static OnImageLoadListener mOnImageLoadListener;
    public static OnPlayFinishListener mOnPlayFinishListener;
    public static Activity mActivity;
    private static String mAppKey;
    public static Context mContext;
    /**
     * Empty until init assigns it; createOrder sends it as the order's sdk_version.
     */
    public static String SDKVERSION;

    /**
     * Set by init and setNet: 0 selects production (sIsTest false) and createOrder's production
     * endpoint, while any other value selects test.
     */
    public static int sServerType;

    /**
     * Sent as app, pay and login channel in login and order requests; init replaces it only with a
     * non-empty channel.
     */
    public static String mAppChannel = "manhua";

    public static int sPreLoad;

    public static int sPlayOnline;

    public static int sLocation;

    public static int sGameId;

    public static String sGameName;

    public static String sUniqueCheckId;

    public static boolean sIsTest;

    /**
     * Filled in on init's background thread by initDeviceId unless setsDeviceId already set a
     * non-empty value; until then logins send "".
     */
    public static String sDeviceId = "";
    public static int sNetwork = 0;
    public static String sImei = "unknown";

    /**
     * Replaced by the app's versionName on init's background thread; a login sent before that
     * reports "0.0.0".
     */
    public static String mVersionCode = "0.0.0";
    /**
     * Screen size, read on init's background thread; a login sent earlier sends 0 for width and
     * height.
     */
    private static int mWidth = 0;
    private static int mHeight = 0;
    /**
     * Counts loginIn calls since the last success or reset; past 10, loginIn returns at once.
     * Success sets it to 1, and loginOut, unInit and init's thread set it to 0.
     */
    private static int mLoginTimes = 0;
    /**
     * Created by init on the calling thread; initX5 uses it to delay the local-storage copy.
     */
    public static Handler sHandler;

    public static String sPackageName = "";

    /**
     * Time of the previous loginIn request in ms, used to space out rapid repeat calls.
     */
    private static long mLastLoginTime = 0;

    /**
     * Counts chained getGameList attempts (and its getGame counterpart below); once it passes 3
     * the next call resets it and returns without a callback.
     */
    private static int mGetGameListTimeNum = 0;
    private static int mGetGameTimeNum = 0;

    public static int sLogBigLocalStorage;

    public static int sNewLocalStorage;

    public static boolean sMustLogin;

    /**
     * Created by init; playGame dereferences it with no null check, so playGame needs init to have
     * run first.
     */
    private static GameEngineLauncher mOpenGameUtil;

    public static int sEngineType = 2;
    public static int sAppType;

    public static int sFromLogin;

    public static boolean IS_PLAYING; // 判断当前游戏是否在进行中

    public static int sADSlotType = 1;

    public static boolean sAppNoAds = false;

    public static int sADOrientation;

    public static boolean sADInitEd = false;

    public static AdSdkBean sAdSdkBean;

    public static String sAdLoadTag;

    public static String sADSlotId;

    public static List<AdSdkBean.DataBean.SlotListBean> sSlotListBean = new ArrayList<>();

    public static int sChannelReview;

    public static boolean sBigString = true;

    public static int sPauseDelay = 50;

    public static OnLogListener mOnLogListener;

    public static volatile boolean sHadPlayed;

    public static boolean sPrintLog;

    static {
        // Loads the native library that backs decode and encode when the class is first
        // initialized; if the library is missing, that first use throws UnsatisfiedLinkError.
        System.loadLibrary("a13-native-lib");
    }

    public static Context getContext() {
        return mContext;
    }

    public static void setOnDataOperateListener(OnDataOperateListener listener){
        mOnDataOperateListener = listener;
    }

    public static void setOnGamePlayListener(OnGamePlayListener listener) {
        mOnGamePlayListener = listener;
    }

    /**
     * Returns silently on a null activity. Fields and listeners are set on the calling thread, and
     * the rest runs on a new thread. Because of that, values such as mWidth, mVersionCode and
     * sDeviceId may still hold their defaults right after init returns.
     */
    public static void init(final Activity activity, String channel, String appKey, int serverType, final OkHttpClient okHttpClient, OnPayListener onPayListener, OnA13PayListener onA13PayListener, OnShowLoginListener onShowLoginListener, OnImageLoadListener onImageLoadListener, int type) {
        if (activity == null) {
            return;
        }
        NTAvg.SDKVERSION = "1.2.1";
        sAppType = type;

        // With type 2, storage roots move under the app's external files dir. The temp and done
        // dirs are built from rootDir, so they are set after it: rootDir "/r" gives "/r/" +
        // gameFolder + "/filetemp".
        if (sAppType == 2) {
            StorageUtils.rootDir = activity.getExternalFilesDir(null).getPath() + File.separator;
            DownloadPaths.rootDir = StorageUtils.getGameResourceDir();// 游戏资源的主目录
            DownloadPaths.setGame(DownloadPaths.gameFolder);
        }
        // A null or empty channel keeps the default "manhua".
        if (!TextUtils.isEmpty(channel)) {
            mAppChannel = channel;
        }
        sServerType = serverType;
        mOpenGameUtil = new GameEngineLauncher();
        // Example: serverType 0 gives sIsTest false; 1 or -1 gives true.
        if(sServerType == 0){// 0：正式环境；
            sIsTest = false;
        }else{// 否则为测试环境；
            sIsTest = true;
        }
        mAppKey = appKey;
        mOnPayListener = onPayListener;
        mOnShowLoginListener = onShowLoginListener;
        mOnImageLoadListener = onImageLoadListener;
        mOnA13PayListener = onA13PayListener;
        mActivity = activity;
        AvgSdkUtils.init(activity);

        DaoManager.getInstance().init(activity.getApplication());
        ToastUtils.init(activity);
        // The no-argument Handler binds to the calling thread's Looper, so init must be called
        // from a thread that has one, such as the main thread.
        sHandler = new Handler();
        // These calls run off the caller's thread; HttpClient.init receives the OkHttpClient
        // passed to init, so requests made before this thread reaches it are not covered by that
        // setup.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AvgPrefs.init(activity);
                SdkStateFlags.init(activity);
                NetWorkUtils.init(activity);
                HttpClient.init(okHttpClient);
                LocalStorageFileUtils.init(activity);
                GameSaveUtils.init(activity);
                NTImageLoadManager.init(activity.getApplication());
                // Clears the login attempt counter, which starts each session with a full 10
                // attempts.
                mLoginTimes = 0;
                AvgPrefs.setNetType(sServerType);
                initX5(activity);
                A13SdkLogManager.init(activity);
                ClientInfoManager.init(activity);
                PackageManager pm = activity.getPackageManager();
                // If the package lookup fails, mVersionCode stays "0.0.0" and sPackageName stays
                // "".
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
                    mVersionCode = packageInfo.versionName;
                    sPackageName = packageInfo.packageName;
                } catch (PackageManager.NameNotFoundException e) {
                }
                Display display = activity.getWindowManager().getDefaultDisplay();
                mWidth = display.getWidth();
                mHeight = display.getHeight();

                // Runs after AvgPrefs is set up, because loginIn writes sDeviceId to
                // AvgPrefs.setUniId.
                initDeviceId(activity);
                initAdSdk(activity);
            }
        }).start();
    }

    public static void initAdSdk(Activity activity) {
    }

    /**
     * Changes the environment flag and its stored copy but leaves sIsTest as init set it;
     * createOrder reads sServerType, so its endpoint follows this change.
     */
    public static void setNet(int serverType) {
        sServerType = serverType;
        AvgPrefs.setNetType(sServerType);
    }

    public static void setPlayOnline(int playOnline) {
        sPlayOnline = playOnline;
    }

    /**
     * Keeps an id already supplied through setsDeviceId; otherwise it uses ANDROID_ID.
     */
    private static void initDeviceId(final Activity activity) {
        if (TextUtils.isEmpty(sDeviceId)) {
            sDeviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(sDeviceId)) {
                // Fallback: epoch seconds as text, e.g. 1700000000123 ms gives "1700000000".
                sDeviceId = String.valueOf(System.currentTimeMillis()/1000);
            }
        }
    }

    /**
     * Empty or null values are ignored, so the current id stays.
     */
    public static void setsDeviceId(String sDeviceId) {
        if (!TextUtils.isEmpty(sDeviceId)) {
            NTAvg.sDeviceId = sDeviceId;
        }
    }

    public static void setImei(String imei) {
        if (!TextUtils.isEmpty(imei)) {
            sImei = imei;
        }
    }

    /**
     * Starts the QbSdk X5 environment. When its view init reports back (with either result), it
     * waits 2000 ms on sHandler and then copies H5 local storage once.
     */
    private static void initX5(final Activity activity) {
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean b) {
                sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The AvgPrefs flag stops repeated copies across launches; any
                            // exception thrown by the copy is dropped.
                            if (!AvgPrefs.isHadCopyH5Storage()) {
                                AvgSdkUtils.copyH5LocalStorage(activity);
                            }
                        } catch (Exception e) {
                        }
                    }
                }, 2000);
            }

            @Override
            public void onCoreInitFinished() {

            }
        };
        QbSdk.initX5Environment(activity.getApplicationContext(), cb);
    }

    /**
     * Empty input returns with no callback. The channel credentials are stored before the request,
     * and a LoginParam body is posted to the signin endpoint. The reply goes through
     * handleLoginResponse, and network failure goes through onFailure.
     */
    public static void loginIn(String sdkUid, String sessionId, final LoginCallback2 callback) {
        if (TextUtils.isEmpty(sdkUid) || TextUtils.isEmpty(sessionId)) {
            return;
        }
        // The 11th call since the last success or reset returns here with no callback and no
        // request.
        mLoginTimes++;
        if (mLoginTimes > 10) {
            return;
        }

        // 短时间内重复登录时稍作等待
        if (Math.abs(System.currentTimeMillis() - mLastLoginTime) <= 500) {
            LogUtils.log("login too more");
            // Example: a call 200 ms after the previous one sleeps 500 ms on the calling thread
            // before continuing.
            try {
                Thread.sleep(500);
            } catch (Exception e) {

            }
        }
        mLastLoginTime = System.currentTimeMillis();

        // Written before the request so the stored token carries the new session even while the
        // signin is in flight; failure paths blank these again.
        AvgPrefs.setUniId(sDeviceId);
        AvgPrefs.setChannelUId(sdkUid);
        AvgPrefs.setChannelSessionId(sessionId);
        AvgPrefs.setA13Token("A13_SDK_TOKEN=" + sessionId);

        Gson gson = new Gson();
        LoginParam loginParam = new LoginParam();
        LoginParam.ClientInfoBean clientInfo = new LoginParam.ClientInfoBean();
        clientInfo.setAppChannel(mAppChannel);
        clientInfo.setDeviceId(sDeviceId);
        clientInfo.setDeviceHeight(mHeight);
        clientInfo.setDeviceWidth(mWidth);
        clientInfo.setAppVersion(Build.VERSION.RELEASE);
        clientInfo.setPayChannel(mAppChannel);
        clientInfo.setOsName("android");
        clientInfo.setOsVersion(Build.VERSION.RELEASE);
        clientInfo.setLoginChannel(mAppChannel);
        clientInfo.setAppVersion(mVersionCode);
        loginParam.setClientInfo(clientInfo);
        loginParam.setSdkSessionId(sessionId);
        // sdkUid must be a decimal int; otherwise Integer.parseInt throws NumberFormatException
        // here, before any request is sent.
        loginParam.setSdkUid(Integer.parseInt(sdkUid));
        loginParam.setUserName("");
        loginParam.setAvatar("");
        loginParam.setGender(0);

        String param = gson.toJson(loginParam);
        String url = "https://portal.example/avg-portal-api/session/signin";
        HttpClient.getInstance().post(url, param, new HttpCallback<SessionLoginBean>() {
            @Override
            public void onResponse(SessionLoginBean sessionLoginBean) {
                handleLoginResponse(sessionLoginBean);
            }

            // Transport failure: reports false, wipes the stored credentials, and posts both
            // SessionChangedEvent and LoginStatusEvent(false).
            @Override
            public void onFailure(String description) {
                LogUtils.log(description);
                if (callback != null) {
                    callback.onLoginResult(false);
                }
                AvgPrefs.setChannelUId("");
                AvgPrefs.setChannelSessionId("");
                AvgPrefs.setA13Token("");
                AvgPrefs.setToken("");
                AvgPrefs.setHasLogin(false);
                EventBus.getDefault().post(new SessionChangedEvent());
                //登录结果
                EventBus.getDefault().post(new LoginStatusEvent(false));
            }

            // Data present means success: the aid, token (hostId) and role id are stored. Codes
            // 502001, 502002 and 511003 wipe the credentials and ask the host to show login,
            // without invoking callback or posting LoginStatusEvent. Any other reply wipes the
            // credentials and posts LoginStatusEvent(false), again without the callback.
            public void handleLoginResponse(SessionLoginBean sessionLoginBean) {
                if (sessionLoginBean != null && sessionLoginBean.getData() != null) {
                    AvgPrefs.setAId(String.valueOf(sessionLoginBean.getData().getMatrixAid()));
                    AvgPrefs.setToken(sessionLoginBean.getData().getHostId());
                    AvgPrefs.setRoleId(String.valueOf(sessionLoginBean.getData().getId()));
                    AvgPrefs.setAppUserId1(sessionLoginBean.getData().getId());
                    LogUtils.log("login in success");
                    AvgPrefs.setHasLogin(true);
                    // Success resets the attempt budget to 1 instead of 0, because this call
                    // counted as one attempt.
                    mLoginTimes = 1;
                    //登录结果
                    EventBus.getDefault().post(new LoginStatusEvent(true));
                    if (callback != null) {
                        callback.onLoginResult(true);
                    }
                } else if (sessionLoginBean != null && sessionLoginBean.getState() != null && sessionLoginBean.getState().getCode() == 502001) {
                    LogUtils.log("login in fail to login out");
                    AvgPrefs.setChannelUId("");
                    AvgPrefs.setChannelSessionId("");
                    AvgPrefs.setA13Token("");
                    AvgPrefs.setToken("");
                    AvgPrefs.setHasLogin(false);
                    if (mOnShowLoginListener != null) {
                        mOnShowLoginListener.showLogin("", null);
                    }
                } else if (sessionLoginBean != null && sessionLoginBean.getState() != null && sessionLoginBean.getState().getCode() == 502002) {
                    LogUtils.log("login in fail to login out1");
                    AvgPrefs.setChannelUId("");
                    AvgPrefs.setChannelSessionId("");
                    AvgPrefs.setA13Token("");
                    AvgPrefs.setToken("");
                    AvgPrefs.setHasLogin(false);
                    if (mOnShowLoginListener != null) {
                        mOnShowLoginListener.showLogin("", null);
                    }
                } else if (sessionLoginBean != null && sessionLoginBean.getState() != null && sessionLoginBean.getState().getCode() == 511003) {
                    LogUtils.log("login in fail to login out2");
                    AvgPrefs.setChannelUId("");
                    AvgPrefs.setChannelSessionId("");
                    AvgPrefs.setA13Token("");
                    AvgPrefs.setToken("");
                    AvgPrefs.setHasLogin(false);
                    if (mOnShowLoginListener != null) {
                        mOnShowLoginListener.showLogin("", null);
                    }
                } else {
                    // Only the server message is logged; the callback gets no result on this path.
                    if (sessionLoginBean != null && sessionLoginBean.getState() != null) {
                        LogUtils.log("login in " + sessionLoginBean.getState().getMessage());
                    }
                    AvgPrefs.setChannelUId("");
                    AvgPrefs.setChannelSessionId("");
                    AvgPrefs.setA13Token("");
                    AvgPrefs.setToken("");
                    AvgPrefs.setHasLogin(false);
                    //登录结果
                    EventBus.getDefault().post(new LoginStatusEvent(false));
                }
                // Posted after every branch of the response, success included.
                EventBus.getDefault().post(new SessionChangedEvent());
            }
        });
    }

    /**
     * Sends the same signin request as loginIn but reports only through the callback. It posts no
     * EventBus events and skips the 10-attempt and 500 ms throttles. Unlike loginIn, empty input
     * reports false.
     */
    public static void updateToken(String sdkUid, String sessionId, final LoginCallback2 callback) {
        if (TextUtils.isEmpty(sdkUid) || TextUtils.isEmpty(sessionId)) {
            if (callback != null) {
                callback.onLoginResult(false);
            }
            return;
        }
        AvgPrefs.setUniId(sDeviceId);
        AvgPrefs.setChannelUId(sdkUid);
        AvgPrefs.setChannelSessionId(sessionId);
        AvgPrefs.setA13Token("A13_SDK_TOKEN=" + sessionId);

        Gson gson = new Gson();
        LoginParam loginParam = new LoginParam();
        LoginParam.ClientInfoBean clientInfo = new LoginParam.ClientInfoBean();
        clientInfo.setAppChannel(mAppChannel);
        clientInfo.setDeviceId(sDeviceId);
        clientInfo.setDeviceHeight(mHeight);
        clientInfo.setDeviceWidth(mWidth);
        clientInfo.setAppVersion(Build.VERSION.RELEASE);
        clientInfo.setPayChannel(mAppChannel);
        clientInfo.setOsName("android");
        clientInfo.setOsVersion(Build.VERSION.RELEASE);
        clientInfo.setLoginChannel(mAppChannel);
        clientInfo.setAppVersion(mVersionCode);

        loginParam.setClientInfo(clientInfo);
        loginParam.setSdkSessionId(sessionId);
        loginParam.setSdkUid(Integer.parseInt(sdkUid));
        loginParam.setUserName("");
        loginParam.setAvatar("");
        loginParam.setGender(0);

        String url = "https://portal.example/avg-portal-api/session/signin";
        String param = gson.toJson(loginParam);
        HttpClient.getInstance().post(url, param, new HttpCallback<SessionLoginBean>() {
            @Override
            public void onResponse(SessionLoginBean sessionLoginBean) {
                handleLoginResponse(sessionLoginBean);
            }

            // On failure the credentials written above stay stored; only the callback learns of
            // the error.
            @Override
            public void onFailure(String description) {
                if (callback != null) {
                    callback.onLoginResult(false);
                }
            }

            // Without data, any state code, 502001 included, just reports false; nothing is wiped
            // and no login prompt is shown.
            public void handleLoginResponse(SessionLoginBean sessionLoginBean) {
                if (sessionLoginBean != null && sessionLoginBean.getData() != null) {
                    AvgPrefs.setAId(String.valueOf(sessionLoginBean.getData().getMatrixAid()));
                    AvgPrefs.setToken(sessionLoginBean.getData().getHostId());
                    AvgPrefs.setRoleId(String.valueOf(sessionLoginBean.getData().getId()));
                    AvgPrefs.setAppUserId1(sessionLoginBean.getData().getId());
                    LogUtils.log("login in success");
                    AvgPrefs.setHasLogin(true);
                    mLoginTimes = 1;
                    if (callback != null) {
                        callback.onLoginResult(true);
                    }
                } else {
                    if (callback != null) {
                        callback.onLoginResult(false);
                    }
                }
            }
        });
    }

    /**
     * Clears the stored channel and session credentials, then asks the host, if a listener exists,
     * to show its login screen. The list lookups call it before retrying.
     */
    public static void retry() {
        LogUtils.log("login in fail to login out");
        AvgPrefs.setChannelUId("");
        AvgPrefs.setChannelSessionId("");
        AvgPrefs.setA13Token("");
        AvgPrefs.setToken("");
        AvgPrefs.setHasLogin(false);
        if (mOnShowLoginListener != null) {
            mOnShowLoginListener.showLogin("", null);
        }
    }

    /**
     * Same clearing as retry without the login prompt; loginOut uses it on every outcome.
     */
    public static void setEmpty() {
        LogUtils.log("login in fail to login out");
        AvgPrefs.setChannelUId("");
        AvgPrefs.setChannelSessionId("");
        AvgPrefs.setA13Token("");
        AvgPrefs.setToken("");
        AvgPrefs.setHasLogin(false);
    }

    /**
     * Posts LoginStatusEvent(false) right after queuing the signout request, so listeners hear of
     * it before the server replies.
     */
    public static void loginOut(final LogoutCallback callback) {
        LogUtils.log("login out success");
        mLoginTimes = 0;
        HttpClient.getInstance().post("https://portal.example/avg-portal-api/session/signout", "", new HttpCallback<BaseBean>() {
            @Override
            public void onResponse(BaseBean baseBean) {
                handleLogoutResponse(baseBean);
            }

            // A failed request still clears local credentials, but the callback receives false.
            @Override
            public void onFailure(String description) {
                super.onFailure(description);
                LogUtils.log(description);
                setEmpty();
                if (callback != null) {
                    callback.onLogoutResult(false);
                }
            }

            // Both branches report true and clear credentials, so a signout the server refuses
            // looks like success to the caller; only the log differs.
            public void handleLogoutResponse(BaseBean baseBean) {
                if (baseBean != null && baseBean.getState() != null && baseBean.getState().getCode() == 200000) {
                    LogUtils.log("login out success1");
                    if (callback != null) {
                        callback.onLogoutResult(true);
                    }
                    setEmpty();
                } else {
                    if (callback != null) {
                        callback.onLogoutResult(true);
                    }
                    setEmpty();
                    LogUtils.log("login out success1 fail");
                    if (baseBean != null && baseBean.getState() != null) {
                        LogUtils.log(baseBean.getState().getMessage());
                    }
                }
            }
        });
        // Runs on the calling thread whatever the network outcome.
        EventBus.getDefault().post(new LoginStatusEvent(false));
    }


    /**
     * Devices that canPlay would reject get an empty list with no request. The isTest flag maps to
     * isProd=1 or 0. On 502001, 502002 or 511003 the method clears the session through retry and
     * calls itself again, bounded by mGetGameListTimeNum.
     */
    public static void getGameList(int page, int pageSize, final GameListCallback callback, boolean isTest) {
        int romType = AppUtils.getRomType();
        LogUtils.log("rom: " + romType);
        // Example chain: calls 1 to 4 raise the counter to 4; a fifth retry sees 4 > 3, resets it
        // to 0 and returns with no callback.
        if (mGetGameListTimeNum > 3) {
            mGetGameListTimeNum = 0;
            return;
        }
        mGetGameListTimeNum++;
        // The counter has already been incremented here, and these early exits do not reset it.
        if (romType >= 0 && romType < 2) {
            if (callback != null) {
                callback.onGameList(new ArrayList<GameBean>());
            }
            return;
        }
        LogUtils.log("sdk: " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT <= 21) {
            if (callback != null) {
                callback.onGameList(new ArrayList<GameBean>());
            }
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        if (!isTest) {
            params.put("isProd", 1 + "");
        } else {
            params.put("isProd", 0 + "");
        }
        HttpClient.getInstance().request("https://portal.example/avg-portal-api/third-party/game/recommend", params, new HttpCallback<GameListBean>() {
            @Override
            public void onResponse(GameListBean gameListBean) {
                handleGameListResponse(gameListBean);
            }

            @Override
            public void onFailure(String description) {
                LogUtils.log(description);
                mGetGameListTimeNum = 0;
                if (callback != null) {
                    ArrayList<GameBean> list = new ArrayList<>();
                    callback.onGameList(list);
                }
            }

            // Success reports the server list, then logs a page_home exposure with the ids of its
            // non-null games; an empty list skips the exposure log.
            public void handleGameListResponse(GameListBean gameListBean) {
                if (gameListBean != null && gameListBean.getData() != null) {
                    if (callback != null) {
                        mGetGameListTimeNum = 0;
                        callback.onGameList(gameListBean.getData());
                        // 页面曝光 埋点
                        if (gameListBean.getData().size() > 0) {
                            List<Integer> gameIds = new ArrayList<>();
                            for (GameBean bean : gameListBean.getData()) {
                                if (bean != null) {
                                    gameIds.add(bean.getId());
                                }
                            }
                            A13SdkLogManager.getInstance().gameShow("page_home", gameIds);
                        }
                    }
                } else if (gameListBean != null && gameListBean.getState() != null && gameListBean.getState().getCode() == 502001) {
                    // retry wipes the session and prompts login before the repeat request; each
                    // repeat adds 1 to the counter.
                    retry();
                    getGameList(0, 0, callback, isTest);
                } else if (gameListBean != null && gameListBean.getState() != null && gameListBean.getState().getCode() == 502002) {
                    retry();
                    getGameList(0, 0, callback, isTest);
                } else if (gameListBean != null && gameListBean.getState() != null && gameListBean.getState().getCode() == 511003) {
                    retry();
                    getGameList(0, 0, callback, isTest);
                } else {
                    // Any other failure resets the counter and hands back an empty list.
                    mGetGameListTimeNum = 0;
                    if (callback != null) {
                        ArrayList<GameBean> list = new ArrayList<>();
                        callback.onGameList(list);
                    }
                }
            }
        });
    }


    /**
     * Works like getGameList for a single game named gameName: an empty name returns with no
     * callback, and mGetGameTimeNum bounds the retry chain the same way. A found game comes back
     * as a one-item list.
     */
    public static void getGame(final String gameName, final GameListCallback callback, boolean isTest) {
        if (TextUtils.isEmpty(gameName)) {
            return;
        }
        int romType = AppUtils.getRomType();
        LogUtils.log("rom: " + romType);
        if (mGetGameTimeNum > 3) {
            mGetGameTimeNum = 0;
            return;
        }
        mGetGameTimeNum++;
        if (romType >= 0 && romType < 2) {
            if (callback != null) {
                callback.onGameList(new ArrayList<GameBean>());
            }
            return;
        }
        LogUtils.log("sdk: " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT <= 21) {
            if (callback != null) {
                callback.onGameList(new ArrayList<GameBean>());
            }
            return;
        }
        GameParam gameParam = new GameParam();
        gameParam.setGameName(gameName);

        // Sent as the isProd query value: "1" for production, "0" when isTest is true.
        String isProd = "1";
        if (!isTest) { // 正式
            isProd = "1";
        } else { // 测试
            isProd = "0";
        }

        Gson gson = new Gson();
        LogUtils.log(gameName);
        String param = gson.toJson(gameParam);
        LogUtils.log(param);
        // The game name travels as a Gson-serialized GameParam in the body, while isProd goes in
        // the URL.
        HttpClient.getInstance().post("https://portal.example/avg-portal-api/third-party/game?isProd=" + isProd, param, new HttpCallback<OneGameBean>() {
            @Override
            public void onResponse(OneGameBean oneGameBean) {
                handleGameResponse(oneGameBean);
            }

            @Override
            public void onFailure(String description) {
                LogUtils.log(description);
                mGetGameTimeNum = 0;
                if (callback != null) {
                    ArrayList<GameBean> list = new ArrayList<>();
                    callback.onGameList(list);
                }
            }

            public void handleGameResponse(OneGameBean oneGameBean) {
                // An id of 0 counts as not found and falls through to the state-code checks.
                if (oneGameBean != null && oneGameBean.getData() != null && oneGameBean.getData().getId() != 0) {
                    mGetGameTimeNum = 0;
                    if (callback != null) {
                        List<GameBean> list = new ArrayList<>();
                        GameBean gameBean = new GameBean();
                        gameBean.setId(oneGameBean.getData().getId());
                        gameBean.setGameName(oneGameBean.getData().getGameName());
                        gameBean.setCover(oneGameBean.getData().getCover());
                        gameBean.setPopularity(oneGameBean.getData().getPopularity());
                        gameBean.setDescription(oneGameBean.getData().getDescription());
                        gameBean.setIsNew(oneGameBean.getData().getIsNew());
                        gameBean.setIsUpdated(oneGameBean.getData().getIsUpdated());
                        list.add(gameBean);
                        callback.onGameList(list);
                        // 页面曝光 埋点
                        List<Integer> gameIds = new ArrayList<>();
                        gameIds.add(oneGameBean.getData().getId());
                        A13SdkLogManager.getInstance().gameShow("page_home", gameIds);
                    }
                } else if (oneGameBean != null && oneGameBean.getState() != null && oneGameBean.getState().getCode() == 502001) {
                    retry();
                    getGame(gameName, callback, isTest);
                } else if (oneGameBean != null && oneGameBean.getState() != null && oneGameBean.getState().getCode() == 502002) {
                    retry();
                    getGame(gameName, callback, isTest);
                } else if (oneGameBean != null && oneGameBean.getState() != null && oneGameBean.getState().getCode() == 511003) {
                    retry();
                    getGame(gameName, callback, isTest);
                } else {
                    mGetGameTimeNum = 0;
                    if (oneGameBean != null && oneGameBean.getState() != null) {
                        LogUtils.log(oneGameBean.getState().getMessage());
                    }
                    if (callback != null) {
                        ArrayList<GameBean> list = new ArrayList<>();
                        callback.onGameList(list);
                    }
                }
            }
        });
    }

    /**
     * A null activity returns before any listener runs. Otherwise onGameStart fires first,
     * IS_PLAYING is set, and the launcher's fail count is reset before it starts gameId.
     */
    public static void playGame(Activity activity, int gameId, String gameName, OnPlayFinishListener listener) {
        if (activity == null) {
            return;
        }
        if (mOnGamePlayListener != null) {
            mOnGamePlayListener.onGameStart(gameId);
        }
        IS_PLAYING = true;
        mOpenGameUtil.resetCheckFailCount();
        mOpenGameUtil.startGame(activity, gameId);
    }

    public static long getCacheSize() {
        return 0;
    }

    /**
     * The AsyncTask yields 0L, and onPostExecute hands it to the callback on the UI thread.
     */
    public static void getCacheSize(final CacheSizeCallback callback) {
        new AsyncTask<String, Integer, Long>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Long doInBackground(String... params) {
                return 0L;
            }

            @Override
            protected void onPostExecute(Long cacheSize) {
                super.onPostExecute(cacheSize);
                if (callback != null) {
                    callback.onCacheSize(cacheSize);
                    LogUtils.log(cacheSize + "");
                }
            }
        }.execute();
    }

    /**
     * Deletes the finished-game directory on a background thread; any exception is swallowed. The
     * callback then receives true whether or not deletion succeeded.
     */
    public static void clearCache(final ClearCacheCallback callback) {
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    StorageUtils.deleteRecursively(new File(StorageUtils.getGameDoneDir()));
                } catch (Exception e) {

                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (callback != null) {
                    callback.onClearResult(true);
                }
            }
        }.execute();
    }

    /**
     * The outcome is posted to EventBus as a ChargeResultEvent either way.
     */
    public static void setPayStatus(boolean success) {
        if (success) {
            LogUtils.log("manhua pay success");
        } else {
            LogUtils.log("manhua pay fail");
        }
        EventBus.getDefault().post(new ChargeResultEvent(success));
    }

    /**
     * Sets both LogUtils.logEnabled and the sPrintLog mirror, keeping the two in step.
     */
    public static void setLogPrint(boolean isOpen) {
        LogUtils.logEnabled = isOpen;
        sPrintLog = isOpen;
    }

    /**
     * Null is ignored, so only unInit can remove a registered log listener.
     */
    public static void setLogListener(OnLogListener callback) {
        if (callback != null) {
            mOnLogListener = callback;
        }
    }

    /**
     * Needs a prior successful login, because hostid, aid and role id come from what
     * handleLoginResponse stored. The host gets an OrderParam through mOnPayListener on code 200,
     * and null on any other reply or a transport failure.
     */
    public static void createOrder(int type, int gameId, final String targetId, final int payMoney, final String payCurrency, final int payMethod, final String goodsId, final String goodsInfo, final int goodsCount, final int price, final String currency, final String gameName) {
        CreateOrderParam orderParam = new CreateOrderParam();
        orderParam.setGameid("YOUR_GAME_ID");
        orderParam.setHostid(AvgPrefs.getToken());
        orderParam.setLogin_channel(mAppChannel);
        orderParam.setPay_channel(mAppChannel);
        orderParam.setApp_channel(mAppChannel);
        orderParam.setPlatform("ad");
        orderParam.setSdkuid(AvgPrefs.getChannelUIdStored());
        orderParam.setSdk_version(NTAvg.SDKVERSION);
        // The aid comes back as text from AvgPrefs and must parse as a decimal int, otherwise this
        // throws before any request.
        orderParam.setAid(Integer.parseInt(AvgPrefs.getAId()));
        orderParam.setRoleid(AvgPrefs.getRoleId());
        orderParam.setGoodsid(goodsId);
        orderParam.setGoodscount(goodsCount);
        // Unix time in seconds, cast to int; e.g. 1700000000123 ms gives 1700000000.
        orderParam.setTimestamp((int) (System.currentTimeMillis() / 1000));
        orderParam.setUdid(NTAvg.sDeviceId);
        orderParam.setDeviceid(NTAvg.sDeviceId);
        Gson gson = new Gson();

        // ExtInfo carries type, targetId and gameId as JSON. The same string goes into the order
        // request and, on success, into OrderParam.extInfo.
        String extInfo = gson.toJson(new ExtInfo(type, targetId, gameId));
        LogUtils.log(extInfo);

        orderParam.setExt_info(extInfo);
        String param = gson.toJson(orderParam);
        // The test endpoint is the default; sServerType 0 switches to production.
        String url = "https://paysdk-test.example/a13/sdk/create_order";
        if (sServerType == 0) {
            url = "https://paysdk.example/a13/sdk/create_order";
        }
        HttpClient.getInstance().post(url, param, new HttpCallback<CreateOrderRespons>() {
            @Override
            public void onResponse(CreateOrderRespons createOrderRespons) {
                handleOrderResponse(createOrderRespons);
            }

            @Override
            public void onFailure(String description) {
                super.onFailure(description);
                LogUtils.log(description);
                if (mOnPayListener != null) {
                    mOnPayListener.onPay(null);
                }
            }

            public void handleOrderResponse(CreateOrderRespons createOrderRespons) {
                // Only code 200 counts as created; the returned sn becomes the order's cporderId.
                if (createOrderRespons != null && createOrderRespons.getCode() == 200) {
                    LogUtils.log("create order success:" + createOrderRespons.getSn());
                    if (mOnPayListener != null) {
                        OrderParam order = new OrderParam();
                        order.setCporderId(createOrderRespons.getSn());
                        order.setGoodsId(goodsId);
                        order.setGoodsInfo(goodsInfo);
                        order.setGoodsCount(goodsCount);
                        order.setPayMoney(payMoney);
                        order.setPayCurrency(payCurrency);
                        order.setPrice(price);
                        order.setCurrency(currency);
                        order.setPayMethod(String.valueOf(payMethod));
                        order.setRoleId(AvgPrefs.getRoleId());
                        order.setTest(NTAvg.sIsTest);
                        order.setExtInfo(extInfo);
                        order.setA13GameId(gameId);
                        order.setA13GameName(gameName);
                        order.setTargetId(targetId);
                        mOnPayListener.onPay(order);
                    }
                } else {
                    if (mOnPayListener != null) {
                        mOnPayListener.onPay(null);
                    }
                    if (createOrderRespons != null) {
                        LogUtils.log("create order fail: " + createOrderRespons.getCode());
                    } else {
                        LogUtils.log("create order fail: ");
                    }
                }
            }
        });
    }

    public static OkHttpClient getOkHttpClient() {
        return HttpClient.getInstance().getOkHttpClient();
    }

    /**
     * Reads the persisted flag that login success sets and setEmpty clears.
     */
    public static boolean getLoginStatus() {
        return AvgPrefs.isLoggedIn();
    }

    /**
     * Drops the pay, show-login, play-finish and log listeners and the activity and context
     * references, and zeroes the login counter; other listeners and stored credentials remain.
     */
    public static void unInit() {
        if (mOnPayListener != null) {
            mOnPayListener = null;
        }
        mLoginTimes = 0;
        if (mOnShowLoginListener != null) {
            mOnShowLoginListener = null;
        }
        if (mOnPlayFinishListener != null) {
            mOnPlayFinishListener = null;
        }
        if (mOnLogListener != null) {
            mOnLogListener = null;
        }
        if (mActivity != null) {
            mActivity = null;
        }
        if (mContext != null) {
            mContext = null;
        }
    }

    /**
     * ROM types 0 and 1 are rejected, and the SDK level must exceed 21. Example: API 21 gives
     * false, and API 23 with ROM type 2 gives true. getGameList and getGame apply the same test.
     */
    public static boolean canPlay() {
        int romType = AppUtils.getRomType();
        LogUtils.log("rom: " + romType);
        boolean isAbleRomType = true;
        if (romType >= 0 && romType < 2) {
            isAbleRomType = false;
        }
        LogUtils.log("sdk: " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT > 21) {
            return isAbleRomType;
        }
        return false;
    }

    /**
     * Uploads pending loading and frame logs only when a network is present, with errors ignored.
     * It then stops both preloaders, notifies the play listener, releases the launcher, and clears
     * lastGameId and IS_PLAYING.
     */
    public static void playFinish(int gameId) {
        if (NetWorkUtils.getNetWorkType(mActivity) != NetWorkUtils.NetWorkType.NONE) {
            try {
                A13SdkLogManager.getInstance().doLoadingReport();// 上报新的loading
                A13SdkLogManager.getInstance().doFrameLogReport();//上报新的帧与帧数据
            } catch (Exception e) {
            }
        }
        PreLoadFileManager.stopPreloadGame();
        AvgSdkUtils.stopPreloadGame();
        if (mOnGamePlayListener != null) {
            mOnGamePlayListener.onGameFinish(gameId);
        }
        // The null check lets playFinish run safely when init never created the launcher.
        if(mOpenGameUtil != null){
            mOpenGameUtil.release();// 释放资源
        }
        GameEngineLauncher.lastGameId = 0;
        IS_PLAYING = false;
    }

    /**
     * Implemented in the native library loaded by the static block; method selects the variant.
     */
    public static native String decode(String s, int method);

    /**
     * Counterpart of decode, backed by the same native library.
     */
    public static native String encode(String s, int method);
}
