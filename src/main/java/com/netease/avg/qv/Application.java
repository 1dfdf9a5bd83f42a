/*
 * Application subclass that installs MultiDex and, in onCreate, replaces the default
 * uncaught-exception handler with one that saves a crash record before passing the crash on. The
 * handler builds stack-trace text, gathers game id, engine type, network and memory figures from
 * AvgPrefs, ClientInfoManager and AppUtils, trims the text according to engine type, and appends
 * the record as JSON through StorageUtils. A record is written only while AvgPrefs reports the app
 * as playing, at most once every 10 seconds, and only when the game id is non-zero. The TimerTask
 * is invoked directly with run(), so all of this happens synchronously on the crashing thread.
 */
package com.netease.avg.qv;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.netease.avg.sdk.bean.ReportCrashBean;
import com.netease.avg.sdk.manager.ClientInfoManager;
import com.netease.avg.sdk.util.AppUtils;
import com.netease.avg.sdk.util.StorageUtils;
import com.netease.avg.sdk.util.AvgPrefs;
import com.netease.ntunisdk.application.NtSdkApplication;
import com.tencent.smtt.sdk.WebView;

import java.util.Random;
import java.util.TimerTask;

public class Application extends NtSdkApplication{
    /**
     * The handler that was installed before this one, captured in onCreate; it stays null if there
     * was none.
     */
    private Thread.UncaughtExceptionHandler previousExceptionHandler;

    /**
     * Reloaded from AvgPrefs on each crash. Zero means no game is known, and in that case no
     * record is written.
     */
    public static int sGameId = 0;

    /**
     * The handler is synchronized on its own instance, so crashes arriving from two threads are
     * handled one after the other.
     */
    private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public synchronized void uncaughtException(final Thread thread, final Throwable ex) {
            try {
                new Random().nextInt(6);
                new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("error info");

                            // Prefs are initialised with the application context before any read,
                            // because this can run before anything else has set them up.
                            AvgPrefs.init(Application.this);
                            sGameId = AvgPrefs.getLastGameId();
                            // the finally block hands the crash on to the previous handler
                            if (!AvgPrefs.isAppIsPlaying()) {
                                return;
                            }
                            // Math.abs also catches a stored time that lies in the future. For
                            // example, with the last crash 4000 ms ago, 4000 < 10000, so this
                            // crash is not recorded.
                            if (Math.abs(System.currentTimeMillis() - AvgPrefs.getLastCrashTime()) < 10000) {
                                return;
                            }
                            // The time is stored before the report is built, so a second crash
                            // during reporting still falls inside the window.
                            AvgPrefs.setLastCrashTime(System.currentTimeMillis());

                            // The header is always the outer exception's toString(), but the
                            // frames come from its cause when one exists, and otherwise from the
                            // exception itself.
                            if (ex != null && ex.getCause() != null && ex.getCause().getStackTrace() != null) {
                                stringBuilder.append(ex.toString());
                                stringBuilder.append("\n");
                                for (int index = 0; index < ex.getCause().getStackTrace().length; index++) {
                                    stringBuilder.append(ex.getCause().getStackTrace()[index]);
                                    stringBuilder.append("\n");
                                }
                            } else if (ex != null && ex.getStackTrace() != null) {
                                stringBuilder.append(ex.toString());
                                stringBuilder.append("\n");
                                for (int index = 0; index < ex.getStackTrace().length; index++) {
                                    stringBuilder.append(ex.getStackTrace()[index]);
                                    stringBuilder.append("\n");
                                }
                            }
                            ReportCrashBean.CrashInfosBean crashInfosBean = new ReportCrashBean.CrashInfosBean();
                            crashInfosBean.setGameId(sGameId);
                            crashInfosBean.setEngineType(AvgPrefs.getLastPlayEngineType());
                            crashInfosBean.setIsp(ClientInfoManager.getIsp());
                            crashInfosBean.setIp(ClientInfoManager.getIPAddress(Application.this));
                            crashInfosBean.setNetwork(ClientInfoManager.getNetWork());
                            // A positive stored memory value is preferred over a fresh reading,
                            // and both memory fields always get the same number.
                            if (AvgPrefs.getLastAppMemo() > 0) {
                                crashInfosBean.setAppUsedMemory(AvgPrefs.getLastAppMemo());
                                crashInfosBean.setActiveMemory(AvgPrefs.getLastAppMemo());
                            } else {
                                crashInfosBean.setAppUsedMemory(AppUtils.getUsedMemory());
                                crashInfosBean.setActiveMemory(AppUtils.getUsedMemory());
                            }
                            // For engine type 1 only the trace is kept; text longer than 15003
                            // chars is cut to 15000, so 15003 stays whole and 15004 becomes 15000.
                            if (AvgPrefs.getLastPlayEngineType() == 1) {
                                String throwableStack = stringBuilder.toString();
                                if (!TextUtils.isEmpty(throwableStack) && throwableStack.length() > 15003) {
                                    throwableStack = throwableStack.substring(0, 15000);
                                }
                                crashInfosBean.setAppErrorInfo(throwableStack);
                            } else {
                                // For other engines the text is the webview core string from
                                // prefs, then the trace cut to 5000 chars when longer than 5002,
                                // then "_" and the WebView crash message (also cut) followed
                                // directly by "no info_app crash". The whole string is then cut to
                                // 15000.
                                StringBuilder stringBuilderCrash = new StringBuilder(AvgPrefs.getWebviewCore());
                                String throwableStack = stringBuilder.toString();
                                if (!TextUtils.isEmpty(throwableStack) && throwableStack.length() > 5002) {
                                    throwableStack = throwableStack.substring(0, 5000);
                                }
                                stringBuilderCrash.append(throwableStack);
                                String webViewCrashReason = WebView.getCrashExtraMessage(Application.this);
                                if (!TextUtils.isEmpty(webViewCrashReason)) {
                                    if (!TextUtils.isEmpty(webViewCrashReason) && webViewCrashReason.length() > 5002) {
                                        webViewCrashReason = webViewCrashReason.substring(0, 5000);
                                    }
                                    stringBuilderCrash.append("_").append(webViewCrashReason);
                                    stringBuilderCrash.append("no info_app crash");
                                } else {
                                    stringBuilderCrash.append("_").append("no info_app crash");
                                }
                                String errorStr = stringBuilderCrash.toString();
                                if (!TextUtils.isEmpty(errorStr) && errorStr.length() > 15003) {
                                    errorStr = errorStr.substring(0, 15000);
                                }
                                crashInfosBean.setAppErrorInfo(errorStr);
                            }
                            crashInfosBean.setCrashTime(String.valueOf(System.currentTimeMillis()));
                            crashInfosBean.setTotalMemorySize(AppUtils.getTotalMemory());
                            crashInfosBean.setAvailableMemory(AppUtils.getAvailableMemory(Application.this));
                            Gson gson = new Gson();
                            // With no game id, only the engine info is set and nothing is stored.
                            // Otherwise the JSON is appended with the current time in milliseconds
                            // as the second argument.
                            if (sGameId == 0) {
                                crashInfosBean.setEngineInfo("no info");
                            } else {
                                String jsonStr = gson.toJson(crashInfosBean);
                                StorageUtils.appendCrashLog(jsonStr, String.valueOf(System.currentTimeMillis()));
                            }
                        } catch (Exception e) {
                        } finally {
                            // Forwarding sits in finally, so it runs after an early return or a
                            // swallowed exception as well as after a normal report.
                            try {
                                if (previousExceptionHandler != null) {
                                    previousExceptionHandler.uncaughtException(thread, ex);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }.run();

            } catch (Exception e) {

            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The old handler is captured before the new one is set, so the two form a chain.
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can be loaded when the app starts.
        MultiDex.install(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
