/*
 * Reads values from the WebView localStorage of a fixed home page without showing the page or
 * fetching its content. The constructor builds an off-screen WebView, applies settings and
 * registers this object as window.AVG_BRIDGE. A load method then loads the home URL, with every
 * request answered by a stub page. When the first page finishes, it injects JavaScript that reads
 * localStorage and calls getUserKey, which forwards the string to the UserKeyCallback stored by
 * that load method. The pageLoaded flag is shared by both load methods and never reset, so each
 * instance reads storage at most once.
 */
package com.netease.avg.sdk.util;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.avg.sdk.NTAvg;

import java.io.ByteArrayInputStream;

public class WebViewBridge {

    private WebView webView;
    private boolean pageLoaded = false;

    /**
     * Every setting sits inside one try block whose exception is ignored, so a failure part way
     * through leaves the WebView with only the settings applied so far. Several settings are
     * applied more than once, and the last call is the one that takes effect.
     */
    public WebViewBridge(Activity context) {
        webView = new WebView(context);
        try {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            // The parent of getFilesDir() is the app's data directory, so the database path
            // becomes "<data dir>/databases/".
            String dir = context.getFilesDir().getParentFile().getPath();
            settings.setDatabasePath(dir + "/databases/");
            // Exposes this object to page scripts as window.AVG_BRIDGE; the injected scripts below
            // call its getUserKey method through that name.
            webView.addJavascriptInterface(this, "AVG_BRIDGE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            }
            WebSettings webSettings = webView.getSettings();
            webSettings.setDomStorageEnabled(true);
            // 1800 * 1024 * 1024 = 1,887,436,800 bytes, which still fits in an int before it is
            // passed on.
            webSettings.setAppCacheMaxSize(1800 * 1024 * 1024);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setAppCachePath(context.getApplication().getCacheDir().getAbsolutePath());
            webSettings.setAllowFileAccess(true);
            webSettings.setAppCacheEnabled(false);

            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            webSettings.setAllowFileAccess(true);
            webSettings.setSupportZoom(true); //支持缩放
            webSettings.setBuiltInZoomControls(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setSupportMultipleWindows(false);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webSettings.setAllowUniversalAccessFromFileURLs(true);
            }
            webSettings.setAllowFileAccess(true); // 允许访问文件
            webSettings.setAllowContentAccess(true);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setAppCacheEnabled(false);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webSettings.setMediaPlaybackRequiresUserGesture(false);
            }
            webSettings.setAllowContentAccess(true);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webSettings.setAllowFileAccessFromFileURLs(true);
            }
            webSettings.setAppCacheEnabled(false);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setDomStorageEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // The default user agent gets ";AvgAndroid <version>" appended, for example
            // ";AvgAndroid 1.2.6" when NTAvg.mVersionCode is empty.
            String userAgent = webView.getSettings().getUserAgentString();

            if (TextUtils.isEmpty(NTAvg.mVersionCode)) {
                webSettings.setUserAgentString(userAgent +
                        ";AvgAndroid " +
                        "1.2.6");
            } else {
                webSettings.setUserAgentString(userAgent +
                        ";AvgAndroid " +
                        NTAvg.mVersionCode);
            }
            webSettings.setJavaScriptEnabled(true); // 支持javascript
        } catch (Exception e) {

        }
    }

    /**
     * Set at the end of each load method; while it is null, values arriving in getUserKey are
     * dropped.
     */
    private UserKeyCallback callback;

    /**
     * Called from page JavaScript on a WebView background thread rather than the main thread, so
     * callback code must not touch views directly. Null or empty input is forwarded as "", so the
     * callback never receives null.
     */
    @JavascriptInterface
    public void getUserKey(String jsonString) {
        if (callback != null) {
            if (TextUtils.isEmpty(jsonString)) {
                callback.onUserKey("");
            } else {
                callback.onUserKey(jsonString);
            }
        }
    }

    /**
     * Reads the single 'avg_engine_info' entry from localStorage and passes it back through
     * window.AVG_BRIDGE.getUserKey.
     */
    private void requestUserKey() {
        if (webView != null) {
            webView.loadUrl("javascript:(function(){ var localStorage = window.localStorage; " +
                    "window.AVG_BRIDGE.getUserKey(localStorage.getItem('avg_engine_info'))" + "})()");
        }
    }

    /**
     * loadUrl only starts an asynchronous load. When this method runs on the main thread, the
     * client and callback set afterwards are therefore in place before onPageFinished or the
     * script's reply arrives.
     */
    public void loadHomeWithCallback(final UserKeyCallback callback) {
        webView.loadUrl(AppUtils.formatUrl("http://games.example/m/home"));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the first finished page triggers the read. pageLoaded stays true for this
                // instance, so a later call to either load method will not inject the script
                // again.
                if (!pageLoaded) {
                    requestUserKey();
                }
                pageLoaded = true;
            }

            // Every request gets a stub page; only the origin's localStorage is needed
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return new WebResourceResponse("text/html", "utf-8",
                        new ByteArrayInputStream(("<html><title>1</title><body>1</body></html>").getBytes()));
            }

            // The String overload serves older Android versions and the WebResourceRequest
            // overload serves newer ones; both return the same stub, so behaviour does not depend
            // on the version.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return new WebResourceResponse("text/html", "utf-8",
                        new ByteArrayInputStream(("<html><title>1</title><body>1</body></html>").getBytes()));
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (NTAvg.sPrintLog) {
                }
            }
        });
        this.callback = callback;
    }

    /**
     * JSON.stringify(localStorage) sends every key and value as one JSON object string, such as
     * {"k":"v"}, through the same getUserKey entry point.
     */
    private void requestStorageJson() {
        if (webView != null) {
            webView.loadUrl("javascript:(function(){ var localStorage = window.localStorage; " +
                    "window.AVG_BRIDGE.getUserKey(JSON.stringify(localStorage))" + "})()");
        }
    }

    /**
     * Same flow as loadHomeWithCallback, except that the first finished page sends the whole
     * localStorage as JSON instead of a single entry.
     */
    public void loadHomeWithJsonCallback(final UserKeyCallback callback) {
        webView.loadUrl(AppUtils.formatUrl("http://games.example/m/home"));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!pageLoaded) {
                    requestStorageJson();
                }
                pageLoaded = true;
            }

            // Every request gets a stub page; only the origin's localStorage is needed
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return new WebResourceResponse("text/html", "utf-8",
                        new ByteArrayInputStream(("<html><title>1</title><body>1</body></html>").getBytes()));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return new WebResourceResponse("text/html", "utf-8",
                        new ByteArrayInputStream(("<html><title>1</title><body>1</body></html>").getBytes()));
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (NTAvg.sPrintLog) {
                }
            }
        });
        this.callback = callback;
    }

    /**
     * Receives the localStorage value or JSON string from getUserKey, which never passes null.
     */
    public interface UserKeyCallback {
        void onUserKey(String jsonStr);
    }
}
