package com.netease.avg.sdk.manager;

import android.content.Context;
import android.text.TextUtils;

import com.netease.avg.sdk.download.DownloadTask;
import com.netease.avg.sdk.download.cache.DownloadPaths;
import com.netease.avg.sdk.download.cache.model.DownloadItem;
import com.netease.avg.sdk.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads a game's resources ahead of use into the done dir, through DownloadTask.
 */
public class PreLoadFileManager {
    private static Context sContext;
    private static ThreadPoolExecutor sExecutor;
    private static final List<DownloadTask> sTasks = new ArrayList<>();

    public static void init(Context context) {
        if (context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * Downloads every http URL of the three lists into the done dir. Scene and config URLs are
     * stored under the names the engine proxy reads (scene_&lt;gameId&gt;_&lt;name&gt;_&lt;version&gt;,
     * config_&lt;gameId&gt;_&lt;version&gt;), other files under the last path segment (DownloadTask
     * drops the extension). A file already being fetched is not fetched twice.
     */
    public static synchronized void preloadGame(String gameId, List<String> extraUrls, List<String> mediaUrls,
                                                List<String> sceneUrls, int version) {
        if (sContext == null) {
            return;
        }
        if (sExecutor == null) {
            sExecutor = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
        List<String> urls = new ArrayList<>();
        if (extraUrls != null) {
            urls.addAll(extraUrls);
        }
        if (mediaUrls != null) {
            urls.addAll(mediaUrls);
        }
        if (sceneUrls != null) {
            urls.addAll(sceneUrls);
        }
        for (String url : urls) {
            if (TextUtils.isEmpty(url) || !url.contains("http")) {
                continue;
            }
            int question = url.indexOf("?");
            String path = question >= 0 ? url.substring(0, question) : url;
            String name = path.substring(path.lastIndexOf("/") + 1);
            String fileName;
            if (AppUtils.isSceneUrl(url)) {
                fileName = "scene_" + gameId + "_" + name + "_" + version;
            } else if (AppUtils.isConfigUrl(url)) {
                fileName = "config_" + gameId + "_" + version;
            } else {
                fileName = name;
            }
            if (TextUtils.isEmpty(fileName)) {
                continue;
            }
            DownloadItem item = new DownloadItem(gameId, AppUtils.formatUrl(url), fileName,
                    DownloadPaths.getDoneDir() + File.separator + fileName);
            final DownloadTask task = new DownloadTask(sContext, item, sExecutor, gameId, true, false);
            if (sTasks.contains(task)) {
                continue;
            }
            task.setListener(new DownloadTask.DownloadListener() {
                @Override
                public void onTaskSuccess(String fileName) {
                    synchronized (PreLoadFileManager.class) {
                        sTasks.remove(task);
                    }
                }

                @Override
                public void onError(String fileName) {
                    synchronized (PreLoadFileManager.class) {
                        sTasks.remove(task);
                    }
                }
            });
            sTasks.add(task);
            task.start();
        }
    }

    /**
     * Cancels the preloads (their partial files are deleted) and stops the pool.
     */
    public static synchronized void stopPreloadGame() {
        final List<DownloadTask> tasks = new ArrayList<>(sTasks);
        sTasks.clear();
        final ThreadPoolExecutor executor = sExecutor;
        sExecutor = null;
        // cancel closes the download streams, which must not happen on the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (DownloadTask task : tasks) {
                    task.cancel();
                }
                if (executor != null) {
                    executor.shutdownNow();
                }
            }
        }).start();
    }
}
