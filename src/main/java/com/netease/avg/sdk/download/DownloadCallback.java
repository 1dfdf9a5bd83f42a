/*
 * Five hooks a download reports through with its DownloadItem: start, progress, pause, error and
 * success.
 */
package com.netease.avg.sdk.download;

import com.netease.avg.sdk.download.cache.model.DownloadItem;

/**
 * DownloadTask's progress callbacks, called on the main thread.
 */
public interface DownloadCallback {
    void onStart(DownloadItem item);

    /**
     * retryEnabled is passed with progress and pause only.
     */
    void onProgress(DownloadItem item, boolean retryEnabled);

    void onPause(DownloadItem item, boolean retryEnabled);

    void onError(DownloadItem item);

    void onSuccess(DownloadItem item);
}
