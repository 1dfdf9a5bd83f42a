/*
 * Downloads one item's URL to a temp file on a shared thread pool, then renames it into the done
 * directory and reports the outcome to the main thread. start queues a DownloadThread, which
 * writes bytes and posts message codes to handler; handler runs the notify methods on the main
 * looper, which tell the callbacks and the listener. The caller, the worker and the main thread
 * all read and write thread, running, downloadedBytes and totalBytes. stop and cancel clear the
 * worker's active flag so its read loop exits, and cancel also deletes the temp file.
 */
package com.netease.avg.sdk.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.netease.avg.sdk.NTAvg;
import com.netease.avg.sdk.event.DownloadEvent;
import com.netease.avg.sdk.download.cache.DownloadPaths;
import com.netease.avg.sdk.download.cache.FileRecordStore;
import com.netease.avg.sdk.download.cache.model.DownloadItem;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

public class DownloadTask {
    /**
     * The worker posts these codes to handler, which picks the notify method to run from them.
     */
    private int MSG_START = 0;
    private int MSG_PAUSE = 1;
    private int MSG_PROGRESS = 2;
    private int MSG_ERROR = 3;
    private int MSG_SUCCESS = 4;
    private final String downloadDir;
    /**
     * When true, a failed attempt is retried up to maxRetries times; when false, the first failure
     * ends the task and pausing resets progress to zero.
     */
    private boolean retryEnabled = false;//是否要重试
    private long totalBytes = 0;
    private long downloadedBytes = 0;
    /**
     * Setting retryCount to maxRetries is how each exit path stops the run loop.
     */
    private int retryCount = 0;
    private int maxRetries = 3;
    /**
     * A null thread means no download is in flight, and start only launches when it is null.
     */
    private DownloadThread thread;
    private boolean running = false;
    private FileRecordStore recordStore;
    private HashMap<String, DownloadCallback> callbacks;
    private ThreadPoolExecutor executor;
    private String groupKey;
    public DownloadItem item;
    private DownloadListener listener;

    /**
     * The handler is bound to the main looper, so callbacks run on the UI thread whichever thread
     * posted.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_START) {
                notifyStart();
            } else if (msg.what == MSG_PAUSE) {
                notifyPause();
            } else if (msg.what == MSG_PROGRESS) {
                notifyProgress();
            } else if (msg.what == MSG_ERROR) {
                notifyError();
                try {
                    Log.e("SSSSSSSS", "ERROR" + getItem().getUrl());
                    // The item id must parse as a long; otherwise the exception is caught and no
                    // event is posted.
                    EventBus.getDefault().post(new DownloadEvent(Long.parseLong(item.getId())));
                } catch (Exception e) {
                    Log.e("SSSSSSSS", "ERROR1");

                }
            } else if (msg.what == MSG_SUCCESS) {
                notifySuccess();
            }
        }
    };

    /**
     * Totals are copied from the item, so getItem reports stored progress before the worker runs.
     */
    public DownloadTask(Context context, DownloadItem itemBean, ThreadPoolExecutor executor, String groupKey, boolean retryEnabled, boolean limitSpeed) {
        this.downloadDir = DownloadPaths.getTempDir();
        this.retryEnabled = retryEnabled;
        this.executor = executor;
        this.groupKey = groupKey;
        totalBytes = itemBean.getFileSize();
        downloadedBytes = itemBean.getDownloadedSize();
        recordStore = new FileRecordStore(context);
        callbacks = new HashMap<>();
        this.item = itemBean;
    }

    /**
     * Two tasks are equal when their items have the same file name, whatever their URLs.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || item == null || !(obj instanceof DownloadTask)
                || (((DownloadTask) obj).item == null)) {
            return false;
        }
        if (((DownloadTask) obj).item.getFileName().equals(item.getFileName())) {
            return true;
        }
        return false;
    }

    /**
     * This does nothing while a worker exists; resetting retryCount gives a relaunched task its
     * full set of attempts, and any executor exception is swallowed.
     */
    public void start() {
        try {
            if (thread == null) {
                retryCount = 0;
                running = true;
                handler.sendEmptyMessage(MSG_START);
                thread = new DownloadThread();
                executor.execute(thread);
            }
        } catch (Exception e) {

        }
    }

    /**
     * thread stays set here, so a later start does nothing until cancel or the worker clears it.
     */
    public void stop() {
        try {
            if (thread != null) {
                running = false;
                thread.cancelDownload();
                executor.remove(thread);
            }
        } catch (Exception e) {
            Log.e("wwww", e.toString());
        }
    }

    public void setListener(DownloadListener downloadListener) {
        this.listener = downloadListener;
    }

    /**
     * Closing the stream unblocks a worker waiting in read; the temp file is removed even when no
     * worker exists.
     */
    public void cancel() {
        if (thread != null) {
            try {
                thread.cancelDownload();
                thread.interrupt();
                if (thread.inputStream != null) {
                    thread.inputStream.close();
                }
            } catch (Exception e) {

            }
            thread = null;
        }
        File file = new File(downloadDir + File.separator + item.getFileName());
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The live byte count is copied into the item on every read, so callbacks see current
     * progress.
     */
    public DownloadItem getItem() {
        item.setDownloadedSize(downloadedBytes);
        return item;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    /**
     * Returns true if the directory exists or mkdirs created it, and false on any exception.
     */
    private boolean ensureDownloadDir() {
        try {
            File dir = new File(downloadDir);
            boolean exists;

            if (dir.exists()) {
                exists = true;
            } else {
                exists = dir.mkdirs();
            }

            return exists;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    class DownloadThread extends Thread {
        private InputStream inputStream;
        private RandomAccessFile file;
        private URL url;
        private HttpURLConnection connection;
        /**
         * Starting at -1 makes the first chunk post progress even at 0%.
         */
        private int lastPercent = -1;
        /**
         * This is volatile because cancelDownload writes it from another thread while run reads
         * it.
         */
        private volatile boolean active = true;

        public DownloadThread() {
        }

        @Override
        public void run() {

            // A finished file already present counts as success without downloading again.
            // moveToFinal stores a name with an extension without it, an .mp3 as .avgmc1.
            String doneName = item.getFileName();
            // With "song.mp3" the name becomes "song.avgmc1", and with "data.bin" it becomes
            // "data"; a name whose dot is at index 0 or 1, such as "a.b", is kept as it is.
            int dot = doneName.lastIndexOf(".");
            if (dot > 1) {
                doneName = doneName.endsWith(".mp3") ? doneName.replace(".mp3", ".avgmc1") : doneName.substring(0, dot);
            }
            File doneFile = new File(DownloadPaths.getDoneDir() + File.separator + doneName);
            // A done file of 10 bytes or less is downloaded again.
            if (doneFile.exists() && doneFile.length() > 10) {
                handler.sendEmptyMessage(MSG_SUCCESS);
            } else {
                while (retryCount < maxRetries) {
                    try {
                        // Counts that already match from the constructor mean the file is
                        // complete, so the loop posts 100% and stops without connecting.
                        if (downloadedBytes == totalBytes && totalBytes > 0) {
                            running = false;
                            Message message = new Message();
                            message.what = MSG_PROGRESS;
                            message.arg1 = 100;
                            handler.sendMessage(message);
                            retryCount = maxRetries;
                            thread = null;
                            break;
                        }

                        url = new URL(item.getUrl());
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(500000);
                        connection.setReadTimeout(1000000);
                        // Identity encoding keeps the Content-Length equal to the bytes written to
                        // disk.
                        connection.setRequestProperty("Accept-Encoding", "identity");
                        // Each attempt starts from byte zero; any partial temp file is deleted and
                        // both counts are reset, and no range is requested.
                        if (new File(downloadDir + File.separator + item.getFileName()).exists()) {
                            new File(downloadDir + File.separator + item.getFileName()).delete();
                        }
                        totalBytes = 0;
                        downloadedBytes = 0;
                        // Without a positive Content-Length, prepareFile opens no new file, and
                        // the write below throws and fails the attempt.
                        prepareFile();
                        inputStream = connection.getInputStream();
                        byte[] buffer = new byte[4096];
                        int bytesRead;

                        while (((bytesRead = inputStream.read(buffer)) != -1) && active) {
                            file.write(buffer, 0, bytesRead);
                            downloadedBytes += bytesRead;
                            // For example, 250,000 of 1,000,000 bytes gives 25; posting only on an
                            // increase limits progress messages to about 101.
                            int percent = (int) ((downloadedBytes * 100) / totalBytes);
                            if (percent > lastPercent) {
                                lastPercent = percent;
                                handler.sendEmptyMessage(MSG_PROGRESS);
                            }
                        }
                        // If the counts differ after a cancel, no result is posted from here; a
                        // stream that ends short fails the attempt.
                        if (downloadedBytes == totalBytes) {
                            // The file is moved only while NTAvg.IS_PLAYING is set; otherwise the
                            // temp file is deleted, no message is posted and thread stays set.
                            if (NTAvg.IS_PLAYING) {

                                if (moveToFinal()) {
                                    recordStore.saveRecord(groupKey, item.getFileName());
                                    handler.sendEmptyMessage(MSG_SUCCESS);
                                } else {
                                    new File(downloadDir + File.separator + item.getFileName()).delete();
                                    handler.sendEmptyMessage(MSG_ERROR);
                                }
                                thread = null;
                                running = false;
                            } else {
                                new File(downloadDir + File.separator + item.getFileName()).delete();
                            }
                        } else if (active) {
                            throw new IOException("stream ended at " + downloadedBytes + " of " + totalBytes + " bytes");
                        }

                        // This is reached after success, after a discard or after a cancel, and
                        // ends the loop.
                        retryCount = maxRetries;
                        break;
                    } catch (Exception e) {
                        try {
                            Log.e("SSSSSSSS", e.toString());
                        } catch (Exception e1) {
                        }
                        // An inactive worker was cancelled, so an exception from its closed stream
                        // does not count as a failed attempt.
                        if (active) {
                            // With retry enabled, the loop opens a fresh connection until three
                            // failures, then posts an error.
                            if (retryEnabled) {
                                retryCount++;

                                if (retryCount >= maxRetries) {
                                    if (totalBytes > 0) {
                                        onResumePoint();
                                    }

                                    executor.remove(thread);
                                    thread = null;
                                    running = false;
                                    handler.sendEmptyMessage(MSG_ERROR);
                                }
                            } else {
                                // With retry disabled, one failure resets progress and ends the
                                // task.
                                downloadedBytes = 0;
                                retryCount = maxRetries;
                                running = false;
                                thread = null;
                                handler.sendEmptyMessage(MSG_ERROR);
                            }
                        } else {
                            retryCount = maxRetries;
                        }

                        e.printStackTrace();
                    } finally {

                        // Streams are closed and the connection released after every attempt, so
                        // each retry opens its own.
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            if (file != null) {
                                file.close();
                            }
                        } catch (Exception e) {

                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                }
            }
        }

        /**
         * Setting retryCount here also stops a worker that is between attempts; the pause message
         * makes notifyPause zero progress when retry is disabled.
         */
        public void cancelDownload() {
            active = false;
            retryCount = maxRetries;

            if (totalBytes > 0) {
                onResumePoint();
            }
            handler.sendEmptyMessage(MSG_PAUSE);
        }

        /**
         * Mode "rwd" writes content through to storage on each write, and setLength preallocates
         * the full size; any exception is swallowed.
         */
        private void prepareFile() throws Exception {
            try {
                long fileSize = connection.getContentLength();
                if (fileSize > 0) {
                    ensureDownloadDir();
                    file = new RandomAccessFile(downloadDir + File.separator + item.getFileName(), "rwd");
                    file.setLength(fileSize);
                    item.setFileSize(fileSize);
                    totalBytes = fileSize;

                    if (active) {
                        onResumePoint();
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    private void onResumePoint() {
    }

    private void notifyStart() {
        if (!callbacks.isEmpty()) {
            for (DownloadCallback callback : callbacks.values()) {
                callback.onStart(getItem());
            }
        }
    }

    private void notifyProgress() {
        if (!callbacks.isEmpty()) {
            for (DownloadCallback callback : callbacks.values()) {
                callback.onProgress(getItem(), retryEnabled);
            }
        }
    }

    /**
     * Progress is cleared before the callbacks read it through getItem.
     */
    private void notifyPause() {
        if (!retryEnabled) {
            downloadedBytes = 0;
        }

        if (!callbacks.isEmpty()) {
            for (DownloadCallback callback : callbacks.values()) {
                callback.onPause(getItem(), retryEnabled);
            }
        }
    }

    /**
     * Exceptions thrown by callbacks or the listener are swallowed.
     */
    private void notifyError() {
        try {
            if (!callbacks.isEmpty()) {
                for (DownloadCallback callback : callbacks.values()) {
                    callback.onError(getItem());
                }
            }
            if (listener != null) {
                listener.onError(item.getFileName());
            }
        } catch (Exception e) {

        }

    }

    private void notifySuccess() {
        if (!callbacks.isEmpty()) {
            for (DownloadCallback callback : callbacks.values()) {
                callback.onSuccess(getItem());
            }
        }
        // The SDK-wide data listener gets the file name and id after the per-task callbacks have
        // run.
        if (NTAvg.mOnDataOperateListener != null && item != null) {
            NTAvg.mOnDataOperateListener.onFileDownloaded(item.getFileName(), item.getId());
        }
        if (listener != null) {
            listener.onTaskSuccess(item.getFileName());
        }
    }

    public interface DownloadListener {
        public void onTaskSuccess(String fileName);

        public void onError(String fileName);
    }

    /**
     * Returns renameTo's result; false makes run delete the temp file and post an error.
     */
    public boolean moveToFinal() {
        // thread must be non-null, which holds while run calls this, since thread is cleared only
        // after the move.
        String contentType = thread.connection.getHeaderField("Content-Type");
        String finalName = item.getFileName();
        // With an MPEG audio type, "track" becomes "track.avgmc1" and "track.mp3" becomes
        // "track.avgmc1", while "track.ogg" is kept; other types strip the extension, so "img.png"
        // becomes "img".
        if (!TextUtils.isEmpty(contentType) && (contentType.contains("audio/mpeg") || contentType.contains("audio/mpeg3")
                || contentType.contains("audio/mp3") || contentType.contains("audio/x-mpeg-3") || contentType.contains("audio/x-mpeg"))) {
            if (!item.getFileName().contains(".")) {
                finalName = item.getFileName() + ".avgmc1";
            } else if (item.getFileName().endsWith(".mp3")) {
                finalName = item.getFileName().replace(".mp3", ".avgmc1");
            }
        } else {
            if (item.getFileName().contains(".")) {
                int index = item.getFileName().lastIndexOf(".");
                if (index > 1) {
                    finalName = item.getFileName().substring(0, index);
                }
            }
        }
        File newFile = new File(DownloadPaths.getDoneDir() + File.separator + finalName);
        if (newFile.exists()) {
            newFile.delete();
        }
        File oldFile = new File(downloadDir + File.separator + item.getFileName());
        String targetPath = item.getFilePath();
        // The item's file path must contain "/", or substring throws.
        String targetDirPath = targetPath.substring(0, targetPath.lastIndexOf("/"));
        if (!new File(targetDirPath).exists()) {
            new File(targetDirPath).mkdirs();
        }
        return oldFile.renameTo(newFile);
    }
}
