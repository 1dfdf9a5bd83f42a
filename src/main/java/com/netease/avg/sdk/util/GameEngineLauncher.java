/*
 * Launches one game: on the UI thread it checks the network, shows a delayed loading dialog with a
 * five-minute timeout, and copies old saves once when required. It then asks the version service
 * for the engine version and download URL, and downloads and unzips the engine when the local copy
 * is missing or stale. Next it fetches the game brief and the native-engine flag, may migrate
 * WebView local storage, and verifies the engine files against their md5 checklist. Finally it
 * starts GamePlayingActivity or posts a StartPlayEvent. The handler, loading dialog, played flag,
 * threadId and cancelledThreadIds are shared across these steps, and reportError is the common
 * exit that cancels timers and closes the dialog. release() is called afterwards to report play
 * time and clear queued tasks.
 */
package com.netease.avg.sdk.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.netease.avg.sdk.AvgSdkUtils;
import com.netease.avg.sdk.BasePlayingFragment;
import com.netease.avg.sdk.GamePlayingActivity;
import com.netease.avg.sdk.NTAvg;
import com.netease.avg.sdk.bean.AppVersionBean;
import com.netease.avg.sdk.bean.BriefBean;
import com.netease.avg.sdk.bean.CheckEngineTypeBean;
import com.netease.avg.sdk.bean.EngineFileMd5Bean;
import com.netease.avg.sdk.callback.ArchiveCallback;
import com.netease.avg.sdk.db.entity.GameConfigBean;
import com.netease.avg.sdk.download.cache.DownloadPaths;
import com.netease.avg.sdk.event.PlayTimeEvent;
import com.netease.avg.sdk.event.StartPlayEvent;
import com.netease.avg.sdk.manager.A13SdkLogManager;
import com.netease.avg.sdk.http.HttpCallback;
import com.netease.avg.sdk.http.HttpClient;
import com.netease.avg.sdk.view.ArchiveDialog;
import com.netease.avg.sdk.view.ProgressDialog;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance drives one launch at a time; calling startGame again resets the per-launch flags
 * and dialogs but keeps checkFailCount and cancelledThreadIds.
 */
public class GameEngineLauncher {
    /**
     * Created anew in every startGame on the calling thread's looper; every timer, dialog task and
     * progress update is posted here, and postStart does nothing until startGame has run once.
     */
    private Handler handler;
    private ArchiveDialog archiveDialog;
    private ProgressDialog loadingDialog;
    /**
     * Current engine download thread; its cancelled flag is polled by the read loop, and
     * downloadEngine cancels the previous one before starting another.
     */
    private CancellableThread engineThread;
    private Thread copyThread;
    /**
     * Id of the latest download thread, written by that thread as its first step; the dismiss
     * listener and reportError add it to cancelledThreadIds to stop the download.
     */
    private volatile long threadId;
    /**
     * Request id of the latest save copy; a copy result that carries any other id is treated as a
     * failure.
     */
    private volatile String archivePath;
    /**
     * Set once the game is launched or the loading dialog is dismissed; it suppresses error
     * toasts, makes verifyAndPlay bail out and stops migrateSavedData from marking migration done.
     */
    private volatile boolean played = false;
    /**
     * False while the engine is downloading and true once the brief request starts; showDialogTask
     * uses it to choose a starting progress of 0.99 or 0.01.
     */
    private volatile boolean downloading;
    /**
     * Copy-on-write because the download thread reads it while the UI thread adds to it; ids are
     * never removed, so a cancelled thread id stays cancelled for this launcher's lifetime.
     */
    private volatile List<Long> cancelledThreadIds = new CopyOnWriteArrayList<>();
    /**
     * Counts failed engine verifications across launches: the first two trigger an automatic
     * restart, and the third ends with a final error message.
     */
    private volatile int checkFailCount = 0;
    public void resetCheckFailCount(){
        checkFailCount = 0;
    }
    /**
     * Kept in fields so reportError, the dismiss listener and release can remove them from the
     * handler.
     */
    private Runnable showDialogTask, dismissDialogTask, migrateTimeoutTask, loadTimeoutTask;
    /**
     * Number of 10-second migration timeouts seen; reset to 0 on every engine-type response.
     */
    private int migrateRetryCount;
    /**
     * Staging directory for the engine zip while it downloads.
     */
    private static String tempDir = DownloadPaths.rootDir + "/app/filetemp";
    /**
     * Directory where moveToDone places a fully downloaded file before it is unzipped.
     */
    private static String doneDir = DownloadPaths.rootDir + "/app/filedone";
    /**
     * Written when the brief succeeds; release reports play time against this game id.
     */
    public static int lastGameId = 0;
    public static int lastOrientationMode = 0;
    /**
     * Wall-clock millis when the game was launched; 0 means no launch yet, and release then
     * reports 0 seconds.
     */
    private long startTime;

    /**
     * Re-enters startGame on the handler's thread, used when a save copy finishes on a worker
     * thread; exceptions from startGame are swallowed.
     */
    public void postStart(final Activity activity, final int gameId) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        startGame(activity, gameId);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Entry point for a launch; the later steps are chained through asynchronous callbacks rather
     * than returned values.
     */
    public void startGame(final Activity activity, final int gameId) {
        if (NTAvg.sAppType == 2) {
            // The directories are recomputed only for app type 2, picking up the current
            // DownloadPaths.rootDir.
            tempDir = DownloadPaths.rootDir + "/app/filetemp";
            doneDir = DownloadPaths.rootDir + "/app/filedone";
        }
        // A handler without an explicit looper binds to the calling thread, so startGame must run
        // on a thread with a Looper; tasks queued on the previous handler are not removed by the
        // later removeCallbacks calls.
        handler = new Handler();
        played = false;
        downloading = false;
        if (activity != null) {
            // Stops a save-copy thread left over from an earlier launch before starting over.
            if (copyThread != null) {
                try {
                    copyThread.interrupt();
                    copyThread.stop();
                    copyThread.isDaemon();
                    copyThread = null;
                } catch (Exception e) {
                }
            }

            // Without a network the launch ends silently: no dialog, no toast and no timers.
            if (!AppUtils.checkNetwork(activity)) {
                return;
            }

            // The ad SDK is initialised lazily, only when it has not been initialised and ads are
            // enabled.
            if (!NTAvg.sADInitEd && !NTAvg.sAppNoAds) {
                NTAvg.initAdSdk(activity);
            }
            AvgSdkUtils.sVideoAdLoaded = false;
            // The dialog cannot be closed by touch or back; it closes through dismissDialogTask or
            // the host dismissing it, and either way the listener below runs.
            loadingDialog = new ProgressDialog(activity);
            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().setDimAmount(0f);
            }
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
            // Dismissal is the cancellation point: marking played and registering threadId makes
            // the download loop exit and silences later error toasts, then the pending timeouts
            // are removed.
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    played = true;
                    cancelledThreadIds.add(threadId);
                    if (engineThread != null) {
                        engineThread.setCancelled(true);
                    }
                    if (handler != null && loadTimeoutTask != null) {
                        handler.removeCallbacks(loadTimeoutTask);
                    }
                    if (handler != null && migrateTimeoutTask != null) {
                        handler.removeCallbacks(migrateTimeoutTask);
                    }
                    if (handler != null) {
                        handler.removeCallbacks(null);
                        // Clears every pending runnable on this handler, including queued progress
                        // updates and the delayed showDialogTask.
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            });
            // Posted with a delay so that quick launches finish before any dialog appears.
            showDialogTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (loadingDialog != null && !loadingDialog.isShowing()) {
                            loadingDialog.show();
                            if (downloading) {
                                loadingDialog.setProgress(0.99f);
                            } else {
                                loadingDialog.setProgress(0.01f);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            };
            // Also nulls loadingDialog, so later progress posts and a late showDialogTask find
            // nothing to act on.
            dismissDialogTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        if (loadingDialog != null) {
                            loadingDialog = null;
                        }
                    } catch (Exception e) {
                    }
                }
            };
            if (handler != null && showDialogTask != null) {
                handler.removeCallbacks(showDialogTask);
            }
            if (handler != null && dismissDialogTask != null) {
                handler.removeCallbacks(dismissDialogTask);
            }
            // Fires after 300000 ms (five minutes); it toasts only while the dialog is still
            // showing, then ends the launch through reportError.
            loadTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            ToastUtils.getInstance().show("启动失败，请检查网络并重试！");
                        }
                        reportError("");
                    } catch (Exception e) {
                    }
                }
            };
            // Copy is needed only when saves are not yet copied and the app is type 1 or login is
            // required; for example, sAppType 2 with sMustLogin false always takes this branch.
            if (SdkStateFlags.isOldArchiveCopied() || !(NTAvg.sAppType == 1 || NTAvg.sMustLogin)) {
                // The dialog appears after 600 ms, and the launch gives up after five minutes.
                handler.postDelayed(showDialogTask, 600);
                handler.postDelayed(loadTimeoutTask, 300000);
                // Platform is fixed at 2, and channel and version come from the host app's
                // settings.
                HashMap<String, String> params = new HashMap<>();
                params.put("platform", String.valueOf(2));
                params.put("channel", NTAvg.mAppChannel);
                params.put("version", NTAvg.mVersionCode);
                HttpClient.getInstance().request("http://portal.example/avg-portal-api/app/version",
                        params,
                        new HttpCallback<AppVersionBean>() {
                            @Override
                            public void onResponse(AppVersionBean response) {
                                handleVersion(response);
                            }

                            @Override
                            public void onFailure(String message) {
                                reportError(message);
                            }

                            // Proceeds only when the response carries both an engine version and a
                            // URL; otherwise the state message, or an empty string, is reported.
                            public void handleVersion(AppVersionBean response) {
                                if (response != null && response.getData() != null
                                        && response.getData().getEngine() != null
                                        && !TextUtils.isEmpty(response.getData().getEngine().getVersion())
                                        && !TextUtils.isEmpty(response.getData().getEngine().getUrl())) {
                                    // Local engine directory; the same path is rebuilt in
                                    // verifyEngineFiles.
                                    String avgEnginePath = StorageUtils.rootDir + "AvgNetease" + File.separator + "engine" + File.separator + "avg_engine";
                                    File avgEngineFile = new File(avgEnginePath);
                                    boolean needDownload;
                                    File[] engineFiles = avgEngineFile.listFiles();
                                    // The engine counts as present only when the directory lists
                                    // at least one entry and its length is over 1000.
                                    if ((engineFiles == null || engineFiles.length <= 0 || avgEngineFile.length() <= 1000)) {
                                        needDownload = true;
                                    } else {
                                        needDownload = false;
                                    }
                                    // downloadEngine stores "1" before deleting the old engine, so
                                    // an interrupted download leaves "1" behind and the next
                                    // launch downloads again unless the server version is also
                                    // "1".
                                    if (needDownload || !response.getData().getEngine().getVersion().equals(AvgPrefs.getEngineVersion())) {
                                        String url = response.getData().getEngine().getUrl();
                                        downloadEngine(activity, url, response.getData().getEngine().getVersion(), gameId);
                                    } else {
                                        fetchGameBrief(activity, gameId);
                                    }
                                } else {
                                    String errorMsg = "";
                                    if (response != null && response.getState() != null) {
                                        errorMsg = response.getState().getMessage();
                                    }
                                    reportError(errorMsg);
                                }
                            }
                        });
                // Returning here keeps the save-copy path below from running.
                return;
            }

            // old saves have to be copied before the first start
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on a worker thread; a null or empty save list marks the copy done and
                    // restarts through postStart, which then takes the fast path.
                    List allGameSaveList = AvgSdkUtils.getAllGameSaveList();
                    if (allGameSaveList != null && allGameSaveList.size() > 0) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The user is asked first; confirming starts the copy, and
                                        // cancelling ends the launch through reportError.
                                        archiveDialog = new ArchiveDialog(activity, new ArchiveDialog.OnActionListener() {
                                            @Override
                                            public void onConfirm() {
                                                if (handler != null && showDialogTask != null) {
                                                    // The loading dialog appears 2 s after the copy
                                                    // starts, so short copies show none.
                                                    handler.postDelayed(showDialogTask, 2000);
                                                }
                                                copyThread = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // A fresh request id per copy; only a successful
                                                        // result carrying this same id counts.
                                                        archivePath = AppUtils.generateRequestId();
                                                        AvgSdkUtils.copyOldArchive(archivePath, allGameSaveList, new ArchiveCallback() {
                                                            @Override
                                                            public void onResult(String archivePath, boolean result) {
                                                                if (!TextUtils.isEmpty(archivePath)
                                                                        && archivePath.equals(GameEngineLauncher.this.archivePath)
                                                                        && result) {
                                                                    // With the flag set, the restarted startGame passes
                                                                    // the check at the top and goes straight to the
                                                                    // version request.
                                                                    SdkStateFlags.setOldArchiveCopied(true);
                                                                    postStart(activity, gameId);
                                                                } else {
                                                                    reportError("");
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                                copyThread.start();
                                            }

                                            @Override
                                            public void onCancel() {
                                                reportError("");
                                            }
                                        });
                                        // Type 1 apps ask the user through the archive dialog;
                                        // other types copy straight away with the same callback
                                        // logic.
                                        if (NTAvg.sAppType == 1) {
                                            archiveDialog.show();
                                        } else {
                                            if (handler != null && showDialogTask != null) {
                                                handler.postDelayed(showDialogTask, 2000);
                                            }
                                            copyThread = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    archivePath = AppUtils.generateRequestId();
                                                    AvgSdkUtils.copyOldArchive(archivePath, allGameSaveList, new ArchiveCallback() {
                                                        @Override
                                                        public void onResult(String archivePath, boolean result) {
                                                            if (!TextUtils.isEmpty(archivePath)
                                                                    && archivePath.equals(GameEngineLauncher.this.archivePath)
                                                                    && result) {
                                                                SdkStateFlags.setOldArchiveCopied(true);
                                                                postStart(activity, gameId);
                                                            } else {
                                                                reportError("");
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                            copyThread.start();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    } else {
                        // Nothing to copy, so the copy is marked done and the launch restarts on
                        // the handler.
                        SdkStateFlags.setOldArchiveCopied(true);
                        postStart(activity, gameId);
                    }
                }
            }).start();
        }
    }

    /**
     * Shared exit for both failure and success: it cancels the current download thread, toasts
     * unless the game was played, removes the show and timeout tasks, and posts the dismissal of
     * the dialog.
     */
    private void reportError(String error) {
        if (cancelledThreadIds != null && !cancelledThreadIds.contains(threadId)) {
            cancelledThreadIds.add(threadId);
        }
        // After a launch or a dismissal, played is true, so calls with an empty message only clean
        // up.
        if (!played) {
            ToastUtils.getInstance().show(error);
        }
        if (showDialogTask != null && handler != null) {
            handler.removeCallbacks(showDialogTask);
        }
        if (loadTimeoutTask != null && handler != null) {
            handler.removeCallbacks(loadTimeoutTask);
        }
        if (dismissDialogTask != null && handler != null) {
            handler.post(dismissDialogTask);
        }
    }

    /**
     * Deletes the engine and zip and marks the stored version "1" before downloading, so a partly
     * written engine is not later taken as current.
     */
    private void downloadEngine(final Activity activity, final String url, final String version, final int gameId) {
        try {
            downloading = false;
            AvgPrefs.setEngineVersion("1");
            StorageUtils.deleteEngine();
            StorageUtils.deleteEngineZip();
            // A still-running older download stops at its next buffer read.
            if (engineThread != null) {
                engineThread.setCancelled(true);
            }
            engineThread = new CancellableThread(new Runnable() {
                @Override
                public void run() {
                    int retry = 0;
                    boolean downLoadEnd = false;
                    // Recorded first, so a dismissal during the download can name this thread in
                    // cancelledThreadIds.
                    threadId = Thread.currentThread().getId();
                    // At most three attempts; the loop also ends once this thread's id is in the
                    // cancelled list.
                    while (retry < 3 && (cancelledThreadIds == null || !cancelledThreadIds.contains(Thread.currentThread().getId()))) {
                        long fTotalSize = 0;
                        RandomAccessFile accessFile = null;
                        HttpURLConnection conn = null;
                        InputStream inputStream = null;
                        String name = null;
                        try {
                            URL engineUrl = new URL(url);
                            conn = (HttpURLConnection) engineUrl.openConnection();
                            conn.setConnectTimeout(500 * 1000); // 500 s
                            conn.setReadTimeout(1000 * 1000); // 1000 s
                            // Identity encoding keeps the transferred bytes equal to the content
                            // length, which is compared below to decide success.
                            conn.setRequestProperty("Accept-Encoding", "identity");
                            // Zip name from the last URL segment with dots removed:
                            // ".../engine-2.0.zip" becomes "engine-20zip", then
                            // "engine_engine-20zip.zip".
                            name = url.substring(url.lastIndexOf("/") + 1);
                            if (name.contains(".")) {
                                name = name.replace(".", "");
                            }
                            name = "engine_" + name + ".zip";
                            fTotalSize = conn.getContentLength();
                            ensureDirs();
                            String fileName = GameEngineLauncher.tempDir + File.separator + name;
                            File engineZipFile = new File(fileName);
                            engineZipFile.deleteOnExit();
                            // The file is sized to the expected length up front, and "rwd" writes
                            // content synchronously.
                            accessFile = new RandomAccessFile(fileName, "rwd");
                            accessFile.setLength(fTotalSize);
                            inputStream = conn.getInputStream();
                            byte[] buffer = new byte[1024 * 4];

                            int len = -1;
                            long fCurrentTotalRead = 0;
                            // Reads 4 KB at a time while data remains and neither the thread flag
                            // nor the id list marks this download cancelled.
                            while ((len = inputStream.read(buffer)) != -1 && engineThread != null
                                    && !engineThread.isCancelled()
                                    && (cancelledThreadIds == null || !cancelledThreadIds.contains(Thread.currentThread().getId()))) {
                                accessFile.write(buffer, 0, len);
                                fCurrentTotalRead += len;
                                // Progress is posted only when the length is known: 2 MB of 4 MB
                                // gives 0.5, and values of 0.99 or more are capped at 0.99 so the
                                // bar never looks complete before the unzip.
                                if (fTotalSize > 0) {
                                    final float progress = (float) fCurrentTotalRead / (float) fTotalSize;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (loadingDialog != null && loadingDialog.isShowing()) {
                                                        if (progress >= 0.99) {
                                                            loadingDialog.setProgress(0.99f);
                                                        } else {
                                                            loadingDialog.setProgress(progress);
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                            // A cancelled thread jumps retry past 3 so the loop ends after this
                            // attempt.
                            if (engineThread != null && engineThread.isCancelled()) {
                                retry = 5;
                            }
                            // Success requires the byte count to equal the content length; a
                            // cancelled or short read fails the attempt.
                            if (fCurrentTotalRead == fTotalSize) {
                                String type = conn.getHeaderField("Content-Type");
                                String targetName = name;
                                // A Content-Type naming mp3 gives the moved file an .mp3 suffix.
                                if (!TextUtils.isEmpty(type) && type.contains("mp3") && !name.endsWith(".mp3")) {
                                    targetName = name + ".mp3";
                                }
                                downLoadEnd = moveToDone(name, targetName);
                            } else {
                                downLoadEnd = false;
                            }
                            // Success ends the loop; a failure uses up one of the three attempts.
                            if (downLoadEnd) {
                                retry = 3;
                            } else {
                                retry++;
                            }
                            // Replaces the engine: delete the old one, unzip from the done
                            // directory, remove the zip, store the new version only after the
                            // unzip returns, then continue with the brief.
                            if (downLoadEnd) {
                                StorageUtils.deleteEngine();
                                String zipPath = StorageUtils.getAppDoneDir() + name;
                                FileCopier.unzip(zipPath, StorageUtils.getAvgEngineDir());
                                StorageUtils.deleteFile(zipPath);
                                AvgPrefs.setEngineVersion(version);
                                fetchGameBrief(activity, gameId);
                                return;
                            }
                            // After the third failed attempt, the launch ends with an error unless
                            // this thread was already cancelled.
                            if (retry >= 3 && (cancelledThreadIds == null || !cancelledThreadIds.contains(Thread.currentThread().getId()))) {
                                reportError("启动作品失败，请重试");
                            }
                        } catch (Exception e) {
                            // An exception also uses up an attempt, so three exceptions end the
                            // launch with the same error.
                            retry++;
                            if (retry >= 3 && (cancelledThreadIds == null || !cancelledThreadIds.contains(Thread.currentThread().getId()))) {

                                reportError("启动作品失败，请重试");
                            }
                        } finally {
                            // Runs after every attempt, so each retry opens a fresh connection and
                            // file handle.
                            if (accessFile != null) {
                                try {
                                    accessFile.close();
                                } catch (Exception ex) {
                                }
                            }
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Exception ex) {
                                }
                            }
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                    }
                }
            }, false);
            engineThread.start();
        } catch (Exception e) {
            // Reached only if setting up or starting the thread throws.
            reportError("启动作品失败，请重试");
        }
    }

    private void fetchGameBrief(final Activity activity, final int gameId) {
        // Game id 0 is rejected before any request.
        if (gameId == 0) {
            reportError("启动作品失败");
            return;
        }
        // Any dialog shown from now on starts at 0.99 instead of 0.01.
        downloading = true;
        HashMap<String, String> briefParams = new HashMap<String, String>();
        briefParams.put("gameId", String.valueOf(gameId));
        HttpClient.getInstance().request("http://portal.example/avg-portal-api/game/brief",
                briefParams,
                new HttpCallback<BriefBean>() {
                    @Override
                    public void onResponse(BriefBean response) {
                        handleBrief(response);
                    }

                    @Override
                    public void onFailure(String message) {
                        reportError("");
                    }

                    public void handleBrief(BriefBean response) {
                        try {
                            // Needs a non-empty list whose first item has a latestVersionId above
                            // 0; otherwise the game is reported as not available.
                            if (response != null && response.getData() != null && response.getData().size() > 0
                                    && response.getData().get(0) != null && response.getData().get(0).getLatestVersionId() > 0) {
                                // The engine-type request is asynchronous, so the name and
                                // last-game fields below are set before its callback runs.
                                checkEngineType(activity, gameId, response.getData().get(0).getLatestVersionId(), response.getData().get(0).getOrientationMode());
                                NTAvg.sGameName = response.getData().get(0).getGameName();
                                lastGameId = gameId;
                                lastOrientationMode = response.getData().get(0).getOrientationMode();
                            } else {
                                reportError("作品未上架");
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Sends the stored native engine type; the response's updateFlag decides between engine mode 1
     * and 2.
     */
    private void checkEngineType(final Activity activity, final int gameId, final int version, final int orientationMode) {
        HashMap<String, String> typeParams = new HashMap<String, String>();
        typeParams.put("engineType", String.valueOf(AvgPrefs.getHadNativeEngineType()));
        HttpClient.getInstance().request("http://portal.example/avg-portal-api/app/version/engine/native",
                typeParams,
                new HttpCallback<CheckEngineTypeBean>() {
                    @Override
                    public void onResponse(CheckEngineTypeBean response) {
                        handleEngineType(response);
                    }

                    @Override
                    public void onFailure(String message) {
                        reportError(message);
                    }

                    public void handleEngineType(CheckEngineTypeBean response) {
                        try {
                            if (response != null && response.getData() != null && activity != null) {
                                migrateRetryCount = 0;
                                if (NTAvg.mOnDataOperateListener != null) {
                                    // A stored config for an older game version is deleted; for
                                    // example, stored version 3 with latest 5 is removed, while
                                    // stored 5 is kept.
                                    GameConfigBean gameConfigBean = NTAvg.mOnDataOperateListener.getGameConfig(gameId);
                                    if (gameConfigBean != null &&
                                            gameConfigBean.getGameVersion() < version) {
                                        NTAvg.mOnDataOperateListener.deleteGameConfig(gameConfigBean);
                                    }
                                }

                                // updateFlag 1 needs the local-storage migration first; any other
                                // flag goes straight to engine mode 2.
                                if (response.getData().getUpdateFlag() == 1) {
                                    if (AvgPrefs.isHadCopyH5Storage()) {
                                        verifyAndPlay(response.getData().getUpdateFlag(), activity, gameId, version, orientationMode);
                                    } else {
                                        waitForMigration(response.getData().getUpdateFlag(), activity, gameId, version, orientationMode);
                                    }
                                } else {
                                    verifyAndPlay(response.getData().getUpdateFlag(), activity, gameId, version, orientationMode);
                                }
                            } else {
                                reportError("服务异常");
                            }
                        } catch (Exception e) {
                            reportError("服务异常");
                        }
                    }
                });
    }

    /**
     * Each call schedules a 10 s timeout and starts a migration on the UI thread; a timeout
     * retries, and the third one (about 30 s) gives up, marks migration done and launches anyway.
     */
    private void waitForMigration(final int updateFlag, final Activity activity, final int gameId, final int version, final int orientationMode) {
        if (handler != null && migrateTimeoutTask != null) {
            handler.removeCallbacks(migrateTimeoutTask);
        }
        // For a finishing activity nothing is scheduled, and the launch waits for loadTimeoutTask.
        if (activity != null && !activity.isFinishing()) {
            migrateTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    migrateRetryCount++;
                    // Counter runs 1 and 2 → retry, 3 → give up; whichever path reaches
                    // verifyAndPlay first removes the pending timeout.
                    if (migrateRetryCount >= 3) {
                        AvgPrefs.setHadCopyH5Storage(true);
                        verifyAndPlay(updateFlag, activity, gameId, version, orientationMode);
                        A13SdkLogManager.getInstance().openLog(0, 500505, "LocalStorage迁移超时");
                    } else {
                        waitForMigration(updateFlag, activity, gameId, version, orientationMode);
                    }
                }
            };
            if (handler != null) {
                handler.postDelayed(migrateTimeoutTask, 10000);
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    migrateLocalStorage(updateFlag, activity, gameId, version, orientationMode);
                }
            });
        }
    }

    /**
     * First migration step: the bridge page returns a JSON object of key-value pairs, each written
     * to local storage, with result the AND of every write.
     */
    private void migrateLocalStorage(final int updateFlag, final Activity activity, final int gameId, final int version, final int orientationMode) {
        WebViewBridge bridge = new WebViewBridge(activity);
        bridge.loadHomeWithJsonCallback(new WebViewBridge.UserKeyCallback() {
            @Override
            public void onUserKey(String json) {
                boolean result = true;
                try {
                    if (!TextUtils.isEmpty(json)) {
                        Gson gson = new Gson();
                        HashMap map = gson.fromJson(json, HashMap.class);
                        Object[] keys = map.keySet().toArray();
                        for (int i = 0; i < keys.length; i++) {
                            // Values are cast to String; a non-string value such as a Gson number
                            // throws, and the catch falls back to verifyAndPlay.
                            result &= AvgSdkUtils.avgLocalStorageSetItem(keys[i].toString(), (String) map.get(keys[i].toString()));
                        }
                    }
                    if (NTAvg.sPrintLog) {

                    }
                    // An empty JSON string leaves result true and moves on to the second step.
                    if (result) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                migrateSavedData(updateFlag, activity, gameId, version, orientationMode);
                            }
                        });
                    } else {
                        // On a failed write the migration flag stays unset, so verifyAndPlay
                        // launches engine mode 2.
                        verifyAndPlay(updateFlag, activity, gameId, version, orientationMode);
                    }
                } catch (Exception ex) {
                    verifyAndPlay(updateFlag, activity, gameId, version, orientationMode);
                }
            }
        });
    }

    /**
     * Second migration step, using the same key copy; it marks migration done only if every write
     * succeeded and the launch was not cancelled, then continues to verifyAndPlay in every case.
     */
    private void migrateSavedData(final int updateFlag, final Activity activity, final int gameId, final int version, final int orientationMode) {
        WebViewHelper helper = new WebViewHelper(activity);
        helper.initWebViewWithLog(new WebViewHelper.UserKeyCallback() {
            @Override
            public void onUserKey(String json) {
                boolean result = true;
                try {
                    if (!TextUtils.isEmpty(json)) {
                        Gson gson = new Gson();
                        HashMap map = gson.fromJson(json, HashMap.class);
                        Object[] keys = map.keySet().toArray();
                        for (int i = 0; i < keys.length; i++) {
                            result &= AvgSdkUtils.avgLocalStorageSetItem(keys[i].toString(), (String) map.get(keys[i].toString()));
                        }
                    }
                    // If the dialog was dismissed meanwhile, played is true and the flag is left
                    // unset for the next launch.
                    if (!played && result) {
                        AvgPrefs.setHadCopyH5Storage(true);
                    }
                    if (NTAvg.sPrintLog) {

                    }
                    verifyAndPlay(updateFlag, activity, gameId, version, orientationMode);
                } catch (Exception ex) {
                    verifyAndPlay(updateFlag, activity, gameId, version, orientationMode);
                }
            }
        });
    }

    /**
     * Last step before play; several paths can reach it, so it first removes the migration
     * timeout.
     */
    private void verifyAndPlay(final int updateFlag, final Activity activity, final int gameId, final int version, final int orientationMode) {
        if (handler != null && migrateTimeoutTask != null) {
            handler.removeCallbacks(migrateTimeoutTask);
        }
        // An already played or dismissed launch only cleans up, which also absorbs a second caller
        // after a migration timeout.
        if (played) {
            reportError("");
            return;
        }
        // The main engine directory is checked first, and the jsmode directory only if the main
        // one passed.
        String verifyResult = verifyEngineFiles(0);
        if (TextUtils.isEmpty(verifyResult)) {
            verifyResult = verifyEngineFiles(1);
        }
        // On failure the engine is wiped on a background thread and the version reset to "1", so
        // the restarted launch downloads it again.
        if (!TextUtils.isEmpty(verifyResult)) {
            A13SdkLogManager.getInstance().openLog(1, 500503, "engine_file_verification_failed:" + verifyResult);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AvgPrefs.setEngineVersion("1");
                    StorageUtils.deleteEngine();
                    StorageUtils.deleteEngineZip();
                }
            }).start();
            checkFailCount++;
            // With the count at 1 or 2 the dialog closes and startGame runs again after 100 ms; at
            // 3 the final error is shown, and the count stays until resetCheckFailCount.
            if (checkFailCount < 3) {
                reportError("");
                if (handler != null) {
                    // not on handler: dismissing the loading dialog empties its queue
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                startGame(activity, gameId);
                            } catch (Exception e) {
                            }
                        }
                    }, 100);
                }
            } else {
                reportError("播放器更新失败，请重试~");
            }
            return;
        }
        // played is set before reportError so no toast appears; reportError then closes the
        // loading dialog.
        played = true;
        reportError("");
        startTime = System.currentTimeMillis();
        NTAvg.sHadPlayed = true;
        // Engine mode 1 only when the server flagged it and migration finished; otherwise mode 2,
        // with the same extras apart from the mode.
        if (updateFlag == 1 && AvgPrefs.isHadCopyH5Storage()) {
            NTAvg.sEngineType = 1;
            A13SdkLogManager.getInstance().gamePlay(activity, gameId, "0", "点击播放按钮");
            Intent intent = new Intent();
            // The normal-start marker is cleared only for engine mode 1.
            AvgPrefs.setEngineNormalStart(0);
            intent.putExtra(BasePlayingFragment.GAME_ID_EXTRA, gameId);
            intent.putExtra(BasePlayingFragment.GAME_VERSION_EXTRA, version);
            intent.putExtra(BasePlayingFragment.GAME_ORIENTATION_MODE_EXTRA, orientationMode);
            intent.putExtra(BasePlayingFragment.GAME_ENGINE_MODE_EXTRA, 1);
            intent.setClass(activity, GamePlayingActivity.class);
            AvgSdkUtils.startPlay();
            // Type 1 apps start the activity directly; other types post a StartPlayEvent so the
            // host starts it.
            if (NTAvg.sAppType == 1) {
                activity.startActivity(intent);
            } else {
                EventBus.getDefault().post(new StartPlayEvent(intent));
            }
        } else {
            NTAvg.sEngineType = 2;
            A13SdkLogManager.getInstance().gamePlay(activity, gameId, "0", "点击播放按钮");
            Intent intent = new Intent();
            intent.putExtra(BasePlayingFragment.GAME_ID_EXTRA, gameId);
            intent.putExtra(BasePlayingFragment.GAME_VERSION_EXTRA, version);
            intent.putExtra(BasePlayingFragment.GAME_ORIENTATION_MODE_EXTRA, orientationMode);
            intent.putExtra(BasePlayingFragment.GAME_ENGINE_MODE_EXTRA, 2);
            intent.setClass(activity, GamePlayingActivity.class);
            AvgSdkUtils.startPlay();
            if (NTAvg.sAppType == 1) {
                activity.startActivity(intent);
            } else {
                EventBus.getDefault().post(new StartPlayEvent(intent));
            }
        }
    }

    // An empty result means every file listed in checkList.json exists and matches its md5
    private String verifyEngineFiles(int jsEngineFlag) {
        // Returned when the jsmode directory is absent, which callers read as passed.
        String path = "";
        // Stays "fail" when the checklist cannot be parsed into a file list, so an unreadable
        // checklist counts as a failure.
        String result = "fail";
        try {
            StringBuilder filePath = new StringBuilder(StorageUtils.rootDir);
            filePath.append("AvgNetease").append(File.separator);
            filePath.append("engine").append(File.separator);
            filePath.append("avg_engine").append(File.separator);
            // Flag 0 checks the main directory; flag 1 checks the optional jsmode subdirectory.
            if (jsEngineFlag == 0) {
            } else {
                filePath.append("jsmode").append(File.separator);
                File jsEngineRootDir = new File(filePath.toString());
                // A missing or zero-length jsmode directory is not an error.
                if (jsEngineRootDir.exists() && jsEngineRootDir.length() > 0) {
                } else {
                    return path;
                }
            }
            filePath.append("checkList.json");
            // A missing or empty checklist returns a file-missing reason naming checkList.json.
            String checkStr = StorageUtils.readText(new File(filePath.toString()));
            if (!TextUtils.isEmpty(checkStr)) {
                Gson gson = new Gson();
                EngineFileMd5Bean checkList = gson.fromJson(checkStr, EngineFileMd5Bean.class);
                if (checkList != null && checkList.getFiles() != null) {
                    result = "";
                    // Stops at the first problem and returns its reason, prefixed with jsmode/ for
                    // flag 1; an entry without a name or md5 is reported as a checklist problem.
                    for (EngineFileMd5Bean.FilesBean fileBean : checkList.getFiles()) {
                        if (fileBean == null) {
                            return jsEngineFlag == 1 ? "file_missed_jsmode/checkList.json"
                                    : "file_missed_checkList.json";
                        } else {
                            if (TextUtils.isEmpty(fileBean.getName()) || TextUtils.isEmpty(fileBean.getMd5())) {
                                return jsEngineFlag == 1 ? "file_missed_jsmode/checkList.json"
                                        : "file_missed_checkList.json";
                            } else {
                                StringBuilder engineFilePath = new StringBuilder(StorageUtils.rootDir);
                                engineFilePath.append("AvgNetease").append(File.separator);
                                engineFilePath.append("engine").append(File.separator);
                                engineFilePath.append("avg_engine").append(File.separator);
                                if (jsEngineFlag == 1) {
                                    engineFilePath.append("jsmode").append(File.separator);
                                }
                                engineFilePath.append(fileBean.getName());
                                File currentJsFile = new File(engineFilePath.toString());
                                // A missing or empty engine file returns file_missed_ followed by
                                // its name.
                                if (!currentJsFile.exists() || currentJsFile.length() <= 0) {
                                    return jsEngineFlag == 1 ? "file_missed_jsmode/" + fileBean.getName()
                                            : "file_missed_" + fileBean.getName();
                                } else {
                                    String fileMd5 = AppUtils.getFileMd5(currentJsFile);
                                    if (TextUtils.isEmpty(fileMd5)) {
                                        fileMd5 = "";
                                    }
                                    // Hashes are compared ignoring case; a null hash becomes ""
                                    // and so never matches a non-empty expected value.
                                    if (fileBean.getMd5().equals(fileMd5) || fileBean.getMd5().toLowerCase().equals(fileMd5.toLowerCase())) {
                                        continue;
                                    } else {
                                        return jsEngineFlag == 1 ? "md5_mismatch_jsmode/" + fileBean.getName() : "md5_mismatch_" + fileBean.getName();
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                return jsEngineFlag == 1 ? "file_missed_jsmode/checkList.json"
                        : "file_missed_checkList.json";
            }
        } catch (Exception e) {
        }
        // Exceptions are swallowed, and whatever result holds at that point is returned.
        return result;
    }

    /**
     * Reports play time in whole seconds since launch, for example 95,000 ms → 95, then clears the
     * handler queue and drops the dialogs and tasks without dismissing them.
     */
    public void release() {
        EventBus.getDefault().post(new PlayTimeEvent(lastGameId, startTime == 0 ? 0 : (int) ((System.currentTimeMillis() - startTime) / 1000)));
        if (handler != null && loadTimeoutTask != null) {
            handler.removeCallbacks(loadTimeoutTask);
        }
        if (handler != null && migrateTimeoutTask != null) {
            handler.removeCallbacks(migrateTimeoutTask);
        }
        if (handler != null) {
            handler.removeCallbacks(null);
            handler.removeCallbacksAndMessages(null);
        }
        archiveDialog = null;
        loadingDialog = null;
        showDialogTask = null;
        dismissDialogTask = null;
        migrateTimeoutTask = null;
        loadTimeoutTask = null;
    }

    /**
     * Replaces any existing target, creates the done directory if needed and moves the file from
     * tempDir by rename, returning whether the rename worked.
     */
    public static boolean moveToDone(String sourceFileName, String targetFIleName) {
        //目标文件
        File targetFile = new File(GameEngineLauncher.doneDir + File.separator + targetFIleName);
        //如果目标文件已存在，则删除它
        if (targetFile.exists()) {
            targetFile.delete();
        }
        //源文件
        File sourceFile = new File(tempDir + File.separator + sourceFileName);
        File targetDir = new File(GameEngineLauncher.doneDir);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        //移动文件
        return sourceFile.renameTo(targetFile);
    }

    /**
     * Creates tempDir when absent; returns true if it exists or was created, false if mkdirs fails
     * or throws.
     */
    private static boolean ensureDirs() {
        try {
            File tempDirFile = new File(GameEngineLauncher.tempDir);
            if (tempDirFile.exists()) {
                return true;
            } else {
                return tempDirFile.mkdirs();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * A thread with a volatile cancelled flag, set from the UI thread and polled by the download
     * loop between reads.
     */
    public static class CancellableThread extends Thread {

        private volatile boolean cancelled; // 是否已被取消

        public CancellableThread(Runnable runnable, boolean cancelled) {
            super(runnable);
            this.cancelled = cancelled;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

    }

}
