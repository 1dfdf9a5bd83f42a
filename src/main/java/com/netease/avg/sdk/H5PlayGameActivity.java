/*
 * Runs one H5 game inside an X5 WebView in a full-screen activity and connects the game page to
 * native services. onCreate reads the game id, version and orientation from the Intent, builds the
 * payment list, configures the WebView and its cookies, and loads the engine page. A WebViewClient
 * answers GET requests for scenes, configs, engine files and media from local storage where a
 * usable file exists; it records the scene and config URLs it could not serve, and preloadResource
 * later hands those to the preloader. The page calls native methods through the object registered
 * as AVG_BRIDGE. Native code answers by loading "javascript:EngineJSBridge..." URLs, driven by
 * EventBus events, share SDK callbacks and lifecycle methods, while uiHandler runs the periodic
 * heartbeat and memory tasks.
 */
package com.netease.avg.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.netease.avg.sdk.event.ChargeDoneEvent;
import com.netease.avg.sdk.event.ChargeResultEvent;
import com.netease.avg.sdk.event.ClientRefreshEvent;
import com.netease.avg.sdk.event.ExitDialogEvent;
import com.netease.avg.sdk.event.GameStopEvent;
import com.netease.avg.sdk.event.LoginStatusEvent;
import com.netease.avg.sdk.event.OpenAppStoreEvent;
import com.netease.avg.sdk.event.ShareImageEvent;
import com.netease.avg.sdk.event.ShareResultEvent;
import com.netease.avg.sdk.event.AdResultEvent;
import com.netease.avg.sdk.bean.ChargeMethodBean;
import com.netease.avg.sdk.bean.GameInfoBean;
import com.netease.avg.sdk.bean.LeftSlideBackBean;
import com.netease.avg.sdk.bean.PayMethodBean;
import com.netease.avg.sdk.bean.ReportCrashBean;
import com.netease.avg.sdk.bean.ReportFrameBean;
import com.netease.avg.sdk.bean.ReportLoadingBean;
import com.netease.avg.sdk.bean.ShareInfoBean;
import com.netease.avg.sdk.bean.ShareParamBean;
import com.netease.avg.sdk.bean.ShareResultBean;
import com.netease.avg.sdk.bean.UrlBean;
import com.netease.avg.sdk.bean.VideoUrlBean;
import com.netease.avg.sdk.callback.LoginCallback3;
import com.netease.avg.sdk.http.HttpCallback;
import com.netease.avg.sdk.http.HttpClient;
import com.netease.avg.sdk.db.ArchiveDaoUtil;
import com.netease.avg.sdk.db.LocalStorageFileUtils;
import com.netease.avg.sdk.db.entity.GameConfigBean;
import com.netease.avg.sdk.db.entity.LocalStorageBean;
import com.netease.avg.sdk.manager.A13SdkLogManager;
import com.netease.avg.sdk.manager.ClientInfoManager;
import com.netease.avg.sdk.manager.PreLoadFileManager;
import com.netease.avg.sdk.util.ArchiveHelper;
import com.netease.avg.sdk.util.AppUtils;
import com.netease.avg.sdk.util.AvgPrefs;
import com.netease.avg.sdk.util.NetWorkUtils;
import com.netease.avg.sdk.util.StorageUtils;
import com.netease.avg.sdk.util.ToastUtils;
import com.netease.avg.sdk.view.BottomShareView;
import com.netease.avg.sdk.view.ExitConfirmDialog;
import com.netease.avg.sdk.view.GameInfoView;
import com.netease.avg.sdk.view.GameStopDialog;
import com.netease.avg.sdk.view.X5WebView;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One object is both the Weibo share callback and the QQ IUiListener. A share started by the page
 * sets shareResultId, and its result is then forwarded through AvgSdkUtils.shareResult. A share
 * started from the native menu leaves shareResultId null, and only its success is logged, through
 * shareSuccess.
 */
public class H5PlayGameActivity extends AppCompatActivity
        implements WbShareCallback, IUiListener {

    /**
     * Intent extra keys read in onCreate. They must match the keys the launching code puts into
     * the Intent, or the defaults apply: game id 0 and version 0.
     */
    public static String GAME_ID = "game_id";
    public static String GAME_VERSION = "game_version";
    /**
     * Orientation extra: 2 selects portrait, and any other value (the default is 1) selects
     * landscape.
     */
    public static String GAME_MODE = "game_orientation_mode";
    /**
     * Name under which this activity is exposed to page JavaScript. onDestroy removes the
     * interface by the same field, so the two calls stay in step.
     */
    private final String bridgeName = "AVG_BRIDGE";
    private View backButton;
    private int gameId;
    private int gameVersion;
    /**
     * Set to null in onDestroy. Posted tasks and callbacks check it before calling loadUrl,
     * because they can run after teardown.
     */
    private X5WebView webView = null;
    private LinearLayout gameInfoLayout = null;
    private GameInfoView gameInfoView;
    private View maskView;
    private ImageView coverImage;

    private ArchiveDaoUtil archiveDao;
    private String engineUrl;
    /**
     * Channel of the current native share: 0 WeChat session, 1 WeChat moments, 2 QQ, 3 QZone, 4
     * Weibo. shareSuccess logs it and then resets it to -1.
     */
    private int shareChannel = -1;
    private Runnable memoryReportTask;
    private Runnable placeholderTask;
    /**
     * Posted by onPause with a delay of NTAvg.sPauseDelay and removed by onResume, so only a pause
     * longer than that delay clears the "app is playing" preference.
     */
    private Runnable engineStateTask;
    /**
     * Token string from updateToken, held until the login result runs on the main thread. It is
     * set to "" once passed back, so a later result for the same request sends nothing.
     */
    private String pendingToken;
    /**
     * Reposts itself every 120000 ms. onResume restarts it and onPause stops it, so beats are sent
     * only while the game is in the foreground.
     */
    private Runnable heartbeatTask;


    private PowerManager powerManager = null;
    /**
     * Created in onCreate, acquired in onResume and released in onPause, so the screen stays on
     * only while the game is visible.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Filled by loadSceneFile on WebView loader threads and emptied by preloadResource on the
     * bridge thread, which is why a synchronized list is used.
     */
    private List<String> pendingSceneUrls = Collections.synchronizedList(new ArrayList<String>());//待请求的场景文件url集合
    private ExitConfirmDialog exitDialog;
    private Handler uiHandler;
    private GameInfoBean gameInfo;
    /**
     * True until the H5 storage has been copied. Only while it is false does the engine URL get
     * "&useNativeLocalStorage=true" appended.
     */
    private boolean useNativeStorage;


    /**
     * Time of the last handled configuration change, first set at creation. onConfigurationChanged
     * ignores changes that come within 3000 ms of it.
     */
    private long lastConfigChangeTime;
    private PopupWindow shareWindow;
    private View.OnClickListener shareListener;
    /**
     * Debounce clock for shareSuccess: a second success within 1000 ms of the last one is not
     * logged.
     */
    long lastShareTime;
    /**
     * Trace id created for each native share attempt. The attempt log and the success log carry
     * the same id, so the two can be matched.
     */
    private String shareId = "";
    /**
     * Set when onCreate requests landscape, so that onConfigurationChanged consumes the first
     * change (the one this request causes) without toggling the mask.
     */
    private boolean skipConfigChange = false;
    private long lastRotateTime;

    /**
     * Pay method id of the last avgStartCharge. onResume posts ChargeDoneEvent when it is 5 and
     * then resets it to 0, so the event is posted once per charge.
     */
    private int chargeType;
    /**
     * While true, onPause leaves the WebView and its timers running, so the page stays live behind
     * a payment screen. onResume clears it.
     */
    private boolean inCharge;
    private AudioManager audioManager;
    /**
     * Serialised to JSON by avgPayMethod. onCreate fills it with defaults for the channel, and
     * loadChargeMethods may replace them with the server list. It is null after onDestroy.
     */
    private PayMethodBean payMethods;
    private Runnable chargeResultTask;
    /**
     * Counts reportLoading calls since the last scheduled upload. At 30, with a network present,
     * an upload is scheduled and the counter is reset.
     */
    private int loadingReportCount;
    private Runnable loadingReportTask, loginStatusTask;
    /**
     * Time of the last heartbeat. onPause uses it to report the partial interval since that beat.
     */
    private long lastHeartbeatTime;


    private Runnable frameReportTask;
    /**
     * Same scheme as loadingReportCount, for frame logs, with a threshold of 20.
     */
    int frameReportCount;
    private Runnable preloadTask, tokenUpdateTask, noopTask;
    private Bitmap shareThumb;
    private boolean shareSucceeded;
    /**
     * pendingFileUrl holds the config URL that loadConfigFile could not serve, for preloadResource
     * to fetch. shareResultId holds the id of a share the page started.
     */
    private String pendingFileUrl, shareResultId;
    /**
     * Created for the first stop event only. Once it exists, later GameStopEvents show nothing.
     */
    private GameStopDialog stopDialog;
    /**
     * 1 means landscape and 2 means portrait. It picks the exit dialog style and the width of the
     * info panel.
     */
    private int orientationMode = 1;
    /**
     * engineInstalled is true when the local engine directory has any entries; it gates /engine/
     * interception and getVideoUrl. pendingShareCallback is set by WeChat shares so that onResume
     * counts the return as a success.
     */
    private boolean engineInstalled, pendingShareCallback;

    /**
     * Window, orientation and statics are set up before super.onCreate; the view, WebView, cookies
     * and engine URL are set up after it. The runnables must exist before uiHandler posts them,
     * and the WebViewClient must be set before the engine page is loaded.
     */
    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created first, because the memory task, the heartbeat and the exit dialog paths all post
        // through it.
        uiHandler = new Handler();
        lastConfigChangeTime = System.currentTimeMillis();
        // Process-wide flags telling other SDK code that a game is running. onDestroy sets both
        // back to false.
        ShareConstants.sInGame = true;
        NTAvg.IS_PLAYING = true;
        // A window feature can only be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        AvgSdkUtils.setLeftSlideExitGame(1);
        if (intent != null) {
            orientationMode = intent.getIntExtra(GAME_MODE, 1);
        }

        // The orientation is requested before super.onCreate. A landscape request triggers a
        // configuration change, which skipConfigChange absorbs.
        if (orientationMode == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            skipConfigChange = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onCreate(savedInstanceState);
        // reportCrash sets this flag. onDestroy uploads the crash log only when it is set, so it
        // starts out false for every session.
        AvgSdkUtils.doCrash = false;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        powerManager = (PowerManager) getApplication().getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My App:My Lock");
        // useNativeStorage is the inverse of the "had copy H5 storage" preference.
        if (AvgPrefs.isHadCopyH5Storage()) {
            useNativeStorage = false;
        } else {
            useNativeStorage = true;
        }

        engineStateTask = new Runnable() {
            @Override
            public void run() {
                AvgPrefs.setAppIsPlaying(false);
            }
        };


        // Stores the used memory every 3000 ms for as long as uiHandler and this field exist.
        // onDestroy removes it.
        memoryReportTask = new Runnable() {
            @Override
            public void run() {
                AvgPrefs.setLastAppMemo(AppUtils.getUsedMemory());
                if (uiHandler != null && memoryReportTask != null) {
                    uiHandler.postDelayed(memoryReportTask, 3000);
                }
            }
        };
        // The preloader is initialised before the page can call preloadResource, which posts
        // PreLoadFileManager.preloadGame.
        PreLoadFileManager.init(H5PlayGameActivity.this);
        StringBuilder builder = new StringBuilder(StorageUtils.rootDir).append("AvgNetease").append(File.separator).append("engine").append
                (File.separator).append("avg_engine");
        File engineFile = new File(builder.toString());
        // listFiles returns null for a missing directory, so a missing engine directory and an
        // empty one both count as not installed, and requests then go to the network.
        File enginePathFiles[] = engineFile.listFiles();
        if (enginePathFiles == null || enginePathFiles.length == 0) {
            engineInstalled = false;
        } else {
            engineInstalled = true;
        }
        AvgPrefs.setLastPlayEngineType(2);
        // Registered for the Subscribe handlers below. onDestroy unregisters, so no events reach a
        // destroyed activity.
        EventBus.getDefault().register(this);

        if (engineInstalled) {
            Log.e("had_engine", "had");
        } else {
            Log.e("had_engine", "no");
        }

        // Posted at once, and it keeps reposting itself every 3 s after that.
        uiHandler.post(memoryReportTask);


        // On confirm, the last game id is cleared and portrait is requested before finishing; a
        // failure of that request is ignored so that finish still runs. The last argument is false
        // only in portrait mode.
        exitDialog = new ExitConfirmDialog(H5PlayGameActivity.this, "确定退出作品？", new ExitConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                AvgPrefs.setLastGameId(0);
                try {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } catch (Exception e) {
                }
                finish();
            }

            @Override
            public void onCancel() {

            }
        }, "退出", "#FF7CC0", orientationMode == 2 ? false : true);
        // When logged in, other listeners are asked to refresh the client state as the game
        // starts.
        if (AvgPrefs.isLoggedIn()) {
            EventBus.getDefault().post(new ClientRefreshEvent());
        }
        setContentView(R.layout.sdk_game_engine_layout);
        webView = (X5WebView) findViewById(R.id.webview);
        maskView = findViewById(R.id.bg_mask);
        gameInfoLayout = (LinearLayout) findViewById(R.id.game_info_layout);
        // The info panel starts empty and hidden. A tap on its background closes it, and a tap on
        // the mask hides the mask.
        gameInfoLayout.removeAllViews();
        gameInfoLayout.setVisibility(View.GONE);
        gameInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gameInfoLayout != null) {
                    gameInfoLayout.setVisibility(View.GONE);
                }
            }
        });
        maskView.setVisibility(View.GONE);
        coverImage = (ImageView) findViewById(R.id.game_image);
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (maskView != null) {
                    maskView.setVisibility(View.GONE);
                }
            }
        });
        backButton = findViewById(R.id.ic_back);
        // The back button starts hidden, but it still opens the exit dialog if shown.
        backButton.setVisibility(View.GONE);
        archiveDao = new ArchiveDaoUtil(this);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (exitDialog != null) {
                    exitDialog.show();
                }
            }
        });

        // Each beat reports a 120000 ms interval and records its time, so onPause can report a
        // shorter interval for the part since the last beat.
        heartbeatTask = new Runnable() {
            @Override
            public void run() {
                A13SdkLogManager.getInstance().heartHeat(2, gameId, "page_playing", 120000, "", "", 0);
                lastHeartbeatTime = System.currentTimeMillis();
                if (uiHandler != null && heartbeatTask != null) {
                    uiHandler.postDelayed(heartbeatTask, 120000);
                }
            }
        };

        payMethods = new PayMethodBean();
        noopTask = new Runnable() {

            @Override
            public void run() {

            }
        };

        // Upload tasks for loading and frame logs. They upload only if a network is present when
        // they run, and are scheduled by reportLoading and avgGameFrameLog.
        loadingReportTask = new Runnable() {
            @Override
            public void run() {
                if (NetWorkUtils.getNetWorkType(H5PlayGameActivity.this) != NetWorkUtils.NetWorkType.NONE) {
                    A13SdkLogManager.getInstance().doLoadingReport();
                }
            }
        };
        frameReportTask = new Runnable() {
            @Override
            public void run() {
                if (NetWorkUtils.getNetWorkType(H5PlayGameActivity.this) != NetWorkUtils.NetWorkType.NONE) {
                    A13SdkLogManager.getInstance().doFrameLogReport();
                }
            }
        };
        placeholderTask = new Runnable() {
            @Override
            public void run() {
            }
        };
        // Default pay methods by app channel. mainPay is always added, even for an unknown channel
        // where none of its fields are set. For "a13_sdk" the list has two entries, ids 4 and 5;
        // each other listed channel gives one entry.
        List<PayMethodBean.DataBean> pays = new ArrayList<>();
        PayMethodBean.DataBean mainPay = new PayMethodBean.DataBean(), secondPay = null;

        switch (NTAvg.mAppChannel) {
            case "a13_sdk":
                mainPay.setId(4);
                mainPay.setName("支付宝 (APP)");
                mainPay.setMethod("alipay");
                secondPay = new PayMethodBean.DataBean();
                secondPay.setId(5);
                secondPay.setMethod("weixinpay");
                secondPay.setName("微信 (H5)");
                break;
            case "igamecool":
                mainPay.setId(6);
                mainPay.setName("华为支付");
                mainPay.setMethod("huawei");
                break;
            case "nearme_vivo":
                mainPay.setId(7);
                mainPay.setName("vivo支付");
                mainPay.setMethod("vivo");
                break;
            case "360_assistant":
                mainPay.setId(8);
                mainPay.setName("360支付");
                mainPay.setMethod("qihoo");
                break;
            case "baidu":
                mainPay.setId(9);
                mainPay.setName("百度支付");
                mainPay.setMethod("baidu");
                break;
            default:
                break;
        }
        pays.add(mainPay);
        if (secondPay != null) {
            pays.add(secondPay);
        }
        payMethods.setData(pays);


        // The engine page needs JavaScript, DOM storage, file and content access, file-URL access
        // and autoplay without a user gesture. LOAD_NO_CACHE keeps the WebView from answering
        // requests out of its own HTTP cache.
        WebView.setWebContentsDebuggingEnabled(true);
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setAppCacheMaxSize(1887436800L);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAppCacheEnabled(false);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAppCacheEnabled(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Tags the user agent with the SDK version. With NTAvg.mVersionCode "2.0.1" the agent ends
        // in ";AvgAndroid 2.0.1"; with an empty code it ends in ";AvgAndroid 1.2.6".
        String ua = webView.getSettings().getUserAgentString();
        if (TextUtils.isEmpty(NTAvg.mVersionCode)) {
            settings.setUserAgentString(ua + ";" + "AvgAndroid 1.2.6");
        } else {
            settings.setUserAgentString(ua + ";" + "AvgAndroid " + NTAvg.mVersionCode);
        }
        settings.setJavaScriptEnabled(true);
        // Exposes every @JavascriptInterface method below to the page. In Android WebViews these
        // calls arrive off the main thread, so the methods that touch views post to uiHandler or
        // use runOnUiThread.
        webView.addJavascriptInterface(H5PlayGameActivity.this, bridgeName);
        CookieSyncManager.createInstance(H5PlayGameActivity.this.getApplication());
        // All cookies are removed. Then the first ";" segment of each stored token and the app
        // user id are set for the game host. A token "sid=abc; Path=/" becomes the cookie
        // "sid=abc", and an empty token sets "".
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeAllCookie();
        String a13Cookie = "";
        String phoneCookie = "";
        if (!TextUtils.isEmpty(AvgPrefs.getA13Token())) {
            String[] a13 = AvgPrefs.getA13Token().split(";");
            a13Cookie = a13[0];
        }
        if (!TextUtils.isEmpty(AvgPrefs.getToken())) {
            String[] a15 = AvgPrefs.getToken().split(";");
            phoneCookie = a15[0];
        }

        String hostHttps = AppUtils.formatUrl("http://games.example");
        cookieManager.setCookie(hostHttps, a13Cookie);
        cookieManager.setCookie(hostHttps, phoneCookie);
        cookieManager.setCookie(hostHttps, AvgPrefs.getAppUserId());
        // API 21 and later persist through CookieManager.flush; older versions need an explicit
        // CookieSyncManager sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(H5PlayGameActivity.this.getApplication());
            CookieSyncManager.getInstance().sync();
        }
        int playGameId = 0;
        Intent gameIntent = getIntent();
        if (gameIntent != null) {
            playGameId = gameIntent.getIntExtra(GAME_ID, 0);
            // A version of 0 or less turns off local serving of scenes and configs in the
            // WebViewClient, so those are always fetched from the network.
            gameVersion = gameIntent.getIntExtra(GAME_VERSION, 0);
        }
        gameId = playGameId;
        // Marks the game as played in the host's config store. The update runs when status is 2 or
        // hasNew is 1, and also hasPlay is 0 or hasNew is 1. For status 2 with hasPlay 0 it writes
        // hasNew 0 and hasPlay 1; for status 2 with hasPlay 1 and hasNew 0 it writes nothing. Host
        // errors are ignored.
        if (NTAvg.mOnDataOperateListener != null) {
            try {
                GameConfigBean configBean = NTAvg.mOnDataOperateListener.getGameConfig(gameId);
                if (configBean != null && (configBean.status == 2 || configBean.hasNew == 1)) {
                    if (configBean.hasPlay == 0 || configBean.hasNew == 1) {
                        configBean.hasNew = 0;
                        configBean.hasPlay = 1;
                        NTAvg.mOnDataOperateListener.updateGameConfig(configBean);
                    }
                }
            } catch (Exception e) {
            }
        }
        webView.setWebViewClient(new WebViewClient() {
            // Per-request state copied from the request overload. The String overload reads it to
            // decide on local serving and on the MIME type.
            private String requestMethod;
            private String acceptHeader;

            // Synchronized: the two fields carry this request's method and accept header into the
            // url overload below, while loader threads intercept other requests.
            @SuppressLint("NewApi")
            @Override
            public synchronized WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                requestMethod = request.getMethod();
                acceptHeader = request.getRequestHeaders().get("Accept");
                return super.shouldInterceptRequest(webView, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                // Only GET requests are considered. A null response sends the request on to the
                // network, so each branch returns null whenever it has no usable local file.
                WebResourceResponse response = null;
                //GET请求优先从本地缓存文件返回
                if (!TextUtils.isEmpty(requestMethod) && requestMethod.equals("GET")) {
                    String host = AppUtils.formatUrl("http://games.example");
                    if (TextUtils.isEmpty(url)) {
                        response = null;
                    } else if (AppUtils.isSceneUrl(url)) {
                        if (gameVersion <= 0) {
                            response = null;
                        } else {
                            String fileName = "";
                            int firstPos = url.lastIndexOf("/");
                            int secondPos = url.lastIndexOf("?");
                            if (secondPos > 1) {
                                fileName = url.substring(firstPos + 1, secondPos);
                            } else {
                                fileName = url.substring(firstPos + 1);
                            }
                            response = loadSceneFile(url, fileName, acceptHeader);
                        }
                    } else if (AppUtils.isConfigUrl(url)) {
                        if (gameVersion <= 0) {
                            response = null;
                        } else {
                            response = loadConfigFile(url, "", acceptHeader);
                        }
                    } else if (url.contains("/engine/")) {
                        if (!engineInstalled) {
                            response = null;
                        } else {
                            String fileName = url.replace(host + "/engine/", "");
                            String filePath;
                            int firstPos = fileName.indexOf("?");
                            if (firstPos == -1) {
                                filePath = fileName.substring(0);
                            } else {
                                filePath = fileName.substring(0, firstPos);
                            }
                            response = loadEngineFile(filePath);
                        }
                    } else if (url.contains("?fop=imageView/4/")) {
                        try {
                            String fileName = "";
                            int firstPos = url.lastIndexOf("?");
                            String imagePath = url.substring(firstPos);
                            String fileUrl = url.substring(0, firstPos);
                            int secondPos = fileUrl.lastIndexOf("/");
                            if (secondPos > 1) {
                                fileName = fileUrl.substring(secondPos + 1);
                                StringBuilder sb = new StringBuilder(fileName);
                                sb.append("_").append(imagePath.substring(imagePath.indexOf("x/") + 2, imagePath.indexOf("/y")));
                                sb.append("_").append(imagePath.substring(imagePath.indexOf("y/") + 2, imagePath.indexOf("/w")));
                                response = loadCachedFile(url, sb.toString(), acceptHeader);
                            }
                        } catch (Exception e) {
                            response = null;
                        }
                    } else {
                        // Every other GET is looked up by the last path segment without its query,
                        // so ".../bgm/a.mp3?t=5" looks for "a.mp3".
                        String fileName = "";
                        int firstPos = url.lastIndexOf("?");
                        String fileUrl;
                        if (firstPos > 1) {
                            fileUrl = url.substring(0, firstPos);
                        } else {
                            fileUrl = url;
                        }
                        int secondPos = fileUrl.lastIndexOf("/");
                        if (secondPos > 1) {
                            fileName = fileUrl.substring(secondPos + 1);
                            response = loadCachedFile(url, fileName, acceptHeader);
                        } else {
                            response = null;
                        }
                    }
                } else {
                    response = super.shouldInterceptRequest(webView, url);
                }
                return response;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (!TextUtils.isEmpty(url) && url.contains("wifi") && url.contains("360")) {
                    webView.loadUrl(engineUrl);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                if (H5PlayGameActivity.this.webView != null) {
                    H5PlayGameActivity.this.webView.loadUrl("javascript:EngineJSBridge.avgGamePlayerStartGame()");
                }
            }
        });

        // Stores which web core is in use. reportLoading and reportCrash put this text at the
        // front of their engine info.
        if (webView.getX5WebViewExtension() != null) {
            AvgPrefs.setWebviewCore("X5 Core" + QbSdk.getTbsVersion(getApplicationContext()));
            Log.e("initx5", "X5");
        } else {
            AvgPrefs.setWebviewCore("Sys Core");
            Log.e("initx5", "Sys");
        }
        // Asks for transient music focus when the game starts. onDestroy abandons it.
        requestAudioFocus(true);
        // Builds the engine URL. For game 12 in landscape with storage copied it is host +
        // "/engine/?gameId=12&jpgp=40&useNativeLocalStorage=true&timestamp=<now>". The timestamp
        // makes every launch request a different URL.
        StringBuilder stringBuilder = new StringBuilder(hostHttps);
        stringBuilder.append("/engine/?gameId=");
        stringBuilder.append(playGameId);
        AvgPrefs.setLastGameId(playGameId);
        stringBuilder.append("&jpgp=40");
        if (!useNativeStorage) {
            stringBuilder.append("&useNativeLocalStorage=true");
        }
        stringBuilder.append("&timestamp=" + System.currentTimeMillis());
        engineUrl = stringBuilder.toString();

        // A local index.html is loaded with engineUrl as its base URL, so its relative requests
        // resolve against the game host and still pass through the WebViewClient. A missing file
        // has length 0, and then the page is fetched from the network.
        String localPath = StorageUtils.getEngineDir() + "index.html";
        File localFile = new File(localPath);
        if (localFile.length() > 0) {
            String html = StorageUtils.readText(localFile);
            if (!TextUtils.isEmpty(html)) {
                webView.loadDataWithBaseURL(engineUrl, html, "text/html", "utf-8", "");
            } else {
                webView.loadUrl(stringBuilder.toString());
            }
        } else {
            webView.loadUrl(stringBuilder.toString());
        }

        // Fetches the menu data now without opening the panel, so that the cover image and
        // gameInfo are ready for the share buttons.
        loadGameInfo(false);
        initShareListener();
        AvgPrefs.setHadNativeEngineType(2);
    }

    /**
     * Back closes layers in order: the info panel (unless its view consumes back), then the shared
     * SDK dialog, then the exit dialog. avgExitGame reuses this method, so the page's exit follows
     * the same order.
     */
    @Override
    public void onBackPressed() {
        if (gameInfoLayout != null && gameInfoLayout.getVisibility() == View.VISIBLE) {
            if (gameInfoView == null || !gameInfoView.handleBackPressed()) {
                gameInfoLayout.setVisibility(View.GONE);
                gameInfoLayout.removeAllViews();
                gameInfoView = null;
            }
        } else if (AvgSdkUtils.sDialog != null && AvgSdkUtils.sDialog.isShowing()) {
            AvgSdkUtils.sDialog.dismiss();
        } else {
            exitDialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is not paused during a charge, because inCharge is set by avgStartCharge and
        // startRecharge.
        if (webView != null && !inCharge) {
            webView.onPause();
            webView.pauseTimers();
        }
        // Without reference counting a single release frees the lock, however many times onResume
        // has acquired it.
        wakeLock.setReferenceCounted(false);
        wakeLock.release();
        // Removed first and then reposted, so only one delayed clear of the playing flag is ever
        // pending.
        if (uiHandler != null && engineStateTask != null) {
            uiHandler.removeCallbacks(engineStateTask);
        }
        if (uiHandler != null && engineStateTask != null) {
            uiHandler.postDelayed(engineStateTask, NTAvg.sPauseDelay);
        }
        if (uiHandler != null && heartbeatTask != null) {
            uiHandler.removeCallbacks(heartbeatTask);
        }
        // Reports the time since the last beat, capped at one full interval. A pause 45000 ms
        // after a beat reports 45000; a pause 300000 ms after reports 120000.
        int diff = (int) Math.abs(System.currentTimeMillis() - lastHeartbeatTime);
        if (diff >= 120000) {
            diff = 120000;
        }
        A13SdkLogManager.getInstance().heartHeat(2, gameId, "page_playing", diff, "", "", 0);
        lastHeartbeatTime = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        inCharge = false;
        // A WeChat share set this flag. Coming back to the activity is counted as its success.
        if (pendingShareCallback) {
            shareSuccess();
            pendingShareCallback = false;
        }
        // A WeChat share started by the page is reported as a success to AvgSdkUtils.shareResult
        // once on return, and then the flag is cleared.
        if (AvgSdkUtils.sShareGameWX) {
            AvgSdkUtils.shareResult(shareResultId, 1);
            AvgSdkUtils.sShareGameWX = false;
        }
        hideMask();
        // Pay methods are fetched again on every resume, so avgPayMethod sees the current server
        // list.
        loadChargeMethods();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
        wakeLock.acquire();
        lastHeartbeatTime = System.currentTimeMillis();
        // chargeType was set by avgStartCharge before the payment screen opened. It is reset after
        // this check, so later resumes post nothing.
        if (chargeType == 5) {
            EventBus.getDefault().post(new ChargeDoneEvent());
        }
        chargeType = 0;
        // Cancels the clear that onPause scheduled. A return within NTAvg.sPauseDelay therefore
        // leaves the playing flag set throughout.
        if (uiHandler != null && engineStateTask != null) {
            uiHandler.removeCallbacks(engineStateTask);
        }
        AvgPrefs.setAppIsPlaying(true);

        lastHeartbeatTime = System.currentTimeMillis();
        // Restarts the beat cycle a full 120000 ms from now, because onPause already reported the
        // interval up to the pause.
        if (uiHandler != null && heartbeatTask != null) {
            uiHandler.removeCallbacks(heartbeatTask);
            uiHandler.postDelayed(heartbeatTask, 120000);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Toggles the mask for a change at least 3000 ms after the last handled one. In portrait
        // mode, changes 5 s and 6 s after start give one toggle at 5 s; the one at 6 s is ignored.
        if (skipConfigChange) {
            skipConfigChange = false;
        } else {
            if (Math.abs(System.currentTimeMillis() - lastConfigChangeTime) >= 3000) {
                if (Math.abs(System.currentTimeMillis() - lastRotateTime) >= 100) {
                    lastConfigChangeTime = System.currentTimeMillis();
                    Log.e("wwww", "11");
                    if (newConfig != null) {
                        Log.e("wwww", "11");
                    }
                    if (maskView != null) {
                        if (maskView.getVisibility() == View.GONE) {
                            maskView.setVisibility(View.VISIBLE);
                        } else {
                            maskView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the mask 150 ms later rather than at once. A failure while hiding is ignored.
     */
    private void hideMask() {
        if (uiHandler != null) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        maskView.setVisibility(View.GONE);
                    } catch (Exception e) {

                    }
                }
            }, 150);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e("wwww", "1123323232");
        try {
            if (webView != null) {
                // Passes the system low-memory signal to the engine page. A failure while calling
                // into the page is ignored.
                webView.loadUrl("javascript:EngineJSBridge.avgMemoryWarning()");
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        Log.e("wwww", "22221123323232");
        // Tells the SDK that play has ended and clears the flags that onCreate set, before
        // anything is torn down.
        NTAvg.playFinish(gameId);
        ShareConstants.sInGame = false;
        NTAvg.IS_PLAYING = false;
        gameInfo = null;
        exitDialog = null;
        coverImage = null;
        shareThumb = null;
        if (shareWindow != null) {
            shareWindow.dismiss();
        }
        payMethods = null;
        EventBus.getDefault().unregister(this);
        // Removes every runnable that may still be queued on uiHandler, so none runs against a
        // destroyed activity.
        if (uiHandler != null && memoryReportTask != null) {
            uiHandler.removeCallbacks(memoryReportTask);
        }
        if (uiHandler != null && placeholderTask != null) {
            uiHandler.removeCallbacks(placeholderTask);
        }
        if (uiHandler != null && heartbeatTask != null) {
            uiHandler.removeCallbacks(heartbeatTask);
        }
        if (uiHandler != null && engineStateTask != null) {
            uiHandler.removeCallbacks(engineStateTask);
        }
        AvgPrefs.setAppIsPlaying(false);
        // The crash log is uploaded only if a crash was recorded and a network is present. The
        // flag is then cleared either way.
        if (NetWorkUtils.getNetWorkType(this) != NetWorkUtils.NetWorkType.NONE) {
            try {
                if (AvgSdkUtils.doCrash) {
                    A13SdkLogManager.getInstance().doCrashReport();
                }
                AvgSdkUtils.doCrash = false;
            } catch (Exception e) {
            }
        }
        // Deletes config files from older versions in the background. It runs before gameId is
        // zeroed below, so the current id is passed in.
        new ConfigClearTask(this).execute(gameId);
        if (uiHandler != null && loginStatusTask != null) {
            uiHandler.removeCallbacks(loginStatusTask);
        }
        if (uiHandler != null && loadingReportTask != null) {
            uiHandler.removeCallbacks(loadingReportTask);
        }
        if (uiHandler != null && frameReportTask != null) {
            uiHandler.removeCallbacks(frameReportTask);
        }
        if (uiHandler != null && preloadTask != null) {
            uiHandler.removeCallbacks(preloadTask);
        }
        if (uiHandler != null && tokenUpdateTask != null) {
            uiHandler.removeCallbacks(tokenUpdateTask);
        }
        if (uiHandler != null && chargeResultTask != null) {
            uiHandler.removeCallbacks(chargeResultTask);
        }
        if (uiHandler != null && noopTask != null) {
            uiHandler.removeCallbacks(noopTask);
        }
        // Abandons the audio focus that onCreate requested, then drops the manager.
        requestAudioFocus(false);
        if (audioManager != null) {
            audioManager = null;
        }
        if (webView != null) {
            // WebView timers are process-wide and onPause may have paused them. They are resumed
            // before destroy so they are not left paused for other WebViews. The view is also
            // detached from its parent after destroy.
            webView.removeJavascriptInterface(bridgeName);
            webView.onResume();
            webView.resumeTimers();
            webView.removeAllViewsInLayout();
            webView.removeAllViews();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            CookieSyncManager.getInstance().stopSync();
            webView.destroy();
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView = null;
        }

        wakeLock = null;
        powerManager = null;
        gameId = 0;
        super.onDestroy();
        // Clears the static Weibo handler after super.onDestroy, so a later onNewIntent finds
        // nothing to dispatch to.
        AppUtils.sWbShareHandler = null;
    }

    /**
     * Builds the click handler for the share popup. The handler builds a ShareInfoBean for the
     * chosen channel, logs the attempt with a new shareId, then hands it to the SDK for that
     * channel. The cancel button only closes the popup; any other id returns before logging.
     */
    private void initShareListener() {
        shareListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gameInfo != null) {
                    final ShareInfoBean shareInfoBean = new ShareInfoBean();
                    if (v.getId() == R.id.wx) {
                        // WeChat is checked before anything is logged. QQ and Weibo are checked
                        // only after the attempt is logged.
                        if (!AppUtils.isWeChatInstalled(getApplicationContext())) {
                            ToastUtils.getInstance().show("未安装微信客户端");
                            return;
                        }
                        shareChannel = 0;
                        shareThumb = AppUtils.getShareThumb(H5PlayGameActivity.this, coverImage);
                        shareInfoBean.setShareChannel(ShareConstants.SHARE_WECHAT);
                        shareInfoBean.setTitle("《" + gameInfo.getData().getGameName() + "》| 示例社区：示例互动阅读平台");
                        shareInfoBean.setText(gameInfo.getData().getDescription());
                        shareInfoBean.setDesc("");
                        shareInfoBean.setLink(AppUtils.formatUrl("http://games.example/game/detail/" + gameInfo.getData().getId() + ShareConstants.LINK_SUFFIX_WECHAT));
                        shareInfoBean.setShareThumb(shareThumb);
                        shareWindow.dismiss();
                        // WeChat shares rely on onResume for their success, so this flag is set.
                        // QQ and Weibo report through the callbacks of this activity instead.
                        pendingShareCallback = true;
                    } else if (v.getId() == R.id.wxp) {
                        if (!AppUtils.isWeChatInstalled(getApplicationContext())) {
                            ToastUtils.getInstance().show("未安装微信客户端");
                            return;
                        }
                        shareChannel = 1;
                        shareThumb = AppUtils.getShareThumb(H5PlayGameActivity.this, coverImage);
                        shareInfoBean.setShareChannel(ShareConstants.SHARE_WECHAT_MOMENTS);
                        shareInfoBean.setTitle("《" + gameInfo.getData().getGameName() + "》| 示例社区：示例互动阅读平台");
                        shareInfoBean.setText("");
                        shareInfoBean.setDesc("");
                        shareInfoBean.setLink(AppUtils.formatUrl("http://games.example/game/detail/" + gameInfo.getData().getId() + ShareConstants.LINK_SUFFIX_MOMENTS));
                        shareInfoBean.setShareThumb(shareThumb);
                        shareWindow.dismiss();
                        pendingShareCallback = true;
                    } else if (v.getId() == R.id.qqhy) {
                        shareChannel = 2;
                        shareInfoBean.setShareChannel(ShareConstants.SHARE_QQ);
                        shareInfoBean.setTitle("《" + gameInfo.getData().getGameName() + "》这么好的作品，不能只有我一个人入坑!");
                        shareInfoBean.setText(gameInfo.getData().getDescription());
                        shareInfoBean.setDesc("");
                        shareInfoBean.setImage(gameInfo.getData().getCover());
                        shareInfoBean.setLink(AppUtils.formatUrl("http://games.example/game/detail/" + gameInfo.getData().getId() + ShareConstants.LINK_SUFFIX_QQ));
                        shareInfoBean.setShareThumb(null);
                        shareWindow.dismiss();
                    } else if (v.getId() == R.id.qqzn) {
                        shareChannel = 3;
                        shareInfoBean.setShareChannel(ShareConstants.SHARE_QZONE);
                        shareInfoBean.setTitle("《" + gameInfo.getData().getGameName() + "》这么好的作品，不能只有我一个人入坑!");
                        shareInfoBean.setText(gameInfo.getData().getDescription());
                        shareInfoBean.setDesc("");
                        shareInfoBean.setImage(gameInfo.getData().getCover());
                        shareInfoBean.setLink(AppUtils.formatUrl("http://games.example/game/detail/" + gameInfo.getData().getId() + ShareConstants.LINK_SUFFIX_QZONE));
                        shareInfoBean.setShareThumb(null);
                        shareWindow.dismiss();
                    } else if (v.getId() == R.id.wb) {
                        shareChannel = 4;
                        shareThumb = AppUtils.getWeiboShareThumb(H5PlayGameActivity.this, coverImage);
                        shareInfoBean.setShareChannel(ShareConstants.SHARE_WEIBO);
                        shareInfoBean.setText("不管别人的故事多精彩，这次我要做主角！来 #示例社区# 体验《" + gameInfo.getData().getGameName() + "》吧! 传送门:" + AppUtils.formatUrl("http://games.example/game/detail/" + gameInfo.getData().getId() + ShareConstants.LINK_SUFFIX_WEIBO));
                        shareInfoBean.setTitle("");
                        shareInfoBean.setDesc("");
                        shareInfoBean.setShareThumb(shareThumb);
                        shareWindow.dismiss();
                    } else {
                        if (v.getId() == R.id.cancel_share) {
                            shareWindow.dismiss();
                        }
                        return;
                    }
                    // Each attempt gets a new trace id. Clearing shareResultId routes the SDK
                    // callbacks to shareSuccess and not to the page.
                    shareId = AppUtils.createTraceId();
                    shareResultId = null;
                    if (AvgPrefs.isLoggedIn()) {
                        // The fifth argument is 1 when logged in and 0 when not. shareSuccess logs
                        // the same way.
                        A13SdkLogManager.getInstance().logShare(0, gameId, shareChannel, 0, 1, shareId);
                    } else {
                        A13SdkLogManager.getInstance().logShare(0, gameId, shareChannel, 0, 0, shareId);
                    }
                    if (v.getId() == R.id.wb) {
                        if (!AppUtils.isWeiboInstalled(getApplicationContext())) {
                            ToastUtils.getInstance().show("未安装微博客户端");
                            return;
                        } else {
                            AppUtils.shareToWeibo(H5PlayGameActivity.this, shareInfoBean.getText(), shareInfoBean.getShareThumb());
                        }
                    } else if (v.getId() == R.id.qqhy || v.getId() == R.id.qqzn) {
                        if (!AppUtils.isQQInstalled(getApplicationContext())) {
                            ToastUtils.getInstance().show("未安装qq客户端");
                            return;
                        } else {
                            // This activity is passed as the IUiListener, so the QQ result arrives
                            // in onComplete, onError or onCancel.
                            AppUtils.shareToQQ(H5PlayGameActivity.this, shareInfoBean, H5PlayGameActivity.this);

                        }
                    } else {
                        AppUtils.shareToWeChat(1, H5PlayGameActivity.this, shareInfoBean);
                    }
                }
            }
        };
    }

    /**
     * Rebuilds the game host cookies from the stored tokens, in the same way as onCreate. It is
     * called after login changes, so the engine's next requests carry the current tokens, or empty
     * values after a logout.
     */
    private void syncCookies() {
        CookieSyncManager.createInstance(H5PlayGameActivity.this.getApplication());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeAllCookie();
        String a13Cookie = "";
        String phoneCookie = "";
        if (!TextUtils.isEmpty(AvgPrefs.getA13Token())) {
            String[] a13 = AvgPrefs.getA13Token().split(";");
            a13Cookie = a13[0];
        }
        if (!TextUtils.isEmpty(AvgPrefs.getToken())) {
            String[] a15 = AvgPrefs.getToken().split(";");
            phoneCookie = a15[0];
        }

        String hostHttps = AppUtils.formatUrl("http://games.example");
        cookieManager.setCookie(hostHttps, a13Cookie);
        cookieManager.setCookie(hostHttps, phoneCookie);
        cookieManager.setCookie(hostHttps, AvgPrefs.getAppUserId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(H5PlayGameActivity.this.getApplication());
            CookieSyncManager.getInstance().sync();
        }
    }


    /**
     * Serves a file from the local engine directory, for any file type, as "application/json" in
     * utf-8. The file must have a length of at least 1 and resolve inside that directory. The
     * WebView reads and closes the stream. On an IOException it returns null, and the request goes
     * to the network.
     */
    private WebResourceResponse loadEngineFile(String engineFilePath) {
        WebResourceResponse response = null;
        try {
            if (!TextUtils.isEmpty(engineFilePath)) {
                String filePath = StorageUtils.getEngineDir() + engineFilePath;
                File localFile = new File(filePath);
                if (localFile.length() >= 1 && isInsideDir(StorageUtils.getEngineDir(), localFile)) {
                    FileInputStream fis = new FileInputStream(localFile);
                    response = new WebResourceResponse("application/json", "utf-8", fis);
                }
            }
        } catch (IOException e) {
        }
        return response;
    }


    private WebResourceResponse loadCachedFile(String originUrl, String fileName, String acceptHeader) {
        WebResourceResponse response = null;
        if (!TextUtils.isEmpty(acceptHeader)) {
            String[] acceptArray = acceptHeader.split(",");
            acceptHeader = acceptArray[0];
        }
        try {
            if (!TextUtils.isEmpty(originUrl) && !TextUtils.isEmpty(fileName)) {
                if (fileName.contains(".mp4")) {
                    fileName = fileName.replaceAll(".mp4", "");
                }
                StringBuilder fileSaveName = new StringBuilder(StorageUtils.getGameResourceDir()).append("/game").append("/filedone").append("/");
                fileSaveName.append(fileName);
                File localFile = new File(fileSaveName.toString());
                // Fallback names, tried in order. For "bgm.mp3" the lookup tries filedone/bgm.mp3,
                // then filedone/bgm.avgmc1, then filedone/bgm. Each fallback is tried only when
                // the previous candidate has length 0.
                if (localFile.length() <= 0 && fileSaveName.toString().contains(".mp3")) {
                    String tempFileSaveName = fileSaveName.toString().replace(".mp3", ".avgmc1");
                    localFile = new File(tempFileSaveName);
                }
                if (localFile.length() <= 0 && fileSaveName.toString().contains(".")) {
                    int filePos = fileSaveName.toString().lastIndexOf(".");
                    String tempFileSaveName = fileSaveName.toString().substring(0, filePos);
                    localFile = new File(tempFileSaveName);
                }
                if (localFile.length() > 0 && isInsideDir(StorageUtils.getGameResourceDir() + "/game/filedone", localFile)) {
                    InputStream in = new FileInputStream(localFile);
                    int length = in.available();
                    byte[] buffer = new byte[length];
                    in.read(buffer);
                    in.close();
                    Map<String, String> mapHeaders = new HashMap<>();
                    mapHeaders.put("Access-Control-Allow-Origin", "*");
                    response = new WebResourceResponse(acceptHeader, "UTF-8", new ByteArrayInputStream(buffer));
                    response.setResponseHeaders(mapHeaders);
                }
            }
        } catch (IOException e) {
        }
        return response;
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. The separator is
     * appended so that a base ".../filedone" does not match a sibling such as ".../filedone2".
     * Only the base itself or a path below it passes.
     */
    private static boolean isInsideDir(String baseDir, File file) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Serves the saved config for the current game and version, e.g. "config_12_3" for game 12 at
     * version 3. It is served only if its text contains "200000" and it is at least 100 bytes;
     * otherwise the URL goes into pendingFileUrl for preloadResource to fetch.
     */
    private WebResourceResponse loadConfigFile(String url, String text, String acceptHeader) {
        WebResourceResponse response = null;
        if (!TextUtils.isEmpty(acceptHeader)) {
            String[] acceptArray = acceptHeader.split(",");
            acceptHeader = acceptArray[0];
        }
        try {
            StringBuilder fileSaveName = new StringBuilder(StorageUtils.getGameResourceDir()).append("/game").append("/filedone").append("/")
                    .append("config").append("_").append(gameId).append("_").append(gameVersion);
            File file = new File(fileSaveName.toString());
            String result = StorageUtils.readText(file);
            if (!TextUtils.isEmpty(result) && result.contains("200000")) {
                if (file.length() < 100) {
                    pendingFileUrl = url;
                } else {
                    InputStream in = new FileInputStream(file);
                    int length = in.available();
                    byte[] buffer = new byte[length];
                    in.read(buffer);
                    in.close();
                    pendingFileUrl = "";
                    Map<String, String> mapHeaders = new HashMap<>();
                    mapHeaders.put("Access-Control-Allow-Origin", "*");
                    response = new WebResourceResponse(acceptHeader, "UTF-8", new ByteArrayInputStream(buffer));
                    response.setResponseHeaders(mapHeaders);
                }
            } else {
                pendingFileUrl = url;
            }
        } catch (Exception e) {
        }
        return response;
    }

    /**
     * Serves a saved scene named scene_<gameId>_<name>_<version>, e.g. "scene_12_s1.json_3". It is
     * served only if the text contains "200000" and the file is over 200 bytes. A served URL is
     * removed from pendingSceneUrls; any other URL is added to it for the preloader.
     */
    private WebResourceResponse loadSceneFile(String url, String tmpSaveName, String acceptHeader) {
        WebResourceResponse response = null;
        if (!TextUtils.isEmpty(acceptHeader)) {
            String[] acceptArray = acceptHeader.split(",");
            acceptHeader = acceptArray[0];
        }
        try {
            //删除旧版本的场景文件
            new SceneClearTask(H5PlayGameActivity.this, tmpSaveName).execute();
            StringBuilder fileSaveName = new StringBuilder(StorageUtils.getGameResourceDir()).append("/game").append("/filedone").append("/")
                    .append("scene").append("_").append(gameId).append("_").append(tmpSaveName).append("_").append(gameVersion);
            File file = new File(fileSaveName.toString());
            String result = StorageUtils.readText(file);
            if (!TextUtils.isEmpty(result) && result.contains("200000")) {
                if (file.length() <= 200) {
                    if (pendingSceneUrls != null) {
                        pendingSceneUrls.add(url);
                    }
                } else {
                    InputStream in = new FileInputStream(file);
                    int length = in.available();
                    byte[] buffer = new byte[length];
                    in.read(buffer);
                    in.close();
                    if (pendingSceneUrls != null) {
                        if (pendingSceneUrls.contains(url)) {
                            pendingSceneUrls.remove(url);
                        }
                    }
                    Map<String, String> mapHeaders = new HashMap<>();
                    mapHeaders.put("Access-Control-Allow-Origin", "*");
                    response = new WebResourceResponse(acceptHeader, "UTF-8", new ByteArrayInputStream(buffer));
                    response.setResponseHeaders(mapHeaders);
                }
            } else {
                if (pendingSceneUrls != null) {
                    pendingSceneUrls.add(url);
                }
            }
        } catch (Exception e) {
        }
        return response;
    }

    /**
     * Marks a charge in progress before the host's recharge screen opens, so onPause keeps the
     * WebView running.
     */
    private void startRecharge() {
        inCharge = true;
        if (NTAvg.mOnPayListener != null) {
            NTAvg.mOnPayListener.onShowRecharge(null);
        }
    }

    /**
     * Deletes the same scene for every older version, from gameVersion - 1 down to 1. At version 3
     * it deletes the _2 and _1 files; at version 1 or less it deletes nothing. It runs on a
     * SceneClearTask thread.
     */
    private void deleteSceneFiles(String tmpSaveName) {
        try {
            for (int i = gameVersion - 1; i > 0; i--) {
                StringBuilder fileSaveName = new StringBuilder(StorageUtils.getGameResourceDir()).append("/game").append("/filedone").append("/")
                        .append("scene").append("_").append(gameId).append("_").append(tmpSaveName).append("_").append(i);
                File file = new File(fileSaveName.toString());
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same loop for config files. The gameId parameter names the files, and the gameVersion field
     * sets the range.
     */
    private void deleteConfigFiles(int gameId) {
        try {
            for (int i = gameVersion - 1; i > 0; i--) {
                StringBuilder fileSaveName = new StringBuilder(StorageUtils.getGameResourceDir()).append("/game").append("/filedone").append("/")
                        .append("config").append("_").append(gameId).append("_").append(i);
                File file = new File(fileSaveName.toString());
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * The AudioManager is fetched on first use. A null listener is passed, so focus changes are
     * not reported back. The method returns true when the request or the abandon is granted, and
     * false when no AudioManager is available.
     */
    public boolean requestAudioFocus(boolean request) {
        boolean result = true;
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            if (request) {
                result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            } else {
                result = audioManager.abandonAudioFocus(null) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? false : true;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Fetches the server's pay methods for Android. They replace the channel defaults only for
     * channels other than the four listed below, and only when the list is non-empty; otherwise
     * the onCreate list stays. A failure is ignored.
     */
    private void loadChargeMethods() {
        HashMap<String, String> map = new HashMap<>();
        map.put("osName", "android");
        HttpClient.getInstance().request("http://games.example/avg-portal-api/charge/method", map, new HttpCallback<ChargeMethodBean>() {
            @Override
            public void onResponse(final ChargeMethodBean response) {
                if (response != null && response.getData() != null && !"igamecool".equals(NTAvg.mAppChannel)
                        && !"nearme_vivo".equals(NTAvg.mAppChannel) && !"baidu".equals(NTAvg.mAppChannel) &&
                        !"360_assistant".equals(NTAvg.mAppChannel)) {
                    List<ChargeMethodBean.DataBean> methods = response.getData();
                    List<PayMethodBean.DataBean> pays = new ArrayList<>();
                    for (ChargeMethodBean.DataBean bean : methods) {
                        PayMethodBean.DataBean pay = new PayMethodBean.DataBean();
                        pay.setId(bean.getId());
                        pay.setName(bean.getName());
                        pay.setMethod(bean.getMethod());
                        pays.add(pay);
                    }
                    // payMethods is null once onDestroy has run.
                    if (methods.size() > 0 && payMethods != null) {
                        payMethods.setData(pays);
                    }
                }
            }

            @Override
            public void onFailure(String msg) {

            }
        });
    }

    /**
     * Hides the mask and tells the page the charge result on the main thread. The task is kept in
     * a field so that onDestroy can remove it if still queued.
     */
    private void notifyCharge(final boolean success) {
        hideMask();
        chargeResultTask = new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    if (success) {
                        Log.e("wwww", "1113211111111" + " success");
                        webView.loadUrl("javascript:EngineJSBridge.avgGameChargeFinished(true)");
                    } else {
                        Log.e("wwww", "q2222222222" + " fail");
                        webView.loadUrl("javascript:EngineJSBridge.avgGameChargeFinished(false)");
                    }
                }
            }
        };
        if (uiHandler != null && chargeResultTask != null) {
            uiHandler.post(chargeResultTask);
        }
    }

    /**
     * Reuses an existing info view and puts it in the panel. In landscape the width is 162/192 of
     * the display width, capped at 540 dp: a 2340 px display gives 1974 px, capped at 1620 px at
     * density 3. Portrait always uses 275 dp.
     */
    private void showGameInfo() {
        final boolean isLandscape = orientationMode == 1 ? true : false;
        if (gameInfoView == null) {
            gameInfoView = new GameInfoView(H5PlayGameActivity.this, gameInfo, isLandscape);
        }
        gameInfoLayout.removeAllViews();
        gameInfoLayout.addView(gameInfoView);
        gameInfoLayout.setVisibility(View.VISIBLE);
        int dialogWidth = (int) (getWindowManager().getDefaultDisplay().getWidth() * 162.0F / 192.0F);
        if (dialogWidth >= AppUtils.dpToPx(H5PlayGameActivity.this, 540)) {
            dialogWidth = AppUtils.dpToPx(H5PlayGameActivity.this, 540);
        }
        if (!isLandscape) {
            dialogWidth = AppUtils.dpToPx(H5PlayGameActivity.this, 275);
        }
        LinearLayout.LayoutParams dialogParams = (LinearLayout.LayoutParams) gameInfoView.getLayoutParams();
        if (dialogParams != null) {
            dialogParams.width = dialogWidth;
            gameInfoView.setLayoutParams(dialogParams);
        }
        gameInfoView.setShareListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share popup is created on the first tap and reused after that. The window
                // behind it is dimmed to 0.3 alpha while it shows.
                if (shareWindow == null) {
                    BottomShareView shareView = new BottomShareView(H5PlayGameActivity.this, shareListener);
                    shareWindow = AppUtils.createPopupWindow(H5PlayGameActivity.this, shareView);
                }
                if (shareWindow != null) {
                    AppUtils.setBackgroundAlpha(H5PlayGameActivity.this, 0.3f);
                    shareWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }

            }
        });
        gameInfoView.setExitListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (exitDialog != null) {
                    exitDialog.show();
                }
            }
        });
        gameInfoView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back drops the view as well. The next showGameInfo therefore builds a new
                // GameInfoView from the current gameInfo.
                if (gameInfoLayout != null && gameInfoView != null) {
                    gameInfoLayout.removeAllViews();
                    gameInfoLayout.setVisibility(View.GONE);
                    gameInfoView = null;
                }
            }
        });
    }

    /**
     * Fetches the menu data for the current game with showVersion=1. On success it stores gameInfo
     * and loads the cover into coverImage, which the WeChat and Weibo share thumbs are built from.
     * When showMenu is true it then opens the panel. Both UI steps run on the main thread, and a
     * failure shows the message as a toast.
     */
    public void loadGameInfo(final boolean showMenu) {
        int id = gameId;
        HashMap<String, String> map = new HashMap<>();
        map.put("showVersion", String.valueOf(1));
        HttpClient.getInstance().request("http://games.example/avg-portal-api/game/" + id + "/platform-menu", map, new HttpCallback<GameInfoBean>() {
            @Override
            public void onResponse(final GameInfoBean response) {
                if (response != null && response.getData() != null) {
                    gameInfo = response;
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (NTAvg.mOnImageLoadListener != null) {
                                        NTAvg.mOnImageLoadListener.loadImage(H5PlayGameActivity.this, coverImage, gameInfo.getData().getCover());
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                    if (showMenu) {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        showGameInfo();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            public void onFailure(String msg) {
                ToastUtils.getInstance().show(msg);
            }
        });
    }

    /**
     * QQ callbacks. A share from the page reports 1 or 0 through shareResult. A native share logs
     * only success, through shareSuccess; errors and cancels of native shares are not logged.
     */
    @Override
    public void onComplete(Object response) {
        if (!TextUtils.isEmpty(shareResultId)) {
            AvgSdkUtils.shareResult(shareResultId, 1);
        } else {
            shareSuccess();
        }
    }

    @Override
    public void onError(UiError uiError) {
        if (!TextUtils.isEmpty(shareResultId)) {
            AvgSdkUtils.shareResult(shareResultId, 0);
        }
    }

    @Override
    public void onCancel() {
        if (!TextUtils.isEmpty(shareResultId)) {
            AvgSdkUtils.shareResult(shareResultId, 0);
        }
    }

    /**
     * Logs one success per 1000 ms window, so calls at t = 0 and t = 600 ms log once. The channel
     * is then reset to -1.
     */
    public void shareSuccess() {
        if (Math.abs(System.currentTimeMillis() - lastShareTime) >= 1000) {
            lastShareTime = System.currentTimeMillis();
            shareSucceeded = true;
            if (!AvgPrefs.isLoggedIn()) {
                A13SdkLogManager.getInstance().logShare(0, gameId, shareChannel, 1, 0, shareId);
                shareChannel = -1;
            } else {
                A13SdkLogManager.getInstance().logShare(0, gameId, shareChannel, 1, 1, shareId);
                shareChannel = -1;
            }
        }
    }

    /**
     * Weibo callbacks, with the same routing as the QQ ones above.
     */
    @Override
    public void onWbShareSuccess() {
        if (!TextUtils.isEmpty(shareResultId)) {
            AvgSdkUtils.shareResult(shareResultId, 1);
        } else {
            shareSuccess();
        }
    }

    @Override
    public void onWbShareCancel() {
        if (!TextUtils.isEmpty(shareResultId)) {
            AvgSdkUtils.shareResult(shareResultId, 0);
        }
    }

    @Override
    public void onWbShareFail() {
        if (!TextUtils.isEmpty(shareResultId)) {
            AvgSdkUtils.shareResult(shareResultId, 0);
        }
    }

    /**
     * The Weibo SDK delivers its result in a new Intent. It is passed to the static handler with
     * this activity as the callback.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (AppUtils.sWbShareHandler != null) {
            AppUtils.sWbShareHandler.doResultIntent(intent, this);
        }
    }

    /**
     * The QQ SDK result is dispatched to this listener. For the request and result codes checked
     * here it is also passed to handleResultData.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode, data, this);
        if (requestCode == 10100 && (resultCode == 10103 || resultCode == 10104 || resultCode == 11103)) {
            Tencent.handleResultData(data, this);
        }
    }

    /**
     * Charge results from the host arrive here on the main thread and are passed to the page
     * through notifyCharge.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChargeResultEvent event) {
        if (event != null) {
            notifyCharge(event.success);
        }
    }

    /**
     * Shows a stop dialog that cannot be cancelled, only when the event says stop (1) and no
     * dialog has been made yet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GameStopEvent event) {
        if (event != null && event.data != null) {
            if (event.data.getIsStop() == 1) {
                try {
                    if (stopDialog == null) {
                        stopDialog = new GameStopDialog(H5PlayGameActivity.this, event.data);
                        stopDialog.setCancelable(false);
                        stopDialog.setCanceledOnTouchOutside(false);
                        stopDialog.show();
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
     * Starts an image share requested by the page. shareResultId is set, so the SDK callbacks
     * report to the page through shareResult.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShareImageEvent event) {
        if (event != null && !TextUtils.isEmpty(event.img)) {
            AvgSdkUtils.shareGameImg(H5PlayGameActivity.this, gameInfoLayout, gameId, NTAvg.sGameName, event.img, event.id);
            shareResultId = event.id;
        }
    }

    /**
     * Passes the share result to the page as the Gson JSON of a ShareResultBean, wrapped in single
     * quotes inside the javascript URL.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShareResultEvent event) {
        if (event != null && !TextUtils.isEmpty(event.id)) {
            ShareResultBean bean = new ShareResultBean();
            bean.setResult(event.result);
            bean.setId(event.id);
            Gson gson = new Gson();
            String jsonString = gson.toJson(bean);
            webView.loadUrl("javascript:EngineJSBridge.avgShareFinished('" + jsonString + "')");
        }
    }

    /**
     * Same shape as the share result, sent to the page's ad callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AdResultEvent event) {
        if (event != null && !TextUtils.isEmpty(event.id)) {
            ShareResultBean bean = new ShareResultBean();
            bean.setResult(event.result);
            bean.setId(event.id);
            Gson gson = new Gson();
            String jsonString = gson.toJson(bean);
            webView.loadUrl("javascript:EngineJSBridge.avgADFinished('" + jsonString + "')");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ExitDialogEvent event) {
        try {
            if (exitDialog != null && !exitDialog.isShowing()) {
                exitDialog.show();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Both branches wait 300 ms, re-sync the cookies from the stored tokens, and then tell the
     * page the new login state. A failure during the cookie sync still lets the page be told.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginStatusEvent event) {
        if (event != null) {
            if (event.isLogin) {
                loginStatusTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            syncCookies();
                        } catch (Exception e) {
                        }
                        if (webView != null) {
                            webView.loadUrl("javascript:EngineJSBridge.avgUpdateLoginStatus(true)");
                        }
                    }
                };
                if (uiHandler != null && loginStatusTask != null) {
                    uiHandler.postDelayed(loginStatusTask, 300);
                }

            } else {
                loginStatusTask = new Runnable() {
                    @Override
                    public void run() {
                        Log.e("login", "success1 23");
                        try {
                            syncCookies();
                        } catch (Exception e) {
                        }

                        if (webView != null) {
                            webView.loadUrl("javascript:EngineJSBridge.avgUpdateLoginStatus(false)");
                        }
                    }
                };
                if (uiHandler != null && loginStatusTask != null) {
                    uiHandler.postDelayed(loginStatusTask, 300);
                }
            }
        }
    }

    /**
     * The page passes a JSON array of objects. Each src that contains "http" becomes an image URL.
     * The files list gets pendingFileUrl plus all pending scene URLs, which are then cleared. The
     * preload runs 5000 ms later, and only if at least 50 * 1024 * 1024 = 52428800 bytes of
     * storage are free. extraUrls is always sent empty.
     */
    @JavascriptInterface
    public void preloadResource(int resourceType, String sceneName, String urls) {
        if (!TextUtils.isEmpty(urls)) {
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            JsonArray urlArray = parser.parse(urls).getAsJsonArray();
            List<String> extraUrls = new ArrayList<>(), files = new ArrayList<>(), images = new ArrayList<>();
            for (JsonElement bean : urlArray) {
                UrlBean urlBean = gson.fromJson(bean, UrlBean.class);
                if (urlBean != null) {
                    if (!TextUtils.isEmpty(urlBean.getSrc()) && urlBean.getSrc().contains("http")) {
                        images.add(urlBean.getSrc());
                    }
                }
            }
            files.clear();
            // pendingFileUrl is not cleared here. loadConfigFile clears it once the config is
            // served from disk.
            if (!TextUtils.isEmpty(pendingFileUrl)) {
                files.add(pendingFileUrl);
            }
            if (pendingSceneUrls != null && pendingSceneUrls.size() > 0) {
                // Copied and cleared in one step, while the WebView's threads may add URLs.
                synchronized (pendingSceneUrls) {
                    files.addAll(pendingSceneUrls);
                    if (pendingSceneUrls != null) {
                        pendingSceneUrls.clear();
                    }
                }
            }
            preloadTask = new Runnable() {
                @Override
                public void run() {
                    PreLoadFileManager.preloadGame(String.valueOf(gameId), extraUrls, images, files, gameVersion);
                }
            };
            long currentStorageSize = 0;
            try {
                currentStorageSize = StorageUtils.getAvailableStorage();
            } catch (Exception e) {
            }
            if (currentStorageSize >= 50 * 1024 * 1024) {
                if (uiHandler != null && preloadTask != null) {
                    uiHandler.postDelayed(preloadTask, 5000);
                }
            }
        }
    }

    /**
     * Asks the host app to show login and reports the result to the page on the main thread. On
     * success the cookies are re-synced and the page gets true. On failure the stored login state
     * and tokens are cleared before the sync, so the cookies become empty, and the page gets
     * false. Nothing happens if no login listener is set.
     */
    @JavascriptInterface
    public void updateToken(String params) {
        pendingToken = params;
        Log.e("SSSSSS:", "4");
        if (NTAvg.mOnShowLoginListener != null) {
            NTAvg.mOnShowLoginListener.showLogin(new LoginCallback3() {
                @Override
                public void onLoginResult(final boolean loggedIn) {
                    tokenUpdateTask = new Runnable() {
                        @Override
                        public void run() {
                            if (loggedIn) {
                                if (webView != null) {
                                    if (!TextUtils.isEmpty(pendingToken)) {
                                        syncCookies();
                                        webView.loadUrl("javascript:EngineJSBridge.updateTokenCallback('" + pendingToken + "', " + true + ")");
                                        pendingToken = "";
                                    }
                                }
                            } else {
                                if (webView != null) {
                                    if (!TextUtils.isEmpty(pendingToken)) {
                                        AvgPrefs.setHasLogin(false);
                                        AvgPrefs.setA13Token("");
                                        AvgPrefs.setToken("");
                                        AvgPrefs.setAppUserId("");
                                        syncCookies();
                                        webView.loadUrl("javascript:EngineJSBridge.updateTokenCallback('" + pendingToken + "', " + false + ")");
                                        pendingToken = "";
                                    }
                                }
                            }
                        }
                    };
                    if (uiHandler != null && tokenUpdateTask != null) {
                        uiHandler.post(tokenUpdateTask);
                    }
                }
            });
        }
    }

    /**
     * Save calls go to the host's data listener when one is set, and otherwise to the local
     * archive database under the game id as a string. The two loaders below choose the same way.
     */
    @JavascriptInterface
    public String saveGameToLocalStorage(String saveId, String image, String save, String saveName, int isAuto, int isZip, long createTime,
            long modifyTime, int index) {
        Log.e("1111", "11112233");
        if (NTAvg.mOnDataOperateListener != null) {
            return NTAvg.mOnDataOperateListener.saveGame(gameId, saveId, image, save, saveName, isAuto, isZip, createTime, modifyTime, index);
        } else {
            return ArchiveHelper.saveArchive(archiveDao, String.valueOf(gameId), saveId, image, save, saveName, isAuto, isZip, createTime,
                    modifyTime, index);
        }
    }

    @JavascriptInterface
    public String getGameSaveList() {
        Log.e("1111", "222244");
        if (NTAvg.mOnDataOperateListener != null) {
            return NTAvg.mOnDataOperateListener.getGameSaveList(gameId);
        } else {
            return ArchiveHelper.queryArchiveList(archiveDao, String.valueOf(gameId));
        }
    }

    @JavascriptInterface
    public String getGameSave(String saveId) {
        Log.e("1111", "333553");
        if (NTAvg.mOnDataOperateListener != null) {
            return NTAvg.mOnDataOperateListener.getGameSave(saveId);
        } else {
            return ArchiveHelper.queryArchive(archiveDao, saveId);
        }
    }

    /**
     * Works out the cache file name in the same way as the WebViewClient (last path segment, or
     * name_x_y for resized images) and deletes that file in game/filedone. Only that exact name is
     * deleted, and only if it resolves inside the directory.
     */
    @JavascriptInterface
    public void avgFileDamaged(String url) {
        if (!TextUtils.isEmpty(url)) {
            String fileName = "";
            if (url.contains("?fop=imageView/4/")) {
                try {
                    int firstPos = url.lastIndexOf("?");
                    String imagePath = url.substring(firstPos);
                    String fileUrl = url.substring(0, firstPos);
                    int secondPos = fileUrl.lastIndexOf("/");
                    if (secondPos > 1) {
                        fileName = fileUrl.substring(secondPos + 1);
                        StringBuilder sb = new StringBuilder(fileName);
                        sb.append("_").append(imagePath.substring(imagePath.indexOf("x/") + 2, imagePath.indexOf("/y")));
                        sb.append("_").append(imagePath.substring(imagePath.indexOf("y/") + 2, imagePath.indexOf("/w")));
                        fileName = sb.toString();
                    }
                } catch (Exception e) {
                }
            } else {
                int firstPos = url.lastIndexOf("?");
                if (firstPos > 1) {
                    url = url.substring(0, firstPos);
                }
                int secondPos = url.lastIndexOf("/");
                if (secondPos > 1) {
                    fileName = url.substring(secondPos + 1);
                }
            }
            try {
                if (!TextUtils.isEmpty(fileName)) {
                    if (fileName.contains(".mp4")) {
                        fileName = fileName.replaceAll(".mp4", "");
                    }
                    String saveFile = StorageUtils.getGameResourceDir() + "/game/filedone/" + fileName;
                    File file = new File(saveFile);
                    if (file != null && file.exists() && isInsideDir(StorageUtils.getGameResourceDir() + "/game/filedone", file)) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the current pay methods as Gson JSON, or "" if serialisation throws.
     */
    @JavascriptInterface
    public String avgPayMethod() {
        String payMethodStr = "";
        Gson gson = new Gson();
        try {
            payMethodStr = gson.toJson(payMethods);
        } catch (Exception e) {
        }
        return payMethodStr;
    }

    /**
     * The id is stored so that onResume can post ChargeDoneEvent for method 5. inCharge keeps the
     * WebView running while the payment screen is in front.
     */
    @JavascriptInterface
    public void avgStartCharge(int payMethodId, String goodsId, int number) {
        chargeType = payMethodId;
        inCharge = true;
        AvgSdkUtils.avgStartCharge(payMethodId, goodsId, number);
    }

    /**
     * Shows the panel at once if gameInfo has data; otherwise it fetches the data first and opens
     * the panel when it arrives.
     */
    @JavascriptInterface
    public void avgGamePlayerShowPlatformMenu() {
        if (gameInfo != null && gameInfo.getData() != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showGameInfo();
                    } catch (Exception e) {
                    }
                }
            });
        } else {
            loadGameInfo(true);
        }
    }

    @JavascriptInterface
    public String getVideoUrl(final String videoUrl) {
        String videoPath = "";
        if (TextUtils.isEmpty(videoUrl)) {
            videoPath = "";
        } else {
            if (!engineInstalled) {
                videoPath = "";
            } else {
                String fileName = "";
                int firstPos = videoUrl.lastIndexOf("?");
                String url;
                if (firstPos > 1) {
                    url = videoUrl.substring(0, firstPos);
                } else {
                    url = videoUrl;
                }
                int secondPos = url.lastIndexOf("/");
                if (secondPos > 1) {
                    fileName = url.substring(secondPos + 1);
                    if (fileName.contains(".mp4")) {
                        fileName = fileName.replaceAll(".mp4", "");
                    }
                    StringBuilder fileSaveName = new StringBuilder(StorageUtils.getGameResourceDir()).append("/game").append("/filedone").append("/");
                    fileSaveName.append(fileName);
                    File localFile = new File(fileSaveName.toString());
                    if (localFile.length() > 0) {
                        videoPath = "file://" + fileSaveName;
                    } else {
                        videoPath = "";
                    }
                } else {
                    videoPath = "";
                }
            }
        }
        return videoPath;
    }

    /**
     * Appends one loading record to the loading log in the background. The engine info is the core
     * name, plus "_" and the error when there is one. beginTime fills both the time and begin
     * fields; the end time is set only when it is above 10. The counter resets only when an upload
     * is scheduled, so offline calls keep counting and the first call with a network schedules it.
     */
    @JavascriptInterface
    public void reportLoading(String loadingPage, String errorInfo, long beginTime, long endTime) {
        loadingReportCount++;
        ReportLoadingBean.LoadingInfoBean infoBean = new ReportLoadingBean.LoadingInfoBean();
        if (TextUtils.isEmpty(errorInfo)) {
            infoBean.setEngineInfo(AvgPrefs.getWebviewCore());
        } else {
            StringBuilder builder = new StringBuilder(AvgPrefs.getWebviewCore());
            builder.append("_").append(errorInfo);
            infoBean.setEngineInfo(builder.toString());
        }
        infoBean.setLoadingLocation(loadingPage);
        infoBean.setGameId(gameId);
        infoBean.setEngineType(2);
        infoBean.setIsp(ClientInfoManager.getIsp());
        infoBean.setIp(ClientInfoManager.getIPAddress(this));
        infoBean.setNetwork(ClientInfoManager.getNetWork());
        infoBean.setLoadingTime(String.valueOf(beginTime));
        infoBean.setLoadingBeginTime(String.valueOf(beginTime));
        if (endTime > 10) {
            infoBean.setLoadingEndTime(String.valueOf(endTime));
        }
        infoBean.setAppUsedMemory(AppUtils.getUsedMemory());
        infoBean.setActiveMemory(AppUtils.getUsedMemory());
        infoBean.setTotalMemorySize(AppUtils.getTotalMemory());
        infoBean.setAvailableMemory(AppUtils.getAvailableMemory(this));

        Gson gson = new Gson();
        String body = gson.toJson(infoBean);
        StorageUtils.appendLogInBackground(body, String.valueOf(System.currentTimeMillis()), StorageUtils.getLoadingDir());

        if (loadingReportCount >= 30 && NetWorkUtils.getNetWorkType(H5PlayGameActivity.this) != NetWorkUtils.NetWorkType.NONE) {
            loadingReportCount = 0;
            if (uiHandler != null && loadingReportTask != null) {
                uiHandler.postDelayed(loadingReportTask, 2000);
            }
        }
    }

    /**
     * Appends one crash record and sets doCrash, so onDestroy uploads the crash log. The extra
     * crash message from the web core is cut to 5000 characters when longer than 5002: 6000
     * characters keep 5000, and 5001 keep all. Every record's error text ends in "no info".
     */
    @JavascriptInterface
    public void reportCrash(String errorInfo) {
        if (!TextUtils.isEmpty(errorInfo)) {
            ReportCrashBean.CrashInfosBean infosBean = new ReportCrashBean.CrashInfosBean();
            infosBean.setCrashTime(String.valueOf(System.currentTimeMillis()));
            infosBean.setEngineInfo(errorInfo);
            infosBean.setEngineType(2);
            infosBean.setIsp(ClientInfoManager.getIsp());
            infosBean.setIp(ClientInfoManager.getIPAddress(this));
            infosBean.setNetwork(ClientInfoManager.getNetWork());
            infosBean.setAppUsedMemory(AppUtils.getUsedMemory());
            infosBean.setActiveMemory(AppUtils.getUsedMemory());
            infosBean.setTotalMemorySize(AppUtils.getTotalMemory());
            infosBean.setAvailableMemory(AppUtils.getAvailableMemory(this));
            StringBuilder builder = new StringBuilder(AvgPrefs.getWebviewCore());
            String crashInfo = WebView.getCrashExtraMessage(this);
            if (!TextUtils.isEmpty(crashInfo)) {
                if (crashInfo.length() > 5002) {
                    crashInfo = crashInfo.substring(0, 5000);
                }
                builder.append("_").append(crashInfo).append("no info");
            } else {
                builder.append("_").append("no info");
            }

            infosBean.setAppErrorInfo(builder.toString());
            infosBean.setGameId(gameId);
            Gson gson = new Gson();
            StorageUtils.appendCrashLog(gson.toJson(infosBean), String.valueOf(System.currentTimeMillis()));
            AvgSdkUtils.doCrash = true;
        }
    }

    /**
     * Static key-value store that stands in for the page's localStorage, backed by
     * LocalStorageFileUtils. An empty key gives false; otherwise the store's own result is
     * returned.
     */
    @JavascriptInterface
    public static boolean avgLocalStorageSetItem(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return false;
        } else {
            LocalStorageBean storageBean = new LocalStorageBean(key, value);
            return LocalStorageFileUtils.insertData(storageBean);
        }
    }

    @JavascriptInterface
    public static boolean avgLocalStorageRemoveItem(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        } else {
            return LocalStorageFileUtils.deleteOne(key);
        }
    }


    /**
     * Returns "" for an empty key or a missing entry, so the page cannot tell an empty stored
     * value from an absent one.
     */
    @JavascriptInterface
    public static String avgLocalStorageGetItem(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        } else {
            LocalStorageBean storageBean = LocalStorageFileUtils.queryOne(key);
            if (storageBean == null) {
                return "";
            } else {
                return storageBean.getValue();
            }
        }
    }


    @JavascriptInterface
    public void showLogin() {
        AvgSdkUtils.showLogin("a13_h5");
    }

    @JavascriptInterface
    public void avgLog(String log) {
        if (!TextUtils.isEmpty(log)) {
        }
    }

    /**
     * Turns the page's JSON into a ShareImageEvent and posts it, so the share starts on the main
     * thread in onEventMainThread. Requests with no image and JSON errors are ignored.
     */
    @JavascriptInterface
    public void avgStartShare(String params) {
        if (!TextUtils.isEmpty(params)) {
            try {
                Gson gson = new Gson();
                ShareParamBean bean = gson.fromJson(params, ShareParamBean.class);
                if (bean != null && !TextUtils.isEmpty(bean.getImg())) {
                    EventBus.getDefault().post(new ShareImageEvent(bean.getImg(), bean.getId()));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Posts the store URL as an event, so the store opens on the main thread.
     */
    @JavascriptInterface
    public void openNativeAppStore(String params) {
        if (!TextUtils.isEmpty(params)) {
            try {
                Gson gson = new Gson();
                VideoUrlBean bean = gson.fromJson(params, VideoUrlBean.class);
                if (bean != null) {
                    EventBus.getDefault().post(new OpenAppStoreEvent(bean.getUrl()));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Records the ad request id and then picks a path: a type other than 1 gets result code 4; an
     * ad already showing gets code 2; a non-empty id loads the reward video; otherwise code 0 is
     * returned. JSON errors are ignored.
     */
    @JavascriptInterface
    public void avgStartAD(String params) {
        if (!TextUtils.isEmpty(params)) {
            try {
                Gson gson = new Gson();
                ShareParamBean bean = gson.fromJson(params, ShareParamBean.class);
                if (bean != null) {
                    AvgSdkUtils.sVideoAdRequestId = bean.getId();
                }
                if (bean != null && bean.getType() != 1) {
                    AvgSdkUtils.showRewardVideoAdResult(this, bean.getId(), 4, bean.getType());
                } else if (bean != null && AvgSdkUtils.sIsVideoAdsShowing) {
                    AvgSdkUtils.showRewardVideoAdResult(this, bean.getId(), 2, bean.getType());
                } else if (bean != null && !TextUtils.isEmpty(bean.getId())) {
                    AvgSdkUtils.loadRewardVideoAdA(this, bean.getId(), true, bean.getType());
                } else if (bean != null) {
                    AvgSdkUtils.showRewardVideoAdResult(this, bean.getId(), 0, bean.getType());
                }
            } catch (Exception e) {
            }
        }
    }

    @JavascriptInterface
    public void avgGamePlayStart() {

    }


    /**
     * Play events from the page, logged under the current game id, with an optional message in the
     * second overload.
     */
    @JavascriptInterface
    public void avgGamePlayLog(int id, String name) {
        A13SdkLogManager.getInstance().gamePlay(H5PlayGameActivity.this, gameId, String.valueOf(id), name);
    }


    @JavascriptInterface
    public void avgGamePlayLog(int id, String name, String msg) {
        A13SdkLogManager.getInstance().gamePlay(H5PlayGameActivity.this, gameId, String.valueOf(id), name, msg);
    }

    /**
     * Appends one frame record with client memory figures to the frame log in the background.
     * Every 20th call with a network present schedules an upload 2000 ms later and resets the
     * counter.
     */
    @JavascriptInterface
    public void avgGameFrameLog(int frameTime, int sceneId, String sceneName, int currentLine, String engineInfo) {
        frameReportCount++;
        ReportFrameBean.ListBean infoBean = new ReportFrameBean.ListBean();
        infoBean.setGameId(gameId);
        infoBean.setSceneId(sceneId);
        infoBean.setSceneName(sceneName);
        infoBean.setCurrentLine(currentLine);
        infoBean.setFrameTime(frameTime);
        infoBean.setEngineInfo(engineInfo);
        infoBean.setEngineType(2);
        ReportFrameBean.ListBean.ClientInfoBean clientInfoBean = new ReportFrameBean.ListBean.ClientInfoBean();

        clientInfoBean.setAppUsedMemory(AppUtils.getUsedMemory());
        clientInfoBean.setActiveMemory(AppUtils.getUsedMemory());
        clientInfoBean.setTotalMemorySize(AppUtils.getTotalMemory());
        clientInfoBean.setAvailableMemory(AppUtils.getAvailableMemory(this));

        infoBean.setClientInfo(clientInfoBean);
        Gson gson = new Gson();
        String body = gson.toJson(infoBean);
        StorageUtils.appendLogInBackground(body, String.valueOf(System.currentTimeMillis()), StorageUtils.getFrameDir());
        if (frameReportCount >= 20 && NetWorkUtils.getNetWorkType(H5PlayGameActivity.this) != NetWorkUtils.NetWorkType.NONE) {
            frameReportCount = 0;
            if (uiHandler != null && frameReportTask != null) {
                uiHandler.postDelayed(frameReportTask, 2000);
            }
        }
    }


    @JavascriptInterface
    public void avgGamePlayerExitFullScreen() {

    }

    /**
     * Both forms open the host's recharge screen. The argument of this one is not used.
     */
    @JavascriptInterface
    public void avgGamePlayerShowRecharge(String args) {
        startRecharge();
    }


    @JavascriptInterface
    public void avgGamePlayerShowRecharge() {
        startRecharge();
    }


    /**
     * Always true: the page can call these to check that the bridge is present.
     */
    @JavascriptInterface
    public boolean avgGamePlayIsStarted() {
        return true;
    }

    @JavascriptInterface
    public boolean avgUpdateLoginStatus() {
        return true;
    }


    /**
     * Parses the page's JSON and forwards its exit flag. onCreate sets it to 1 at start.
     */
    @JavascriptInterface
    public void setLeftSlideExitGame(String params) {
        Gson gson = new Gson();
        LeftSlideBackBean leftSlideBackBean = gson.fromJson(params, LeftSlideBackBean.class);
        AvgSdkUtils.setLeftSlideExitGame(leftSlideBackBean.getIsExit());
    }

    @JavascriptInterface
    public void avgGameLoadFinished() {

    }

    @JavascriptInterface
    public String getAppInfo() {
        return AvgSdkUtils.buildAppInfo();
    }

    /**
     * Runs onBackPressed on the main thread, so an exit from the page first closes the info panel
     * or an open dialog, and otherwise shows the exit dialog.
     */
    @JavascriptInterface
    public void avgExitGame() {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        onBackPressed();
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Deletes older versions of one scene on an AsyncTask thread. Each loadSceneFile call starts
     * one. The weak reference keeps a queued task from holding a finished activity, and the task
     * does nothing once the activity is gone.
     */
    public static class SceneClearTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<H5PlayGameActivity> weakReference;
        private String tmpSaveName;

        public SceneClearTask(H5PlayGameActivity activity, String tmpSaveName) {
            weakReference = new WeakReference<>(activity);
            this.tmpSaveName = tmpSaveName;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (weakReference != null && weakReference.get() != null) {
                weakReference.get().deleteSceneFiles(tmpSaveName);
            }
            return null;
        }
    }

    /**
     * Deletes older config versions for the game id passed to execute, which onDestroy supplies
     * before it zeroes gameId. Like the scene task, it does nothing once the activity has been
     * collected.
     */
    public static class ConfigClearTask extends AsyncTask<Integer, Void, Void> {
        private WeakReference<H5PlayGameActivity> weakReference;

        public ConfigClearTask(H5PlayGameActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Integer... gameIds) {
            if (weakReference != null && weakReference.get() != null) {
                weakReference.get().deleteConfigFiles(gameIds[0]);
            }
            return null;
        }
    }
}
