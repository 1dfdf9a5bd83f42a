/*
 * Creates an X5 WebView and loads a portal URL whose network responses are all replaced by a stub
 * HTML document. After the first page finish, it runs JavaScript that reads that origin's
 * localStorage and returns the result through the AVG_BRIDGE interface to a caller-supplied
 * UserKeyCallback. Localstorage is kept per origin, so the stub page still sees whatever was
 * stored under that URL before. initWebView and initWebViewWithLog return the whole localStorage
 * as JSON, while loadWithCallback returns only the avg_engine_info item. When the X5 extension is
 * missing, the callback usually gets "" instead of a load.
 */
package com.netease.avg.sdk.util;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.netease.avg.sdk.NTAvg;
import com.netease.avg.sdk.manager.A13SdkLogManager;
import com.netease.avg.sdk.view.X5WebView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.ByteArrayInputStream;

public class WebViewHelper {

    private X5WebView webView;
    private boolean pageLoaded = false;
    String pendingUserKey = "";

    /**
     * Gets "" for a null or empty result or a missing X5 extension, otherwise the raw string from
     * the page.
     */
    public interface UserKeyCallback {
        void onUserKey(String userKey);
    }

    /**
     * Each load method overwrites this, so only the most recently passed callback receives
     * results.
     */
    private UserKeyCallback callback;

    /**
     * Registers this object as AVG_BRIDGE before any page loads, so the injected scripts can call
     * getUserKey. Everything sits in one try/catch, so an exception partway leaves the WebView
     * with only the settings applied up to that point.
     */
    public WebViewHelper(Activity context) {
        webView = new X5WebView(context);
        try {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            // getFilesDir().getParentFile() is the app's data directory, so the database path
            // becomes that directory plus "/databases/".
            webSettings.setDatabasePath(context.getFilesDir().getParentFile().getPath() + "/databases/");
            webView.addJavascriptInterface(this, "AVG_BRIDGE");

            webSettings = webView.getSettings();
            webSettings.setDomStorageEnabled(true);
            // 1024 * 1024 * 1800 = 1887436800, below Integer.MAX_VALUE (2147483647), so the int
            // multiplication does not overflow.
            webSettings.setAppCacheMaxSize(1024 * 1024 * 1800);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setAppCachePath(context.getApplication().getCacheDir().getAbsolutePath());
            webSettings.setAllowFileAccess(true);
            webSettings.setAppCacheEnabled(false);
            //设置自适应屏幕
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            webSettings.setAllowFileAccess(true); //设置可以访问文件
            webSettings.setSupportZoom(true); //支持缩放
            webSettings.setBuiltInZoomControls(true); //设置出现缩放工具
            webSettings.setUseWideViewPort(true); //扩大比例的缩放
            webSettings.setSupportMultipleWindows(false);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setAppCacheEnabled(false);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAppCacheEnabled(false);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setDomStorageEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            String ua = webView.getSettings().getUserAgentString();
            // Appends ";AvgAndroid " and the app version to the existing user agent, or a fixed
            // fallback version when NTAvg.mVersionCode is empty.
            if(TextUtils.isEmpty(NTAvg.mVersionCode)) {
                webSettings.setUserAgentString(ua + ";AvgAndroid 1.2.6");
            } else {
                webSettings.setUserAgentString(ua + ";AvgAndroid " + NTAvg.mVersionCode);
            }
            webSettings.setJavaScriptEnabled(true);
        } catch (Exception e) {

        }

    }

    //获取userKey
    @JavascriptInterface
    public void getUserKey(String userKey) {
        // Called from page JavaScript. A result that is null (such as a missing avg_engine_info
        // item) or empty becomes "". With no callback set, the result is dropped.
        if (callback != null) {
            if (TextUtils.isEmpty(userKey)) {
                callback.onUserKey("");
            } else {
                callback.onUserKey(userKey);
            }
        }
    }

    //注入js
    private void injectLocalStorage() {
        if (webView != null) {
            // A javascript: URL runs in the loaded page's context, so it reads the storage of the
            // portal origin; JSON.stringify turns all key/value pairs into one JSON object string.
            webView.loadUrl("javascript:(function(){ var localStorage = window.localStorage; window.AVG_BRIDGE.getUserKey(JSON.stringify(localStorage))})()");
        }
    }

    private void injectEngineInfo() {
        if (webView != null) {
            webView.loadUrl("javascript:(function(){ var localStorage = window.localStorage; window.AVG_BRIDGE.getUserKey(localStorage.getItem('avg_engine_info'))})()");
        }
    }

    public void loadWithCallback(UserKeyCallback callback) {
        this.callback = callback;
        // Short-circuits only when the extension is missing and a callback exists. With a null
        // callback, the else branch still loads the page.
        if (webView.getX5WebViewExtension() == null && this.callback != null) {
            this.callback.onUserKey("");
        } else {
            webView.loadUrl(AppUtils.formatUrl("http://portal.example/m/home"));
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // pageLoaded never resets, so the script runs after the first finished page
                    // only, and later loads by this helper inject nothing.
                    if (!pageLoaded) {
                        injectEngineInfo();
                    }
                    pageLoaded = true;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                    // Every request, the main document included, gets this stub instead of network
                    // content, so the page finishes without fetching anything while keeping the
                    // portal URL's origin.
                    return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("<html><title>1</title><body>1</body></html>".getBytes()));
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                    return new WebResourceResponse("text/html", "utf-8",
                            new ByteArrayInputStream("<html><title>1</title><body>1</body></html>".getBytes()));
                }
            });
        }
    }

    public void initWebViewWithLog(UserKeyCallback callback) {
        this.callback = callback;
        // Logs the missing extension through A13SdkLogManager, but returns early only when a
        // callback exists; with a null callback it goes on to load.
        if (webView.getX5WebViewExtension() == null) {
            A13SdkLogManager.getInstance().openLog(0, 500504, "x5初始化异常");
            if (this.callback != null) {
                this.callback.onUserKey("");
                return;
            }
        }
        webView.loadUrl(AppUtils.formatUrl("http://portal.example/m/home"));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!pageLoaded) {
                    injectLocalStorage();
                }
                pageLoaded = true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("<html><title>1</title><body>1</body></html>".getBytes()));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                return new WebResourceResponse("text/html", "utf-8",
                        new ByteArrayInputStream("<html><title>1</title><body>1</body></html>".getBytes()));
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                if(NTAvg.sPrintLog) {

                }
            }
        });
    }

    /**
     * Same flow as initWebViewWithLog but without the log call, and here the WebChromeClient is
     * installed only when the extension is present.
     */
    public void initWebView(UserKeyCallback callback) {
        this.callback = callback;
        if (webView.getX5WebViewExtension() == null) {
            if (this.callback != null) {
                this.callback.onUserKey("");
            }
        } else {
            webView.loadUrl(AppUtils.formatUrl("http://portal.example/m/home"));
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (!pageLoaded) {
                        injectLocalStorage();
                    }
                    pageLoaded = true;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                    return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("<html><title>1</title><body>1</body></html>".getBytes()));
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                    return new WebResourceResponse("text/html", "utf-8",
                            new ByteArrayInputStream("<html><title>1</title><body>1</body></html>".getBytes()));
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView webView, int newProgress) {
                    super.onProgressChanged(webView, newProgress);
                    if(NTAvg.sPrintLog) {

                    }
                }
            });
        }
    }

}
