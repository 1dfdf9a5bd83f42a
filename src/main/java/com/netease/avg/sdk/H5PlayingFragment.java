/*
 * Runs an HTML5 game inside an X5WebView hosted by this fragment. It builds the engine URL from
 * the launch intent's game id, then answers the page's GET requests from local caches for engine
 * files, scene data, config and media, leaving a request to the network whenever the cache has
 * nothing usable. The page calls native code through the AVG_BRIDGE object for saves, local
 * storage, preloading, payment, sharing, ads and telemetry. Native results such as charge, share,
 * ad and login status arrive over EventBus and go back to the page as javascript: calls on
 * EngineJSBridge. Setup is split between onViewCreated (WebView, cookies, interception, load) and
 * onActivityCreated (orientation, wake lock, engine detection, EventBus). Every delayed task runs
 * on the Handler created in onCreate and is removed again in onDestroy.
 */
package com.netease.avg.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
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
import android.view.ViewParent;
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
import com.netease.avg.sdk.event.GameLoadFinishedEvent;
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
 * Implements the Weibo share callback and the QQ IUiListener so both share SDKs report back here.
 * When pendingShareId is set, the share was an image share started by the page and its result goes
 * to AvgSdkUtils.shareResult. Otherwise a success is logged through reportShareResult.
 */
public class H5PlayingFragment extends Fragment implements WbShareCallback,
		IUiListener {

	private X5WebView webView = null;
	private final String BRIDGE_NAME = "AVG_BRIDGE";
	private View bgMask = null;
	private LinearLayout infoLayout = null;
	private ImageView gameImageView = null;
	private GameInfoView gameInfoView = null;
	private GameInfoBean gameInfo = null;
	private View backButton = null;
	/**
	 * Time of the last logged share completion; reportShareResult drops any call within 1000 ms of
	 * it, so several triggers arriving close together log once.
	 */
	long lastShareTime = 0;

	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;

	private ArchiveDaoUtil archiveDao = null;
	/**
	 * Filled by loadSceneResource on the WebView's request threads whenever a scene cache file is
	 * missing or too short, and drained by preloadResource, which hands the URLs to the preloader.
	 */
	private List<String> pendingSceneUrls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Config URL whose cache was unusable on the last request; loadConfigResource sets it to ""
	 * once the cache is served, and preloadResource adds it to the preload list when it is
	 * non-empty.
	 */
	private String pendingUrl;
	/**
	 * Read from the launch intent. It names the versioned scene and config cache files and bounds
	 * the old-version cleanup; 0 or below turns scene and config interception off.
	 */
	private int gameVersion = 0;
	/**
	 * Pay method id of the last avgStartCharge call; onResume posts ChargeDoneEvent whenever it
	 * equals 5.
	 */
	private int chargeType = 0;
	/**
	 * Number of reportLoading calls since the last upload was scheduled; reset only when an upload
	 * is actually posted.
	 */
	private int reportLoadingCount = 0;
	/**
	 * Start of the current heartbeat interval, used by onPause to report the partial interval.
	 */
	private long lastHeartbeatTime = 0;
	private boolean useNativeLocalStorage;
	/**
	 * Set just before landscape is requested, so the next onConfigurationChanged returns early
	 * once and clears it.
	 */
	private boolean ignoreConfigChange = false;

	private PopupWindow sharePopup;
	private View.OnClickListener shareClickListener;
	/**
	 * Channel of the share in progress: 0 WeChat chat, 1 Moments, 2 QQ, 3 Qzone, 4 Weibo;
	 * reportShareResult sets it back to -1.
	 */
	private int shareChannel = -1;
	private String shareTraceId = "";
	private Bitmap shareThumb = null;
	private boolean hasShared = false;
	/**
	 * Set for the two WeChat share buttons, whose completion is logged on the next onResume
	 * instead of through an SDK callback.
	 */
	private boolean pendingShareLog = false;
	/**
	 * Set on each onResume; handleKeyEvent ignores a first back press within 800 ms of it.
	 */
	private long resumeTime;
	/**
	 * Only the Intent constructor sets this. With the no-argument constructor it stays null, so
	 * gameId and gameVersion stay 0 and orientationMode stays 1.
	 */
	private Intent launchIntent;
	private PayMethodBean payMethodBean;
	/**
	 * 2 means portrait; any other value requests landscape in onActivityCreated.
	 */
	private int orientationMode = 1;
	/**
	 * True only when the local engine folder lists at least one entry; it gates serving /engine/
	 * files and getVideoUrl.
	 */
	private boolean hasEngine = false;
	/**
	 * While true, onPause leaves the WebView and its timers running so the page keeps going behind
	 * the pay screen. onResume clears it.
	 */
	private boolean chargeInProgress = false;

	public static String GAME_ID_KEY = "game_id";
	public static String GAME_VERSION_KEY = "game_version";
	public static String GAME_ORIENTATION_KEY = "game_orientation_mode";
	/**
	 * Id of an image share requested by the page through ShareImageEvent; while non-empty, the
	 * share callbacks report to AvgSdkUtils.shareResult under this id.
	 */
	private String pendingShareId;

	/**
	 * Leaves launchIntent null, so the game id, version and orientation fall back to their
	 * defaults.
	 */
	@SuppressLint("ValidFragment")
	public H5PlayingFragment() {
	}

	/**
	 * Creation time at first; onConfigurationChanged ignores changes within 3000 ms of it and
	 * moves it forward after each change it handles.
	 */
	private long startTime;

	@SuppressLint("ValidFragment")
	public H5PlayingFragment(Intent intent) {
		launchIntent = intent;
	}

	@SuppressLint("JavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The Handler is created here, before any view or task exists, because every Runnable
		// built later is posted through it onto the main thread.
		super.onCreate(savedInstanceState);
		handler = new Handler();
		startTime = System.currentTimeMillis();
		// These global playing flags stay set for the fragment's life and are cleared in
		// onDestroy.
		ShareConstants.sInGame = true;
		NTAvg.IS_PLAYING = true;
		isInForeground = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sdk_game_engine_layout, container,
				false);
	}

	/**
	 * Built in onActivityCreated, so the back button and exit listeners check it for null before
	 * showing it.
	 */
	private ExitConfirmDialog exitDialog;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		webView = (X5WebView) view.findViewById(R.id.webview);
		bgMask = view.findViewById(R.id.bg_mask);
		infoLayout = (LinearLayout) view.findViewById(R.id.game_info_layout);
		// The info panel starts empty and hidden; showGameInfo fills it and tapping the panel
		// hides it again.
		infoLayout.removeAllViews();
		infoLayout.setVisibility(View.GONE);
		infoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoLayout != null) {
					infoLayout.setVisibility(View.GONE);
				}
			}
		});

		gameImageView = (ImageView) view.findViewById(R.id.game_image);
		bgMask.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bgMask != null) {
					bgMask.setVisibility(View.GONE);
				}

			}
		});

		backButton = view.findViewById(R.id.ic_back);
		backButton.setVisibility(View.GONE);
		// Backs the save bridge methods whenever NTAvg.mOnDataOperateListener is not set.
		archiveDao = new ArchiveDaoUtil(getActivity());

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (exitDialog != null) {
					exitDialog.show();
				}
			}
		});

		// Reports play time every two minutes while the game is shown
		heartbeatTask = new Runnable() {
			@Override
			public void run() {
				A13SdkLogManager.getInstance().heartHeat(
						2,
						gameId,
						"page_playing",
						120000L,
						"",
						"",
						0
				);
				// Restarting the interval here means onPause reports only the time since this
				// tick.
				lastHeartbeatTime = System.currentTimeMillis();
				if (handler != null && heartbeatTask != null) {
					handler.postDelayed(heartbeatTask, 120000L);
				}
			}
		};

		payMethodBean = new PayMethodBean();
		emptyTask = new Runnable() {

			@Override
			public void run() {
			}
		};

		// Uploads the buffered loading logs, but only when a network is present; reportLoading
		// posts it after every 30 records.
		loadingReportTask = new Runnable() {

			@Override
			public void run() {
				NetWorkUtils.NetWorkType type = NetWorkUtils.getNetWorkType(getActivity());
				if (type != NetWorkUtils.NetWorkType.NONE) {
					A13SdkLogManager.getInstance().doLoadingReport();
				}
			}
		};

		// Uploads the buffered frame logs when a network is present; avgGameFrameLog posts it
		// after every 20 records.
		frameLogTask = new Runnable() {

			@Override
			public void run() {
				NetWorkUtils.NetWorkType type = NetWorkUtils.getNetWorkType(getActivity());
				if (type != NetWorkUtils.NetWorkType.NONE) {
					A13SdkLogManager.getInstance().doFrameLogReport();
				}
			}
		};

		placeholderTask = new Runnable() {

			@Override
			public void run() {

			}
		};

		// The local pay list always holds the first bean, and a second one only for the "a13_sdk"
		// channel (ids 4 and 5). Under the default branch the first bean is added with no id, name
		// or method set. fetchPayMethods may replace this list later, except for the four other
		// named channels.
		List<PayMethodBean.DataBean> defaultArray = new ArrayList();
		PayMethodBean.DataBean aliPayBean = new PayMethodBean.DataBean();
		PayMethodBean.DataBean weChatBean = null;
		switch (NTAvg.mAppChannel) {
			case "a13_sdk":
				aliPayBean.setId(4);
				aliPayBean.setName("支付宝 (APP)");
				aliPayBean.setMethod("alipay");
				weChatBean = new PayMethodBean.DataBean();
				weChatBean.setId(5);
				weChatBean.setMethod("weixinpay");
				weChatBean.setName("微信 (H5)");
				break;
			case "360_assistant":
				aliPayBean.setId(8);
				aliPayBean.setName("360支付");
				aliPayBean.setMethod("qihoo");
				break;
			case "igamecool":
				aliPayBean.setId(6);
				aliPayBean.setName("华为支付");
				aliPayBean.setMethod("huawei");
				break;
			case "baidu":
				aliPayBean.setId(9);
				aliPayBean.setName("百度支付");
				aliPayBean.setMethod("baidu");
				break;
			case "nearme_vivo":
				aliPayBean.setId(7);
				aliPayBean.setName("vivo支付");
				aliPayBean.setMethod("vivo");
				break;
			default:
				break;
		}

		defaultArray.add(aliPayBean);
		if (weChatBean != null) {
			defaultArray.add(weChatBean);
		}
		payMethodBean.setData(defaultArray);

		// Remote debugging of page content is turned on only when the host app is built
		// debuggable.
		WebView.setWebContentsDebuggingEnabled(
				(getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		// Several settings below are set more than once; the later call wins, so pages load with
		// LOAD_NO_CACHE, the app cache off, DOM storage on and JavaScript on.
		WebSettings ws = webView.getSettings();
		ws.setDomStorageEnabled(true);
		ws.setAppCacheMaxSize(1024 * 1024 * 1800);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		ws.setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
		ws.setAllowFileAccess(true);
		ws.setAppCacheEnabled(false);
		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		ws.setAllowFileAccess(true);// 设置允许访问文件数据
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		ws.setUseWideViewPort(true);
		ws.setSupportMultipleWindows(false); // 不支持多窗口
		ws.setAllowUniversalAccessFromFileURLs(false);
		ws.setAllowFileAccess(true);
		ws.setAllowContentAccess(true);
		ws.setLoadsImagesAutomatically(true);//设置Web视图是否让网页图片资源从网络上加载。
		ws.setLoadWithOverviewMode(true);//设置是否允许webview使用其屏幕概述模式加载页面
		ws.setAppCacheEnabled(false);//设置应用是否需要缓存
		ws.setDatabaseEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setJavaScriptEnabled(true);//设置允许JavaScript执行
		ws.setGeolocationEnabled(true);
		ws.setPluginState(WebSettings.PluginState.ON);//设置插件状态
		ws.setMediaPlaybackRequiresUserGesture(false);
		ws.setAllowContentAccess( true );
		ws.setAllowFileAccessFromFileURLs(false);
		ws.setAppCacheEnabled(false);//设置应用是否需要缓存
		ws.setLoadWithOverviewMode(true);//设置是否允许webview使用其屏幕概述模式加载页面
		ws.setUseWideViewPort(true);
		ws.setPluginState(WebSettings.PluginState.ON);//设置插件状态
		ws.setDomStorageEnabled(true);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);//重写设置缓存策略

		// Appends "AvgAndroid" and a version to the default user agent. It uses
		// NTAvg.mVersionCode, or "1.2.6" when that is empty.
		String baseUserAgent = webView.getSettings().getUserAgentString();
		if (TextUtils.isEmpty(NTAvg.mVersionCode)) {
			ws.setUserAgentString(baseUserAgent + ";" + "AvgAndroid 1.2.6");
		} else {
			ws.setUserAgentString(baseUserAgent + ";" + "AvgAndroid " + NTAvg.mVersionCode);
		}

		ws.setJavaScriptEnabled(true);
		// Exposes this fragment's @JavascriptInterface methods to page scripts under BRIDGE_NAME.
		webView.addJavascriptInterface(this, BRIDGE_NAME);
		CookieSyncManager.createInstance(getActivity());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Existing cookies are cleared first, then only the first ";"-separated part of each
		// stored value is set. For example, a stored token "k=v; Path=/" yields the cookie "k=v".
		cookieManager.removeAllCookie();
		String a13 = TextUtils.isEmpty(AvgPrefs.getA13Token()) ? ""
				: AvgPrefs.getA13Token().split(";")[0];
		String token = TextUtils.isEmpty(AvgPrefs.getToken()) ? ""
				: AvgPrefs.getToken().split(";")[0];
		String baseUrl = AppUtils.formatUrl("http://games.example");
		cookieManager.setCookie(baseUrl, a13);
		cookieManager.setCookie(baseUrl, token);
		cookieManager.setCookie(baseUrl, AvgPrefs.getAppUserId());
		// On API 21 and above the CookieManager flushes directly; older versions go through
		// CookieSyncManager.sync.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.flush();
		} else {
			CookieSyncManager.createInstance(getActivity());
			CookieSyncManager.getInstance().sync(); // 同步
		}

		// Local copy defaults to 0 when there is no launch intent and is then stored in the field
		// used by every report and cache path.
		int gameId = 0;
		if (launchIntent != null) {
			gameId = launchIntent.getIntExtra(GAME_ID_KEY, 0);
			gameVersion = launchIntent.getIntExtra(GAME_VERSION_KEY, 0);
		}
		this.gameId = gameId;

		// Marks the game as played and clears its new flag when status is 2 or hasNew is 1, and
		// either it was not yet played or hasNew is 1. For example, status 2, hasPlay 0, hasNew 0
		// is updated, while status 2, hasPlay 1, hasNew 0 is left alone. Listener failures are
		// swallowed so setup continues.
		if (NTAvg.mOnDataOperateListener != null) {
			try {
				GameConfigBean oneBean = NTAvg.mOnDataOperateListener.getGameConfig(gameId);
				if (oneBean != null) {
					if (oneBean.status == 2 || oneBean.hasNew == 1) {
						if (oneBean.hasPlay == 0 || oneBean.hasNew == 1) {
							oneBean.hasNew = 0;
							oneBean.hasPlay = 1;
							NTAvg.mOnDataOperateListener.updateGameConfig(oneBean);
						}
					}
				}
			} catch (Exception e) {
			}
		}

		webView.setWebViewClient(new WebViewClient() {
			private String requestMethod;
			private String acceptHeader;

			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
				if (H5PlayingFragment.this.webView != null) {
					H5PlayingFragment.this.webView.loadUrl("javascript:EngineJSBridge.avgGamePlayerStartGame()");
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				if (!TextUtils.isEmpty(url) && url.contains("wifi") && url.contains("360")) {
					webView.loadUrl(gameUrl);
				}
				return true;
			}

			// Synchronized: the two fields carry this request's method and accept header into the
			// url overload below, while loader threads intercept other requests.
			@SuppressLint("NewApi")
			@Override
			public synchronized WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				requestMethod = request.getMethod();
				acceptHeader = request.getRequestHeaders().get("Accept");
				return super.shouldInterceptRequest(view, request);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				// Only GET requests are answered locally, going by the method recorded in the
				// overload above. The URL is tested as a scene URL first, then as a config URL,
				// then as an engine path, then as any other resource. A null result lets the
				// WebView fetch from the network.
				WebResourceResponse response = null;
				if (!TextUtils.isEmpty(requestMethod) && requestMethod.equals("GET")) {
					String baseUrl = AppUtils.formatUrl("http://games.example");
					if (TextUtils.isEmpty(url)) {

					} else if (AppUtils.isSceneUrl(url)) {
						if (gameVersion <= 0) {
						} else {
							String fileName = "";
							// The file name is the text between the last "/" and the last "?". For
							// example, ".../scene/12.json?t=5" gives "12.json"; a URL with no "?"
							// keeps everything after the last "/".
							int lastSlashIndex = url.lastIndexOf("/");
							int lastSeparatorIndex = url.lastIndexOf("?");
							if (lastSeparatorIndex > 1) {
								fileName = url.substring(lastSlashIndex + 1,
										lastSeparatorIndex);
							} else {
								fileName = url.substring(lastSlashIndex + 1);
							}
							response = loadSceneResource(url, fileName, acceptHeader);
						}
					} else if (AppUtils.isConfigUrl(url)) {
						if (gameVersion <= 0) {
						} else {
							response = loadConfigResource(url, "", acceptHeader);
						}
					} else if (url.contains("/engine/")) {
						// Strips the base URL plus "/engine/" and any query, so base +
						// "/engine/js/main.js?v=2" becomes "js/main.js", read from the engine
						// directory. Until hasEngine is true, engine requests go to the network.
						if (hasEngine) {
							String noCdnUrl = url.replace(baseUrl + "/engine/", "");
							int index = noCdnUrl.indexOf("?");
							String engineFilePath = "";
							if (index == -1) {
								engineFilePath = noCdnUrl.substring(0);
							} else {
								engineFilePath = noCdnUrl.substring(0, index);
							}
							response = loadEngineFile(engineFilePath);
						} else {

						}
					} else {
						// Cropped images with "?fop=imageView/4/" are cached under the name plus
						// the x and y values. For example,
						// ".../bg.png?fop=imageView/4/x/10/y/20/w/300" becomes "bg.png_10_20".
						// Parse failures leave the response null. Other URLs lose their query and
						// use the last path segment.
						int index = url.lastIndexOf("?");
						String fileUrl = url;
						if (url.contains("?fop=imageView/4/")) {
							try {
								int questIndex = url.lastIndexOf("?");
								String params = url.substring(questIndex);
								String fileUrlPrefix = url.substring(0,
										questIndex);
								int prefixIndex = fileUrlPrefix
										.lastIndexOf("/");
								if (prefixIndex > 1) {
									String path = fileUrlPrefix.substring(
											prefixIndex + 1, fileUrlPrefix.length());
									StringBuilder sb = new StringBuilder();
									sb.append(path);
									String x = params.substring(params.indexOf("x/") + 2, params.indexOf("/y"));
									String y = params.substring(params.indexOf("y/") + 2, params.indexOf("/w"));
									sb.append("_" + x + "_" + y);
									return loadResourceFile(url, sb.toString(), acceptHeader);
								}
							} catch (Exception e) {

							}
						} else {
							if (index > 1) {
								fileUrl = url.substring(0, index);
							}
							index = fileUrl.lastIndexOf("/");
							if (index > 1) {
								String fileName = fileUrl.substring(index + 1);
								return loadResourceFile(url, fileName, acceptHeader);
							}
						}
					}
				} else {
					// Non-GET requests, and calls before any method has been recorded, fall
					// through to the default handling.
					response = super
							.shouldInterceptRequest(view, url);
				}

				return response;
			}
		});

		// The recorded core name becomes the engineInfo prefix of later loading and crash reports.
		if (webView.getX5WebViewExtension() != null) {
			AvgPrefs.setWebviewCore("X5 Core"
					+ QbSdk.getTbsVersion(getActivity()
							.getApplicationContext()));
			Log.e("initx5", "X5");
		} else {
			AvgPrefs.setWebviewCore("Sys Core");
			Log.e("initx5", "Sys");
		}

		// 初始化音频管理器
		requestAudioFocus(true);

		// For gameId 42 the URL starts base + "/engine/?gameId=42&jpgp=40"; a timestamp is
		// appended so each launch URL differs.
		StringBuilder sb = new StringBuilder();
		sb.append(baseUrl);
		sb.append("/engine/?");
		sb.append("gameId=");
		sb.append(gameId);
		// Remembered as the last game; the exit dialog's confirm resets it to 0.
		AvgPrefs.setLastGameId(gameId);
		sb.append("&");
		sb.append("jpgp=40");

		// Set here as well as in onActivityCreated, which runs only after this method.
		useNativeLocalStorage = !AvgPrefs.isHadCopyH5Storage();
		if (!this.useNativeLocalStorage) {
			sb.append("&useNativeLocalStorage=true");
		}
		sb.append("&timestamp=" + System.currentTimeMillis());

		this.gameUrl = sb.toString();
		// A non-empty cached index.html is loaded as text with gameUrl as its base, so its
		// relative requests resolve under the engine path and pass through the interception above.
		// Otherwise the page is fetched remotely.
		String indexFilePath = StorageUtils.getEngineDir() + "index.html";
		File fileIndex = new File(indexFilePath);
		if (fileIndex.length() > 0) {
			String htmlContent = StorageUtils.readText(fileIndex);
			if (!TextUtils.isEmpty(htmlContent)) {
				webView.loadDataWithBaseURL(gameUrl, htmlContent,
						"text/html", "utf-8", "");
			} else {
				webView.loadUrl(sb.toString());
			}
		} else {
			webView.loadUrl(sb.toString());
		}

		// Hides the background mask after 500 ms, skipped if the fragment has been detached by
		// then.
		if (handler != null) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (isAdded()) {
						if (bgMask != null) {
							bgMask.setVisibility(View.GONE);
						}
					}
				}
			}, 500);
		}
		// Prefetches the game info without showing the panel, so the cover and share data are
		// ready when the page asks for the menu.
		requestPlatformMenu(false);
		initShareListener();
		AvgPrefs.setHadNativeEngineType(2);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Turns on left-slide exit for the game; the page may change this later through
		// setLeftSlideExitGame.
		AvgSdkUtils.setLeftSlideExitGame(1);
		if (launchIntent != null) {
			orientationMode = launchIntent.getIntExtra(GAME_ORIENTATION_KEY, 1);
		}
		if (orientationMode == 2) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// Only the landscape path arms ignoreConfigChange, because portrait needs no rotation
			// skip here.
			ignoreConfigChange = true;
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Cleared at start; reportCrash sets it and onDestroy uploads crash logs only when it is
		// set.
		AvgSdkUtils.doCrash = false;
		getActivity().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		powerManager = (PowerManager) getActivity().getSystemService(
				Context.POWER_SERVICE);
		// Created here, acquired in onResume and released in onPause. onResume always follows this
		// method, so the lock exists by then.
		wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My App:My Lock");
		// Re-derives the same value set in onViewCreated from the copied-storage preference.
		if (!AvgPrefs.isHadCopyH5Storage()) {
			useNativeLocalStorage = true;
		} else {
			useNativeLocalStorage = false;
		}
		// Posted 2000 ms after onPause and removed on resume, so the playing flag drops only if
		// the fragment stays paused for two seconds.
		this.clearFlagTask = new Runnable() {
			@Override
			public void run() {
				AvgPrefs.setAppIsPlaying(false);
			}
		};

		// Records used memory every 3000 ms from its first post below until onDestroy removes it.
		this.memoryReportTask = new Runnable() {
			@Override
			public void run() {
				AvgPrefs.setLastAppMemo(AppUtils.getUsedMemory());
				if (handler != null && memoryReportTask != null) {
					handler.postDelayed(memoryReportTask, 3000);
				}
			}
		};

		PreLoadFileManager.init(getActivity());

		// The engine folder is "engine/avg_engine" under StorageUtils.rootDir. listFiles returns
		// null when the folder is missing, which counts as no engine.
		StringBuilder sb = new StringBuilder(StorageUtils.rootDir);
		sb.append("AvgNetease");
		sb.append(File.separator);
		sb.append("engine");
		sb.append(File.separator);
		sb.append("avg_engine");
		String engineDirectory = sb.toString();
		File engines = new File(engineDirectory);
		if (engines == null || engines.listFiles() == null
				|| engines.listFiles().length == 0) {
			hasEngine = false;
		} else {
			hasEngine = true;
		}
		AvgPrefs.setLastPlayEngineType(2);
		// Registration makes the @Subscribe handlers below live until onDestroy unregisters them.
		EventBus.getDefault().register(this);
		if (hasEngine) {
			Log.e("had_engine", "had");
		} else {
			Log.e("had_engine", "no");
		}
		handler.post(memoryReportTask);
		boolean isLandscape = true;
		if (orientationMode == 2) {
			isLandscape = false;
		}
		// Confirming clears the last game id, switches the activity back to portrait (errors
		// ignored) and finishes it. The dialog's landscape styling follows orientationMode.
		exitDialog = new ExitConfirmDialog(getActivity(), "确定退出作品？",
				new ExitConfirmDialog.ConfirmListener() {

					@Override
					public void onConfirm() {
						AvgPrefs.setLastGameId(0);
						try {
							getActivity().setRequestedOrientation(
									ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						} catch (Exception e) {

						}
						getActivity().finish();
					}

					@Override
					public void onCancel() {
					}
				}, "退出", "#FF7CC0", isLandscape);
		// Logged-in users trigger a client refresh so account data is current while playing.
		if (AvgPrefs.isLoggedIn()) {
			EventBus.getDefault().post(new ClientRefreshEvent());
		}
	}

	/**
	 * Back handling in order: an open info panel first lets GameInfoView consume the press, and
	 * otherwise closes and discards the panel. Next an open shared dialog is dismissed. Failing
	 * both, the activity's own back handling runs.
	 */
	public void handleBack() {
		if (infoLayout != null && infoLayout.getVisibility() == View.VISIBLE) {
			if (gameInfoView != null && gameInfoView.handleBackPressed()) {
			} else {
				infoLayout.setVisibility(View.GONE);
				infoLayout.removeAllViews();
				gameInfoView = null;
			}
		} else if (AvgSdkUtils.sDialog != null
				&& AvgSdkUtils.sDialog.isShowing()) {
			AvgSdkUtils.sDialog.dismiss();
		} else {
			getActivity().onBackPressed();
		}
	}

	/**
	 * Pauses the page unless a charge is running, releases the wake lock, schedules the playing
	 * flag to clear and sends the partial heartbeat.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (webView != null) {
			if (!chargeInProgress) {
				webView.onPause();
				webView.pauseTimers();
			}
		}
		isInForeground = false;
		// Turning off reference counting before release means one release frees the lock, however
		// many times onResume acquired it.
		wakeLock.setReferenceCounted(false);
		wakeLock.release();
		// Removing before reposting keeps a single pending clearFlagTask.
		if (handler != null && clearFlagTask != null) {
			handler.removeCallbacks(clearFlagTask);
		}
		if (handler != null && clearFlagTask != null) {
			handler.postDelayed(clearFlagTask, 2000);
		}

		if (handler != null && heartbeatTask != null) {
			handler.removeCallbacks(heartbeatTask);
		}
		// Reports the time since the last tick, capped at 120000. For example, a pause 45 s after
		// a tick reports 45000. Math.abs keeps a clock step backwards from giving a negative
		// value.
		int duration = (int)Math.abs(System.currentTimeMillis() - lastHeartbeatTime);
		if (duration >= 120000) {
			duration = 120000;
		}
		A13SdkLogManager.getInstance().heartHeat(
				2,
				gameId,
				"page_playing",
				duration,
				"",
				"",
				0
		);
		lastHeartbeatTime = System.currentTimeMillis();
	}

	private Runnable preloadTask;
	private String token;
	private String gameUrl;
	private boolean isInForeground;
	private long lastConfigChangeTime;
	private GameStopDialog stopGameDialog;
	private AudioManager audioManager;
	private Runnable loadingReportTask;
	private Runnable frameLogTask;
	private Runnable emptyTask;
	int frameLogCount;
	private Runnable memoryReportTask;
	private Runnable placeholderTask;
	private Runnable clearFlagTask;
	private Handler handler;
	private int backPressCount = 0;
	private Runnable heartbeatTask;
	private Runnable tokenTask;
	private Runnable loginStatusTask;
	private Runnable chargeTask;
	private int gameId;

	/**
	 * Undoes onPause: clears chargeInProgress, logs a pending WeChat share, refetches pay methods,
	 * resumes the page, takes the wake lock and restarts the heartbeat.
	 */
	@Override
	public void onResume() {
		super.onResume();
		chargeInProgress = false;
		if (pendingShareLog) {
			reportShareResult();
			pendingShareLog = false;
		}
		resumeTime = System.currentTimeMillis();
		// A page image share sent to WeChat is reported as successful on return, under
		// pendingShareId.
		if (AvgSdkUtils.sShareGameWX) {
			AvgSdkUtils.shareResult(this.pendingShareId, 1);
			AvgSdkUtils.sShareGameWX = false;
		}
		// isInForeground is false only after an onPause, so the first resume after creation skips
		// the mask hiding.
		if (!isInForeground) {
			hideMaskDelayed();
		}
		isInForeground = true;
		fetchPayMethods();
		if (webView != null) {
			webView.onResume();
			webView.resumeTimers();
		}
		wakeLock.acquire();
		lastHeartbeatTime = System.currentTimeMillis();
		// chargeType is not reset here, so each resume after a method-5 charge posts
		// ChargeDoneEvent again.
		if (chargeType == 5) {
			EventBus.getDefault().post(new ChargeDoneEvent());
		}
		if (handler != null && clearFlagTask != null) {
			handler.removeCallbacks(clearFlagTask);
		}
		AvgPrefs.setAppIsPlaying(true);
		lastHeartbeatTime = System.currentTimeMillis();
		// The next heartbeat tick comes 120000 ms after this resume.
		if (handler != null && heartbeatTask != null) {
			handler.removeCallbacks(heartbeatTask);
			handler.postDelayed(heartbeatTask, 120000L);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The skip clears the flag whether it fired because of the flag or because of the 3000 ms
		// window after startTime.
		if (ignoreConfigChange
				|| Math.abs(System.currentTimeMillis() - startTime) < 3000) {
			ignoreConfigChange = false;
			return;
		}
		if (Math.abs(System.currentTimeMillis() - lastConfigChangeTime) < 100) {
			return;
		}
		// Moving startTime opens a new 3000 ms window in which further changes are ignored.
		startTime = System.currentTimeMillis();
		Log.e("wwww", "11");
		if (newConfig != null) {
			Log.e("wwww", "11");
		}
		// The mask is toggled only while the fragment is in the background.
		if (bgMask != null && !isInForeground) {
			if (bgMask.getVisibility() == View.GONE) {
				bgMask.setVisibility(View.VISIBLE);
			} else {
				bgMask.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hides the mask 150 ms after the call; a failure, such as bgMask being null, is swallowed.
	 */
	private void hideMaskDelayed() {
		if (handler != null) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						bgMask.setVisibility(View.GONE);
					} catch (Exception e) {
					}
				}
			}, 150);
		}
	}

	@Override
	public void onLowMemory() {
		// Forwards the system low-memory signal to the page so it can release resources.
		super.onLowMemory();
		Log.e("wwww", "1123323232");
		try {
			if (webView != null) {
				webView.loadUrl("javascript:EngineJSBridge.avgMemoryWarning()");
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Teardown: clears the global flags, unregisters EventBus, removes all posted tasks, uploads
	 * crash logs if flagged, starts old-config cleanup, drops audio focus and destroys the
	 * WebView.
	 */
	@Override
	public void onDestroy() {
		Log.e("wwww", "22221123323232");
		NTAvg.playFinish(gameId);
		ShareConstants.sInGame = false;
		NTAvg.IS_PLAYING = false;
		EventBus.getDefault().unregister(this);
		if (handler != null && memoryReportTask != null) {
			handler.removeCallbacks(memoryReportTask);
		}
		if (handler != null && placeholderTask != null) {
			handler.removeCallbacks(placeholderTask);
		}
		if (handler != null && heartbeatTask != null) {
			handler.removeCallbacks(heartbeatTask);
		}
		if (handler != null && clearFlagTask != null) {
			handler.removeCallbacks(clearFlagTask);
		}
		AvgPrefs.setAppIsPlaying(false);

		// Crash logs are uploaded only with a network and when reportCrash flagged them; the flag
		// is reset either way.
		NetWorkUtils.NetWorkType type = NetWorkUtils.getNetWorkType(getActivity());
		if (type != NetWorkUtils.NetWorkType.NONE) {
			try {
				if (AvgSdkUtils.doCrash) {
					A13SdkLogManager.getInstance().doCrashReport();
				}
				AvgSdkUtils.doCrash = false;
			} catch (Exception e) {
			}
		}

		// gameId is passed by value because the field is zeroed further down this method, before
		// the task runs.
		new ConfigCacheCleaner(this).execute(gameId);

		if (handler != null && loginStatusTask != null) {
			handler.removeCallbacks(loginStatusTask);
		}

		if (handler != null && loadingReportTask != null) {
			handler.removeCallbacks(loadingReportTask);
		}

		if (handler != null && frameLogTask != null) {
			handler.removeCallbacks(frameLogTask);
		}

		if (handler != null && preloadTask != null) {
			handler.removeCallbacks(preloadTask);
		}

		if (handler != null && tokenTask != null) {
			handler.removeCallbacks(tokenTask);
		}

		if (handler != null && chargeTask != null) {
			handler.removeCallbacks(chargeTask);
		}

		if (handler != null && emptyTask != null) {
			handler.removeCallbacks(emptyTask);
		}

		// Releases the transient focus taken in onViewCreated.
		requestAudioFocus(false);
		if (audioManager != null) {
			audioManager = null;
		}

		if (sharePopup != null) {
			sharePopup.dismiss();
		}

		// onPause leaves the WebView paused with timers stopped, so both are resumed before it is
		// detached from its parent and destroyed.
		if (webView != null) {
			webView.onResume();
			webView.resumeTimers();
			ViewParent parent = webView.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(webView);
			}
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		gameId = 0;
		super.onDestroy();
		AppUtils.sWbShareHandler = null;
	}

	/**
	 * One listener serves every button of BottomShareView. It builds a ShareInfoBean for the
	 * chosen channel, closes the popup, logs the share start under a new trace id and hands the
	 * bean to the matching share SDK. It requires gameInfo, which requestPlatformMenu fills.
	 */
	private void initShareListener() {
		shareClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (gameInfo != null) {
					ShareInfoBean bean = new ShareInfoBean();
					// The WeChat buttons check installation first and return before any channel or
					// log state changes.
					if (v.getId() == R.id.wx) {
						if (!AppUtils.isWeChatInstalled(getActivity().getApplicationContext())) {
							ToastUtils.getInstance().show("未安装微信客户端");
							return;
						}
						shareChannel = 0;
						shareThumb = AppUtils.getShareThumb(getActivity(),
								gameImageView);
						bean.setShareChannel(ShareConstants.SHARE_WECHAT);
						bean.setTitle("《" + gameInfo.getData().getGameName()
								+ "》| 易次元：示例互动阅读平台");
						bean.setText(gameInfo.getData().getDescription());
						bean.setDesc("");
						bean.setLink(AppUtils.formatUrl("http://games.example/game/detail/"
								+ gameInfo.getData().getId()
								+ ShareConstants.LINK_SUFFIX_WECHAT));
						bean.setShareThumb(shareThumb);
						sharePopup.dismiss();
						// Only the two WeChat buttons set this; QQ and Weibo completions arrive
						// through the SDK callbacks instead.
						pendingShareLog = true;
					} else if (v.getId() == R.id.wxp) {
						if (!AppUtils.isWeChatInstalled(getActivity().getApplicationContext())) {
							ToastUtils.getInstance().show("未安装微信客户端");
							return;
						}
						shareChannel = 1;
						shareThumb = AppUtils.getShareThumb(getActivity(),
								gameImageView);
						bean.setShareChannel(ShareConstants.SHARE_WECHAT_MOMENTS);
						bean.setTitle("《" + gameInfo.getData().getGameName()
								+ "》| 易次元：示例互动阅读平台");
						bean.setText("");
						bean.setDesc("");
						bean.setLink(AppUtils.formatUrl("http://games.example/game/detail/"
								+ gameInfo.getData().getId()
								+ ShareConstants.LINK_SUFFIX_MOMENTS));
						bean.setShareThumb(shareThumb);
						sharePopup.dismiss();
						pendingShareLog = true;
					} else if (v.getId() == R.id.qqhy) {
						shareChannel = 2;
						bean.setShareChannel(ShareConstants.SHARE_QQ);
						bean.setTitle("《" + gameInfo.getData().getGameName()
								+ "》这么好的作品，不能只有我一个人入坑!");
						bean.setText(gameInfo.getData().getDescription());
						bean.setDesc("");
						bean.setImage(gameInfo.getData().getCover());
						bean.setLink(AppUtils.formatUrl("http://games.example/game/detail/"
								+ gameInfo.getData().getId()
								+ ShareConstants.LINK_SUFFIX_QQ));
						bean.setShareThumb(null);
						sharePopup.dismiss();
					} else if (v.getId() == R.id.qqzn) {
						shareChannel = 3;
						bean.setShareChannel(ShareConstants.SHARE_QZONE);
						bean.setTitle("《" + gameInfo.getData().getGameName()
								+ "》这么好的作品，不能只有我一个人入坑!");
						bean.setText(gameInfo.getData().getDescription());
						bean.setDesc("");
						bean.setImage(gameInfo.getData().getCover());
						bean.setLink(AppUtils.formatUrl("http://games.example/game/detail/"
								+ gameInfo.getData().getId()
								+ ShareConstants.LINK_SUFFIX_QZONE));
						bean.setShareThumb(null);
						sharePopup.dismiss();
					} else if (v.getId() == R.id.wb) {
						shareChannel = 4;
						shareThumb = AppUtils.getWeiboShareThumb(getActivity(), gameImageView);
						bean.setShareChannel(ShareConstants.SHARE_WEIBO);
						bean.setText("不管别人的故事多精彩，这次我要做主角！来 #示例易次元# 体验《" + gameInfo.getData().getGameName() + "》吧! 传送门:" + AppUtils.formatUrl("http://games.example/game/detail/" + gameInfo.getData().getId() + ShareConstants.LINK_SUFFIX_WEIBO));
						bean.setTitle("");
						bean.setDesc("");
						bean.setShareThumb(shareThumb);
						sharePopup.dismiss();
					} else if (v.getId() == R.id.cancel_share) {
						sharePopup.dismiss();
						return;
					} else {
						return;
					}
					// The trace id ties this start log (fourth argument 0) to the completion log
					// in reportShareResult (fourth argument 1). The fifth argument is 1 when the
					// user is logged in.
					shareTraceId = AppUtils.createTraceId();
					// Clearing it routes this share's SDK callbacks to reportShareResult instead
					// of the page.
					pendingShareId = null;
					if (AvgPrefs.isLoggedIn()) {
						A13SdkLogManager.getInstance().logShare(0, gameId, shareChannel, 0, 1,
								shareTraceId);
					} else {
						A13SdkLogManager.getInstance().logShare(0, gameId, shareChannel, 0, 0,
								shareTraceId);
					}

					// QQ and Weibo installation are checked after the start log, so a start is
					// logged even when the client is missing.
					if (v.getId() == R.id.wb) {
						if (!AppUtils.isWeiboInstalled(getActivity().getApplicationContext())) {
							ToastUtils.getInstance().show("未安装微博客户端");
						} else {
							AppUtils.shareToWeibo(getActivity(), bean.getText(), bean.getShareThumb());
						}
					} else if (v.getId() == R.id.qqhy || v.getId() == R.id.qqzn) {
						if (!AppUtils.isQQInstalled(getActivity().getApplicationContext())) {
							ToastUtils.getInstance().show("未安装qq客户端");
						} else {
							AppUtils.shareToQQ(getActivity(), bean, H5PlayingFragment.this);
						}
					} else {
						// The remaining buttons are the two WeChat ones; the target inside WeChat
						// comes from the bean's share channel.
						AppUtils.shareToWeChat(1, getActivity(), bean);
					}
				}
			}
		};
	}

	/**
	 * Rebuilds the cookie jar the same way onViewCreated does. It is called after login state
	 * changes so the page's requests carry the current tokens.
	 */
	private void refreshCookies() {
		CookieSyncManager.createInstance(getActivity());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeAllCookie();
		String a13 = TextUtils.isEmpty(AvgPrefs.getA13Token()) ? ""
				: AvgPrefs.getA13Token().split(";")[0];
		String token = TextUtils.isEmpty(AvgPrefs.getToken()) ? ""
				: AvgPrefs.getToken().split(";")[0];
		String baseUrl = AppUtils.formatUrl("http://games.example");
		cookieManager.setCookie(baseUrl, a13);
		cookieManager.setCookie(baseUrl, token);
		cookieManager.setCookie(baseUrl, AvgPrefs.getAppUserId());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.flush();
		} else {
			CookieSyncManager.createInstance(getActivity());
			CookieSyncManager.getInstance().sync(); // 同步
		}
	}

	/**
	 * Deletes older config caches off the main thread. The weak reference keeps a pending task
	 * from holding a destroyed fragment; if it has been collected, nothing is deleted.
	 */
	public static class ConfigCacheCleaner extends
			AsyncTask<Integer, Void, Void> {
		private WeakReference<H5PlayingFragment> fragmentRef;

		public ConfigCacheCleaner(H5PlayingFragment fragment) {
			fragmentRef = new WeakReference<H5PlayingFragment>(fragment);
		}

		@Override
		protected Void doInBackground(Integer... gameIds) {
			// Expects exactly one game id argument, as passed by onDestroy.
			if (fragmentRef != null && fragmentRef.get() != null) {
				fragmentRef.get().deleteConfigCache(gameIds[0]);
			}
			return null;
		}

	}

	/**
	 * Started for every intercepted scene request to delete that scene's caches from earlier game
	 * versions in the background.
	 */
	public static class SceneCacheCleaner extends
			AsyncTask<Void, Void, Void> {
		private WeakReference<H5PlayingFragment> fragmentRef;
		private String sceneName;

		public SceneCacheCleaner(H5PlayingFragment fragment,
				String fileName) {
			fragmentRef = new WeakReference<H5PlayingFragment>(fragment);
			this.sceneName = fileName;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (fragmentRef != null && fragmentRef.get() != null) {
				fragmentRef.get().deleteSceneCache(sceneName);
			}
			return null;
		}

	}

	/**
	 * Serves a file from the engine directory. Empty paths and empty or missing files return null,
	 * so the request goes to the network. Every engine file is labelled application/json, and the
	 * open stream is handed to the WebView inside the response.
	 */
	private WebResourceResponse loadEngineFile(String engineFilePath) {
		InputStream is = null;
		WebResourceResponse response = null;
		try {
			if (TextUtils.isEmpty(engineFilePath)) {
				return null;
			}
			String filePath = StorageUtils.getEngineDir() + engineFilePath;
			File file = new File(filePath);
			if (file.length() < 1) {
				return null;
			}
			is = new FileInputStream(file);
			response = new WebResourceResponse("application/json", "utf-8", is);
		} catch (IOException e) {
		}

		return response;
	}

	private WebResourceResponse loadResourceFile(String fileUrl, String fileName,
	                                             String acceptHeader) {
		InputStream is = null;
		WebResourceResponse response = null;
		if (!TextUtils.isEmpty(acceptHeader)) {
			String[] acceptTypes = acceptHeader.split(",");
			acceptHeader = acceptTypes[0];
		}
		try {
			if (TextUtils.isEmpty(fileUrl)) {
				return null;
			}

			if (TextUtils.isEmpty(fileName)) {
				return null;
			}

			// replaceAll treats the pattern as a regular expression, where "." matches any
			// character; "clip.mp4" becomes "clip".
			if (fileName.contains(".mp4")) {
				fileName = fileName.replaceAll(".mp4", "");
			}
			StringBuilder cacheSb = new StringBuilder(StorageUtils.getGameResourceDir());
			cacheSb.append("/game/filedone/");
			cacheSb.append(fileName);
			File file = new File(cacheSb.toString());
			// Tries the exact name first. Names containing ".mp3" then try the ".avgmc1" variant,
			// and finally the path is cut at its last ".". For example, "bgm.mp3" tries "bgm.mp3",
			// then "bgm.avgmc1", then "bgm".
			if (file.length() <= 0 && cacheSb.toString().contains(".mp3")) {
				file = new File(cacheSb.toString().replace(".mp3", ".avgmc1"));
			}
			if (file.length() <= 0 && cacheSb.toString().contains(".")) {
				int dotIndex = cacheSb.toString().lastIndexOf(".");
				file = new File(cacheSb.toString().substring(0, dotIndex));
			}

			if (file.length() <= 0) {
				return null;
			}
			is = new FileInputStream(file);
			// The buffer is sized by available(), which for a local file stream covers the
			// remaining bytes; the bytes are then wrapped so the file can be closed at once.
			byte[] bytes = new byte[is.available()];
			is.read(bytes);
			is.close();
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Access-Control-Allow-Origin", "*");
			InputStream byteStream = new ByteArrayInputStream(bytes);
			response = new WebResourceResponse(acceptHeader,
					"UTF-8", byteStream);
			response.setResponseHeaders(headers);

		} catch (IOException e) {

		}
		return response;
	}

	/**
	 * Serves config_<gameId>_<gameVersion> from the cache only if its text contains the marker
	 * "200000" and the file holds at least 100 bytes. Otherwise it records the URL in pendingUrl
	 * and returns null, so the network answers and a later preload can fetch it.
	 */
	private WebResourceResponse loadConfigResource(String fileUrl, String fileName,
	                                               String acceptHeader) {
		InputStream is = null;
		WebResourceResponse response = null;
		if (!TextUtils.isEmpty(acceptHeader)) {
			String[] acceptTypes = acceptHeader.split(",");
			acceptHeader = acceptTypes[0];
		}
		try {
			StringBuilder cacheSb = new StringBuilder(StorageUtils.getGameResourceDir());
			cacheSb.append("/game/filedone/");
			cacheSb.append("config_" + gameId + "_" + gameVersion);
			File file = new File(cacheSb.toString());
			String data = StorageUtils.readText(file);
			if (TextUtils.isEmpty(data) || !data.contains("200000")) {
				pendingUrl = fileUrl;
				return null;
			}
			if (file.length() < 100) {
				pendingUrl = fileUrl;
				return null;
			}
			pendingUrl = "";
			is = new FileInputStream(file);
			byte[] bytes = new byte[is.available()];
			is.read(bytes);
			is.close();
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Access-Control-Allow-Origin", "*");
			InputStream byteStream = new ByteArrayInputStream(bytes);
			response = new WebResourceResponse(acceptHeader,
					"UTF-8", byteStream);
			response.setResponseHeaders(headers);
		} catch (Exception e) {

		}
		return response;
	}

	/**
	 * Serves scene_<gameId>_<fileName>_<gameVersion> only when the text contains "200000" and the
	 * file is longer than 200 bytes. A miss appends the URL to pendingSceneUrls, where repeated
	 * misses can add it more than once; a hit removes one copy of it.
	 */
	private WebResourceResponse loadSceneResource(String fileUrl, String fileName,
	                                              String acceptHeader) {
		InputStream is = null;
		WebResourceResponse response = null;
		if (!TextUtils.isEmpty(acceptHeader)) {
			String[] acceptTypes = acceptHeader.split(",");
			acceptHeader = acceptTypes[0];
		}
		try {
			new SceneCacheCleaner(this, fileName).execute();

			StringBuilder cacheSb = new StringBuilder(StorageUtils.getGameResourceDir());
			cacheSb.append("/game/filedone/");
			cacheSb.append("scene_" + gameId + "_" + fileName + "_" + gameVersion);
			File file = new File(cacheSb.toString());
			String data = StorageUtils.readText(file);
			if (TextUtils.isEmpty(data) || !data.contains("200000")) {
				if (pendingSceneUrls != null) {
					pendingSceneUrls.add(fileUrl);
				}
				return null;
			}
			if (file.length() <= 200) {
				if (pendingSceneUrls != null) {
					pendingSceneUrls.add(fileUrl);
				}
				return null;
			}
			is = new FileInputStream(file);
			byte[] bytes = new byte[is.available()];
			is.read(bytes);
			is.close();
			if (pendingSceneUrls != null) {
				if (pendingSceneUrls.contains(fileUrl)) {
					pendingSceneUrls.remove(fileUrl);
				}
			}
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Access-Control-Allow-Origin", "*");
			InputStream byteStream = new ByteArrayInputStream(bytes);
			response = new WebResourceResponse(acceptHeader,
					"UTF-8", byteStream);
			response.setResponseHeaders(headers);
		} catch (Exception e) {

		}
		return response;
	}

	/**
	 * Deletes this scene's cache files for every version below the current one. For example,
	 * gameVersion 3 removes versions 2 and 1; a version of 1 or less deletes nothing.
	 */
	private void deleteSceneCache(String sceneName) {
		try {
			int tempVersion = gameVersion - 1;
			while (tempVersion > 0) {
				StringBuilder cacheSb = new StringBuilder(StorageUtils.getGameResourceDir());
				cacheSb.append("/game/filedone/");
				cacheSb.append("scene_" + gameId + "_" + sceneName + "_" + tempVersion);
				File file = new File(cacheSb.toString());
				if (file.exists()) {
					file.delete();
				}
				tempVersion--;
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Same countdown as deleteSceneCache, but for the config file of the given game id; failures
	 * are swallowed.
	 */
	private void deleteConfigCache(int gameId) {
		try {
			int tempVersion = gameVersion - 1;
			while (tempVersion > 0) {
				StringBuilder cacheSb = new StringBuilder(StorageUtils.getGameResourceDir());
				cacheSb.append("/game/filedone/");
				cacheSb.append("config_" + gameId + "_" + tempVersion);
				File file = new File(cacheSb.toString());
				if (file.exists()) {
					file.delete();
				}
				tempVersion--;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Takes transient music-stream focus with no listener, or abandons it. Returns false when the
	 * audio service is unavailable; the calls in this class do not read the result.
	 */
	public boolean requestAudioFocus(boolean request) {
		if (audioManager == null) {
			audioManager = (AudioManager) getActivity().getSystemService(
					Context.AUDIO_SERVICE);
		}
		if (audioManager != null) {
			if (request) {
				return (audioManager.requestAudioFocus(null,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
			} else {
				return !(audioManager.abandonAudioFocus(null) != AudioManager.AUDIOFOCUS_GAIN);
			}
		}
		return false;
	}

	/**
	 * Runs on every resume. It replaces the pay list with the server's list only when the response
	 * has data, the channel is not one of the four with a locally built list, and the list is
	 * non-empty. Failures keep the current list.
	 */
	private void fetchPayMethods() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("osName", "android");

		HttpClient.getInstance().request("http://games.example/avg-portal-api/charge/method", params,
				new HttpCallback<ChargeMethodBean>() {
					@Override
					public void onResponse(ChargeMethodBean chargeMethodBean) {
						if (chargeMethodBean != null
								&& chargeMethodBean.getData() != null) {

						} else {
							return;
						}
						// These channels keep the pay method list built locally
						if (!"igamecool".equals(NTAvg.mAppChannel)
								&& !"nearme_vivo".equals(NTAvg.mAppChannel)
								&& !"baidu".equals(NTAvg.mAppChannel)
								&& !"360_assistant".equals(NTAvg.mAppChannel)
								) {
							List<ChargeMethodBean.DataBean> array = chargeMethodBean.getData();
							List<PayMethodBean.DataBean> parsedArray = new ArrayList<>();
							for (ChargeMethodBean.DataBean bean : array) {
								PayMethodBean.DataBean item = new PayMethodBean.DataBean();
								item.setId(bean.getId());
								item.setName(bean.getName());
								item.setMethod(bean.getMethod());
								parsedArray.add(item);
							}
							if (array.size() > 0) {
								payMethodBean.setData(parsedArray);
							}
						}
					}

					@Override
					public void onFailure(String msg) {
					}
				});
	}

	/**
	 * Marking the charge first keeps onPause from pausing the page while the host's recharge
	 * screen is in front.
	 */
	private void startRecharge() {
		chargeInProgress = true;
		if (NTAvg.mOnPayListener != null) {
			NTAvg.mOnPayListener.onShowRecharge(null);
		}
	}

	/**
	 * Hides the mask and posts the result to the page through the handler; the chargeTask field
	 * keeps the latest one so onDestroy can remove it.
	 */
	private void notifyCharge(final boolean success) {
		hideMaskDelayed();
		chargeTask = new Runnable() {

			@Override
			public void run() {
				if (webView != null) {
					if (success) {
						Log.e("wwww", "11111111111 success");
						webView.loadUrl("javascript:EngineJSBridge.avgGameChargeFinished(true)");
					} else {
						Log.e("wwww", "2222222222 fail");
						webView.loadUrl("javascript:EngineJSBridge.avgGameChargeFinished(false)");
					}
				}
			}
		};

		if (handler != null && chargeTask != null) {
			handler.post(chargeTask);
		}
	}

	/**
	 * Shows the game info panel, reusing GameInfoView until it is closed. In landscape the width
	 * is 162/192 of the display width, capped at 540 dp. For example, a 2400 px display gives
	 * 2025, capped to 1620 at density 3. Portrait uses a fixed 275 dp. It counts as landscape only
	 * when orientationMode is 1.
	 */
	private void showGameInfo() {
		boolean isLandscape = true;
		if (orientationMode != 1) {
			isLandscape = false;
		}
		if (gameInfoView == null) {
			gameInfoView = new GameInfoView(getActivity(),
					gameInfo, isLandscape);
		}
		infoLayout.removeAllViews();

		infoLayout.addView(
				gameInfoView);
		infoLayout.setVisibility(View.VISIBLE);

		int width = (int) (getActivity().getWindowManager()
				.getDefaultDisplay().getWidth() * 162f / 192f);
		if (width >= AppUtils.dpToPx(getActivity(), 540)) {
			width = AppUtils.dpToPx(getActivity(), 540);
		}
		if (!isLandscape) {
			width = AppUtils.dpToPx(getActivity(), 275);
		}
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gameInfoView
				.getLayoutParams();
		if (params != null) {
			params.width = width;
			gameInfoView.setLayoutParams(params);
		}

		gameInfoView.setShareListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The share popup is created on first use and reused afterwards; the window
				// background is dimmed to 0.3 while it is shown.
				if (sharePopup == null) {
					BottomShareView shareLayoutBottom = new BottomShareView(getActivity(),
							shareClickListener);
					sharePopup = AppUtils.createPopupWindow(getActivity(),
							shareLayoutBottom);
				}
				if (sharePopup != null) {
					AppUtils.setBackgroundAlpha(getActivity(), 0.3f);
					sharePopup.showAtLocation(getActivity().getWindow()
							.getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}

			}
		});

		gameInfoView.setExitListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (exitDialog != null) {
					exitDialog.show();
				}
			}
		});

		gameInfoView.setBackListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (infoLayout != null && gameInfoView != null) {
					infoLayout.removeAllViews();
					infoLayout.setVisibility(View.GONE);
					gameInfoView = null;
				}
			}
		});

	}

	/**
	 * Fetches the platform menu for the game id captured at call time. On success it stores
	 * gameInfo and loads the cover into gameImageView, which the WeChat and Weibo thumbnails are
	 * later taken from. The panel opens only when isCallByAPI is true.
	 */
	public void requestPlatformMenu(final boolean isCallByAPI) {
		final int gameId = this.gameId;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("showVersion", String.valueOf(1));
		HttpClient.getInstance().request(
				"http://games.example/avg-portal-api/game/" + gameId + "/platform-menu",
				params,
				new HttpCallback<GameInfoBean>() {

					@Override
					public void onResponse(GameInfoBean data) {
						if (data != null && data.getData() != null) {
							gameInfo = data;
							try {
								// getActivity can be null once the fragment is detached; the
								// resulting exception is caught and the cover load is skipped.
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											if (NTAvg.mOnImageLoadListener != null) {
												NTAvg.mOnImageLoadListener.loadImage(getActivity(), gameImageView,
														gameInfo.getData().getCover());
											}
										} catch (Exception e) {
										}
									}
								});
							} catch (Exception e1) {

							}

							if (isCallByAPI) {
								try {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												showGameInfo();
											} catch (Exception e) {
											}
										}
									});
								} catch (Exception e1) {

								}
							}
						}
					}

					@Override
					public void onFailure(String msg) {
						// Shows the failure message from the HTTP layer.
						ToastUtils.getInstance().show(msg);
					}
				});
	}

	@Override
	public void onComplete(Object response) {
		// QQ success: page-started shares report to the page, others are logged as completed.
		if (!TextUtils.isEmpty(this.pendingShareId)) {
			AvgSdkUtils.shareResult(this.pendingShareId, 1);
		} else {
			reportShareResult();
		}
	}

	@Override
	public void onError(UiError e) {
		if (!TextUtils.isEmpty(this.pendingShareId)) {
			AvgSdkUtils.shareResult(this.pendingShareId, 0);
		}

	}

	@Override
	public void onCancel() {
		if (!TextUtils.isEmpty(this.pendingShareId)) {
			AvgSdkUtils.shareResult(this.pendingShareId, 0);
		}
	}

	/**
	 * Logs a share completion at most once per 1000 ms, marks hasShared and resets shareChannel to
	 * -1 whether or not the user is logged in.
	 */
	public void reportShareResult() {
		if (Math.abs(System.currentTimeMillis() - lastShareTime) < 1000) {
			return;
		}
		lastShareTime = System.currentTimeMillis();
		hasShared = true;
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

	@Override
	public void onWbShareSuccess() {
		if (!TextUtils.isEmpty(this.pendingShareId)) {
			AvgSdkUtils.shareResult(this.pendingShareId, 1);
		} else {
			reportShareResult();
		}
	}

	@Override
	public void onWbShareCancel() {
		if (!TextUtils.isEmpty(this.pendingShareId)) {
			AvgSdkUtils.shareResult(this.pendingShareId, 0);
		}
	}

	@Override
	public void onWbShareFail() {
		if (!TextUtils.isEmpty(this.pendingShareId)) {
			AvgSdkUtils.shareResult(this.pendingShareId, 0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Routes the QQ SDK's activity result to this fragment's IUiListener callbacks.
		Tencent.onActivityResultData(requestCode, resultCode, data, this);
		// QQ share request and result codes
		if (requestCode == 10100) {
			if (resultCode == 10103
					|| resultCode == 10104
					|| resultCode == 11103) {
				Tencent.handleResultData(data, this);
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(final ChargeResultEvent event) {
		// Charge results arrive on the main thread and are forwarded to the page through
		// notifyCharge.
		if (event != null) {
			notifyCharge(event.success);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(GameStopEvent event) {
		// A stop notice with isStop 1 opens a dialog that cannot be dismissed by back or outside
		// touch. It is created only once per fragment.
		if (event != null && event.data != null) {
			if (event.data.getIsStop() == 1) {
				try {
					if (this.stopGameDialog == null) {
						this.stopGameDialog = new GameStopDialog(getActivity(), event.data);
						this.stopGameDialog.setCancelable(false);
						this.stopGameDialog.setCanceledOnTouchOutside(false);
						stopGameDialog.show();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(OpenAppStoreEvent event) {
		if (event != null) {
			AvgSdkUtils.openNativeAppStore(getActivity(), event.url);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ShareImageEvent event) {
		// Starts the image share and records its id, so the following share callbacks and the
		// WeChat resume report back to the page.
		if (event != null && !TextUtils.isEmpty(event.img)) {
			AvgSdkUtils.shareGameImg(getActivity(), infoLayout, gameId, NTAvg.sGameName, event.img, event.id);
			this.pendingShareId = event.id;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ShareResultEvent event) {
		// Sends the result bean as JSON inside single quotes to avgShareFinished; events without
		// an id are ignored.
		if (event != null && !TextUtils.isEmpty(event.id)) {
			ShareResultBean bean = new ShareResultBean();
			bean.setResult(event.result);
			bean.setId(event.id);
			String resultString = new Gson().toJson(bean);
			webView.loadUrl("javascript:EngineJSBridge.avgShareFinished('"
					+ resultString + "')");
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AdResultEvent event) {
		// Same shape as the share result, delivered to avgADFinished.
		if (event != null && !TextUtils.isEmpty(event.id)) {
			ShareResultBean bean = new ShareResultBean();
			bean.setResult(event.result);
			bean.setId(event.id);
			String resultString = new Gson().toJson(bean);
			webView.loadUrl("javascript:EngineJSBridge.avgADFinished('"
					+ resultString + "')");
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ExitDialogEvent event) {
		try {
			// Guards against stacking the exit dialog when the event repeats.
			if (exitDialog != null && !exitDialog.isShowing()) {
				exitDialog.show();
			}
		} catch (Exception e) {
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(LoginStatusEvent event) {
		// After 300 ms the cookies are rebuilt and the page is told the new login state. Each
		// event replaces loginStatusTask, so onDestroy removes only the latest one.
		if (event != null) {
			if (event.isLogin) {
				loginStatusTask = new Runnable() {

					@Override
					public void run() {
						try {
							refreshCookies();
						} catch (Exception e) {

						}
						if (H5PlayingFragment.this.webView != null) {
							H5PlayingFragment.this.webView.loadUrl("javascript:EngineJSBridge.avgUpdateLoginStatus(true)");
						}
					}
				};

				if (handler != null && loginStatusTask != null) {
					handler.postDelayed(loginStatusTask, 300);
				}
			} else {
				loginStatusTask = new Runnable() {

					@Override
					public void run() {
						Log.e("login", "success1 23");
						try {
							refreshCookies();
						} catch (Exception e) {

						}
						if (H5PlayingFragment.this.webView != null) {
							H5PlayingFragment.this.webView.loadUrl("javascript:EngineJSBridge.avgUpdateLoginStatus(false)");
						}
					}
				};

				if (handler != null && loginStatusTask != null) {
					handler.postDelayed(loginStatusTask, 300);
				}
			}
		}
	}

	// Methods called by the page through the AVG_BRIDGE interface
	@JavascriptInterface
	public void preloadResource(int resourceType, String sceneName, String urls) {
		// Collects media URLs from the JSON array, keeping only src values containing "http", and
		// adds the pending config and scene URLs that missed the cache. It schedules the preload
		// for 5000 ms later, and only when at least 50 MiB (52428800 bytes) of storage is free.
		if (!TextUtils.isEmpty(urls)) {
			Gson gson = new Gson();
			JsonArray array = new JsonParser().parse(urls).getAsJsonArray();
			final List<String> extraUrls = new ArrayList<>();
			List<String> mediaUrls = new ArrayList<>();
			final List<String> sceneUrls = new ArrayList<>();
			for (JsonElement item : array) {
				UrlBean bean = gson.fromJson(item, UrlBean.class);
				if (bean != null) {
					if (!TextUtils.isEmpty(bean.getSrc())) {
						if (bean.getSrc().contains("http")) {
							mediaUrls.add(bean.getSrc());
						}
					}
				}
			}
			sceneUrls.clear();
			if (!TextUtils.isEmpty(pendingUrl)) {
				sceneUrls.add(pendingUrl);
			}
			if (pendingSceneUrls != null) {
				if (pendingSceneUrls.size() > 0) {
					// Copied and cleared in one step, while the WebView's threads may add URLs.
					synchronized (pendingSceneUrls) {
						sceneUrls.addAll(pendingSceneUrls);
						if (pendingSceneUrls != null) {
							pendingSceneUrls.clear();
						}
					}
				}
			}
			preloadTask = new Runnable() {
				@Override
				public void run() {
					PreLoadFileManager.preloadGame(String.valueOf(gameId), extraUrls,
							mediaUrls, sceneUrls, gameVersion);
				}
			};
			// A failed storage query leaves size at 0, which skips the preload.
			long size = 0;
			try {
				size = StorageUtils.getAvailableStorage();
			} catch (Exception e) {
			}
			if (size >= 50 * 1024 * 1024) {
				if (handler != null && preloadTask != null) {
					handler.postDelayed(preloadTask, 5000);
				}
			}
		}
	}

	@JavascriptInterface
	public void updateToken(String newToken) {
		this.token = newToken;
		Log.e("SSSSSS:", "4");
		if (NTAvg.mOnShowLoginListener != null) {
			NTAvg.mOnShowLoginListener.showLogin(new LoginCallback3() {
				@Override
				public void onLoginResult(final boolean success) {
					tokenTask = new Runnable() {
						@Override
						public void run() {
							if (success) {
								if (H5PlayingFragment.this.webView != null) {
									if (!TextUtils.isEmpty(H5PlayingFragment.this.token)) {
										refreshCookies();
										H5PlayingFragment.this.webView.loadUrl("javascript:EngineJSBridge.updateTokenCallback('" + H5PlayingFragment.this.token + "', true)");
										H5PlayingFragment.this.token = "";
									}
								}
							} else {
								if (H5PlayingFragment.this.webView != null) {
									if (!TextUtils.isEmpty(H5PlayingFragment.this.token)) {
										AvgPrefs.setHasLogin(false);
										AvgPrefs.setToken("");
										AvgPrefs.setA13Token("");
										AvgPrefs.setAppUserId("");
										refreshCookies();
										H5PlayingFragment.this.webView.loadUrl("javascript:EngineJSBridge.updateTokenCallback('" + H5PlayingFragment.this.token + "', false)");
										H5PlayingFragment.this.token = "";
									}
								}
							}
						}
					};
					if (handler != null && tokenTask != null) {
						handler.post(tokenTask);
					}
				}
			});
		}
	}

	@JavascriptInterface
	public String saveGameToLocalStorage(String saveId, String image,
	                                     String save, String saveName, int isAuto, int isZip, long createTime,
	                                     long modifyTime, int index) {
		Log.e("1111", "11112233");
		// Saves go to the host's data listener when one is set, otherwise to the local archive
		// store keyed by the game id as a string.
		if (NTAvg.mOnDataOperateListener != null) {
			return NTAvg.mOnDataOperateListener.saveGame(this.gameId, saveId, image, save, saveName, isAuto, isZip, createTime, modifyTime, index);
		} else {
			return ArchiveHelper.saveArchive(archiveDao, String
					.valueOf(gameId), saveId, image, save, saveName, isAuto, isZip, createTime, modifyTime,
					index);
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
	public String getGameSave(String id) {
		Log.e("1111", "333553");
		if (NTAvg.mOnDataOperateListener != null) {
			return NTAvg.mOnDataOperateListener.getGameSave(id);
		} else {
			return ArchiveHelper.queryArchive(archiveDao, id);
		}
	}

	@JavascriptInterface
	public void avgFileDamaged(String fileUrl) {
		// Derives the cache file name exactly as shouldInterceptRequest does, including the
		// cropped-image and ".mp4" rules, then deletes that file so the next request no longer
		// finds it in the cache.
		String fileName = "";
		if (!TextUtils.isEmpty(fileUrl)) {
			if (fileUrl.contains("?fop=imageView/4/")) {
				try {
					int questIndex = fileUrl.lastIndexOf("?");
					String params = fileUrl.substring(questIndex);
					String fileUrlPrefix = fileUrl.substring(0, questIndex);
					int prefixIndex = fileUrlPrefix.lastIndexOf("/");
					if (prefixIndex > 1) {
						String path = fileUrlPrefix.substring(prefixIndex + 1,
								fileUrlPrefix.length());
						StringBuilder sb = new StringBuilder();
						sb.append(path);
						String x = params.substring(params.indexOf("x/") + 2, params.indexOf("/y"));
						String y = params.substring(params.indexOf("y/") + 2, params.indexOf("/w"));
						sb.append("_" + x + "_" + y);
						fileName = sb.toString();
					}
				} catch (Exception e) {
				}
			} else {
				int index = fileUrl.lastIndexOf("?");
				String url = fileUrl;
				if (index > 1) {
					url = fileUrl.substring(0, index);
				}
				index = url.lastIndexOf("/");
				if (index > 1) {
					fileName = url.substring(index + 1);
				}
			}
			try {
				if (!TextUtils.isEmpty(fileName)) {
					if (fileName.contains(".mp4")) {
						fileName = fileName.replaceAll(".mp4", "");
					}
					String filePath = StorageUtils.getGameResourceDir() + "/game/filedone/" + fileName;
					File file = new File(filePath);
					if (file.exists()) {
						file.delete();
					}
				}
			} catch (Exception e) {

			}
		}
	}

	@JavascriptInterface
	public String avgPayMethod() {
		// Returns the current pay list as JSON, or "" if serialisation fails.
		String result = "";
		Gson gson = new Gson();
		try {
			result = gson.toJson(payMethodBean);
		} catch (Exception e) {
		}
		return result;
	}

	@JavascriptInterface
	public void avgStartCharge(int payMethodId, String goodsId, int number) {
		// Records the method for the ChargeDoneEvent check in onResume and keeps the page running
		// while the pay flow is in front.
		this.chargeType = payMethodId;
		this.chargeInProgress = true;
		AvgSdkUtils.avgStartCharge(payMethodId, goodsId, number);
	}

	@JavascriptInterface
	public void avgGamePlayerShowPlatformMenu() {
		// Shows cached game info on the UI thread, or fetches it first and shows it when it
		// arrives.
		if (gameInfo != null && gameInfo.getData() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						showGameInfo();
					} catch (Exception e) {
					}
				}
			});
		} else {
			requestPlatformMenu(true);
		}
	}

	@JavascriptInterface
	public String getVideoUrl(String url) {
		String videoFilePath = "";
		String fileName = "";
		if (TextUtils.isEmpty(url)) {
			return videoFilePath;
		}
		if (!hasEngine) {
			return videoFilePath;
		}
		int index = url.lastIndexOf("?");
		if (index > 1) {
			url = url.substring(0, index);
		}
		index = url.lastIndexOf("/");
		if (index > 1) {
			fileName = url.substring(index + 1);
			if (fileName.contains(".mp4")) {
				fileName = fileName.replaceAll(".mp4", "");
			}
			StringBuilder cacheSb = new StringBuilder(StorageUtils.getGameResourceDir());
			cacheSb.append("/game/filedone/");
			cacheSb.append(fileName);
			File file = new File(cacheSb.toString());
			if (file.length() > 0) {
				return "file://" + cacheSb;
			} else {
				return videoFilePath;
			}
		} else {
			return videoFilePath;
		}
	}

	@JavascriptInterface
	public void reportLoading(String location, String tip, long beginTime, long endTime) {
		// Appends one loading record per call to the loading log directory, omitting the end time
		// when it is 10 or less. On the 30th record with a network present, it resets the count
		// and uploads 2000 ms later. Without a network the count keeps rising, so the next call
		// tries again.
		reportLoadingCount++;
		ReportLoadingBean.LoadingInfoBean bean = new ReportLoadingBean.LoadingInfoBean();
		if (TextUtils.isEmpty(tip)) {
			bean.setEngineInfo(AvgPrefs.getWebviewCore());
		} else {
			StringBuilder sb = new StringBuilder(AvgPrefs.getWebviewCore());
			sb.append("_" + tip);
			bean.setEngineInfo(sb.toString());
		}
		bean.setLoadingLocation(location);
		bean.setGameId(gameId);
		bean.setEngineType(2);
		bean.setIsp(ClientInfoManager.getIsp());
		bean.setIp(ClientInfoManager.getIPAddress(getActivity()));
		bean.setNetwork(ClientInfoManager.getNetWork());
		bean.setLoadingTime(String.valueOf(beginTime));
		bean.setLoadingBeginTime(String.valueOf(beginTime));
		if (endTime > 10) {
			bean.setLoadingEndTime(String.valueOf(endTime));
		}
		bean.setAppUsedMemory(AppUtils.getUsedMemory());
		bean.setActiveMemory(AppUtils.getUsedMemory());
		bean.setTotalMemorySize(AppUtils.getTotalMemory());
		bean.setAvailableMemory(AppUtils.getAvailableMemory(getActivity()));
		String data = new Gson().toJson(bean);
		StorageUtils.appendLogInBackground(data, String.valueOf(System
						.currentTimeMillis()),
				StorageUtils.getLoadingDir());
		if (this.reportLoadingCount >= 30) {
			NetWorkUtils.NetWorkType type = NetWorkUtils.getNetWorkType(getActivity());
			if (type != NetWorkUtils.NetWorkType.NONE) {
				reportLoadingCount = 0;
				if (handler != null && loadingReportTask != null) {
					handler.postDelayed(loadingReportTask, 2000);
				}
			}
		}
	}

	@JavascriptInterface
	public void reportCrash(String tip) {
		// Writes a crash record combining the core name, the WebView crash message and " no info"
		// text. Messages over 5002 characters are cut to 5000. It also flags the logs for upload
		// in onDestroy; an empty tip records nothing.
		if (!TextUtils.isEmpty(tip)) {
			ReportCrashBean.CrashInfosBean bean = new ReportCrashBean.CrashInfosBean();
			bean.setCrashTime(String.valueOf(System
					.currentTimeMillis()));
			bean.setEngineInfo(tip);
			bean.setEngineType(2);
			bean.setIsp(ClientInfoManager.getIsp());
			bean.setIp(ClientInfoManager.getIPAddress(getActivity()));
			bean.setNetwork(ClientInfoManager.getNetWork());
			bean.setAppUsedMemory(AppUtils.getUsedMemory());
			bean.setActiveMemory(AppUtils.getUsedMemory());
			bean.setTotalMemorySize(AppUtils.getTotalMemory());
			bean.setAvailableMemory(AppUtils.getAvailableMemory(getActivity()));
			StringBuilder sb = new StringBuilder(AvgPrefs.getWebviewCore());
			String errorInfo = WebView
					.getCrashExtraMessage(getActivity());
			if (!TextUtils.isEmpty(errorInfo)) {
				if (errorInfo.length() > 5002) {
					errorInfo = errorInfo.substring(0, 5000);
				}
				sb.append("_" + errorInfo + "no info");
			} else {
				sb.append("_" + "no info");
			}
			bean.setAppErrorInfo(sb.toString());
			bean.setGameId(gameId);
			String data = new Gson().toJson(bean);
			StorageUtils.appendCrashLog(data, String.valueOf(System
					.currentTimeMillis()));
			AvgSdkUtils.doCrash = true;
		}
	}

	@JavascriptInterface
	public static boolean avgLocalStorageSetItem(String id, String content) {
		// The three local storage methods are static and work on the shared LocalStorageFileUtils
		// store. An empty id fails set and remove, and makes get return "".
		if (TextUtils.isEmpty(id)) {
			return false;
		}
		LocalStorageBean bean = new LocalStorageBean(id, content);
		return LocalStorageFileUtils.insertData(bean);
	}

	@JavascriptInterface
	public static boolean avgLocalStorageRemoveItem(String id) {
		if (TextUtils.isEmpty(id)) {
			return false;
		}
		return LocalStorageFileUtils.deleteOne(id);
	}

	@JavascriptInterface
	public static String avgLocalStorageGetItem(String id) {
		if (TextUtils.isEmpty(id)) {
			return "";
		}
		LocalStorageBean bean = LocalStorageFileUtils.queryOne(id);
		return bean == null ? "" : bean.getValue();
	}

	@JavascriptInterface
	public void showLogin() {
		AvgSdkUtils.showLogin("a13_h5");
	}

	@JavascriptInterface
	public void avgLog(String log) {
		if (TextUtils.isEmpty(log)) {
			return;
		}
	}

	@JavascriptInterface
	public void avgStartShare(String param) {
		// Posts ShareImageEvent so the share starts on the main thread; parameters without an
		// image, or unparseable ones, are ignored.
		if (!TextUtils.isEmpty(param)) {
			try {
				Gson gson = new Gson();
				ShareParamBean bean = gson.fromJson(param, ShareParamBean.class);
				if (bean != null && !TextUtils.isEmpty(bean.getImg())) {
					EventBus.getDefault().post(new ShareImageEvent(bean.getImg(), bean.getId()));
				}
			} catch (Exception e) {

			}
		}
	}

	@JavascriptInterface
	public void openNativeAppStore(String param) {
		// Hands the parsed URL to the main-thread handler that opens the app store.
		if (!TextUtils.isEmpty(param)) {
			try {
				Gson gson = new Gson();
				VideoUrlBean bean = gson.fromJson(param, VideoUrlBean.class);
				if (bean != null) {
					EventBus.getDefault().post(new OpenAppStoreEvent(bean.getUrl()));
				}
			} catch (Exception e) {

			}
		}
	}

	@JavascriptInterface
	public void avgStartAD(String param) {
		// Records the request id, then picks a path. A type other than 1 reports result 4. Type 1
		// reports 2 while an ad is already showing, otherwise loads an ad when an id is present,
		// and otherwise reports 0.
		if (!TextUtils.isEmpty(param)) {
			try {
				Gson gson = new Gson();
				ShareParamBean bean = gson.fromJson(param, ShareParamBean.class);
				if (bean != null) {
					AvgSdkUtils.sVideoAdRequestId = bean.getId();
				}
				if (bean != null && bean.getType() != 1) {
					AvgSdkUtils.showRewardVideoAdResult(getActivity(), bean.getId(), 4, bean.getType());
				} else if (bean != null && AvgSdkUtils.sIsVideoAdsShowing) {
					AvgSdkUtils.showRewardVideoAdResult(getActivity(), bean.getId(), 2, bean.getType());
				} else if (bean != null && !TextUtils.isEmpty(bean.getId())) {
					AvgSdkUtils.loadRewardVideoAdA(getActivity(), bean.getId(), true, bean.getType());
				} else if (bean != null) {
					AvgSdkUtils.showRewardVideoAdResult(getActivity(), bean.getId(), 0, bean.getType());
				}
			} catch (Exception e) {

			}
		}
	}

	@JavascriptInterface
	public void avgGamePlayStart() {
	}

	@JavascriptInterface
	public void avgGamePlayLog(int type, String content) {
		// Both overloads forward game play events with the type as a string; the second adds the
		// scene id.
		A13SdkLogManager.getInstance().gamePlay(getActivity(),
				gameId,
				String.valueOf(type),
				content);
	}

	@JavascriptInterface
	public void avgGamePlayLog(int type, String content, String sceneId) {
		A13SdkLogManager.getInstance().gamePlay(getActivity(),
				gameId,
				String.valueOf(type),
				content,
				sceneId);
	}

	@JavascriptInterface
	public void avgGameFrameLog(int frame, int id, String name, int time,
			String tip) {
		// Appends one frame record per call. Every 20th record with a network present resets the
		// count and schedules an upload 2000 ms later; otherwise the count keeps rising and the
		// next call retries.
		frameLogCount++;
		ReportFrameBean.ListBean bean = new ReportFrameBean.ListBean();
		bean.setGameId(gameId);
		bean.setSceneId(id);
		bean.setSceneName(name);
		bean.setCurrentLine(time);
		bean.setFrameTime(frame);
		bean.setEngineInfo(tip);
		bean.setEngineType(2);
		ReportFrameBean.ListBean.ClientInfoBean cBean = new ReportFrameBean.ListBean.ClientInfoBean();
		cBean.setActiveMemory(AppUtils.getUsedMemory());
		cBean.setAppUsedMemory(AppUtils.getUsedMemory());
		cBean.setTotalMemorySize(AppUtils.getTotalMemory());
		cBean.setAvailableMemory(AppUtils.getAvailableMemory(getActivity()));
		bean.setClientInfo(cBean);
		String result = new Gson().toJson(bean);
		StorageUtils.appendLogInBackground(result, String.valueOf(System
						.currentTimeMillis()),
				StorageUtils.getFrameDir());
		if (this.frameLogCount >= 20) {
			NetWorkUtils.NetWorkType type = NetWorkUtils.getNetWorkType(getActivity());
			if (type != NetWorkUtils.NetWorkType.NONE) {
				frameLogCount = 0;
				if (handler != null && frameLogTask != null) {
					handler.postDelayed(frameLogTask, 2000);
				}
			}
		}
	}

	@JavascriptInterface
	public void avgGamePlayerExitFullScreen() {
	}

	@JavascriptInterface
	public void avgGamePlayerShowRecharge(String params) {
		// Both overloads open the host's recharge screen; the params string is not read.
		startRecharge();
	}

	@JavascriptInterface
	public void avgGamePlayerShowRecharge() {
		startRecharge();
	}

	@JavascriptInterface
	public boolean avgGamePlayIsStarted() {
		// The page always gets true from this call and from avgUpdateLoginStatus.
		return true;
	}

	@JavascriptInterface
	public boolean avgUpdateLoginStatus() {
		return true;
	}

	@JavascriptInterface
	public void setLeftSlideExitGame(String param) {
		// Passes the page's isExit value from the JSON parameter on to AvgSdkUtils.
		Gson gson = new Gson();
		LeftSlideBackBean bean = gson.fromJson(param,
				LeftSlideBackBean.class);
		AvgSdkUtils.setLeftSlideExitGame(bean.getIsExit());
	}

	@JavascriptInterface
	public void avgGameLoadFinished() {
		// Announces to other EventBus subscribers that the page finished loading.
		EventBus.getDefault().post(new GameLoadFinishedEvent());
	}

	@JavascriptInterface
	public String getAppInfo() {
		return AvgSdkUtils.buildAppInfo();
	}

	@JavascriptInterface
	public void avgExitGame() {
		// Bridge calls do not run on the main thread, so the back handling, which changes views,
		// is posted to the handler.
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						handleBack();
					} catch (Exception e) {

					}
				}
			});
		}

	}

	/**
	 * Consumes every back key event. A back release within 800 ms of resume, or while a WeChat
	 * image share is pending, is only counted. A release that arrives later, or any second counted
	 * press, runs handleBack and resets the count. For example, one press 500 ms after resume is
	 * ignored and the next press exits.
	 */
	public boolean handleKeyEvent(android.view.KeyEvent event) {
		boolean ret = true;
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				backPressCount++;
				if ((Math.abs(System.currentTimeMillis() - resumeTime) > 800
						&& !AvgSdkUtils.sShareGameWX) || backPressCount >= 2) {
					handleBack();
					backPressCount = 0;
				}
			}
		} else {
			ret = false;
		}
		return ret;
	}

}
