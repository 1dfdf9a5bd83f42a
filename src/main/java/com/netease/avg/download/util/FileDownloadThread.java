/*
 * Downloads one URL on its own thread into a temporary directory. Once the byte count matches the
 * declared length, it moves the file into a finished directory, adding an .mp3 suffix for MPEG
 * audio. run makes up to three attempts and reports progress and one final result through
 * DownloadListener. destroy, called from another thread, stops the loop through retryCount and the
 * volatile running flag, deletes both copies of the file and closes the shared stream and
 * connection.
 */
package com.netease.avg.download.util;

import android.text.TextUtils;

import com.netease.avg.sdk.download.cache.DownloadPaths;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadThread extends Thread {
    /**
     * Shared by every instance, so two URLs ending in the same file name use the same files.
     */
    private static String doneDir = DownloadPaths.rootDir + "/app/filedone";
    private static String tempDir = DownloadPaths.rootDir + "/app/filetemp";

    public String url;
    String fileName = "";
    DownloadListener listener;
    HttpURLConnection connection;
    InputStream inputStream;
    int retryCount = 0;
    volatile boolean running = false;
    private long totalLength = 0l;

    public FileDownloadThread(String url, DownloadListener listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * Runs on a new thread so the caller does not wait on file deletion or on closing the network
     * stream.
     */
    public void destroy() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    retryCount = 3;
                    running = false;
                    File file = new File(tempDir + File.separator + fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                    File doneFile = new File(doneDir + File.separator + fileName);
                    if (doneFile.exists()) {
                        doneFile.delete();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception ex) {

                }
            }
        }).start();
    }

    @Override
    public void run() {
        // The loop ends when retryCount reaches 3, either after three failures or because success
        // sets it directly.
        while (retryCount < 3) {
            running = true;
            boolean result = false;
            RandomAccessFile fos = null;
            try {
                URL http = new URL(url);
                connection = (HttpURLConnection) http.openConnection();
                connection.setConnectTimeout(500000);
                connection.setReadTimeout(1000000);
                connection.disconnect();
                if (url.contains("?")) {
                    fileName = url.substring(0, url.indexOf("?"));
                } else {
                    fileName = url;
                }
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);

                long contentLength = connection.getContentLength();
                totalLength = contentLength;
                ensureTempDir();
                String fileFullPath = tempDir + File.separator + fileName;

                // Mode "rwd" writes content updates synchronously, and setLength sizes the file to
                // the declared length before any data arrives.
                fos = new RandomAccessFile(fileFullPath, "rwd");
                fos.setLength(contentLength);

                inputStream = connection.getInputStream();
                int read;
                long count = 0;
                int precent = 0;
                byte[] buffer = new byte[4096];
                while ((read = inputStream.read(buffer)) != -1 && running) {
                    fos.write(buffer, 0, read);
                    count += read;
                    // E.g. 2048 of 8192 bytes gives 25; with a declared length of zero this
                    // division throws and the attempt fails.
                    precent = (int) (count * 100 / totalLength);
                    if (listener != null) {
                        listener.onProgress(precent);
                    }
                }
                fos.close();
                // A short read, including one stopped through running, leaves the temp file in
                // place and fails the attempt; the next attempt rewrites it from the first byte.
                if (count == contentLength) {
                    String contentType = connection.getHeaderField("Content-Type");
                    String newName = fileName;
                    if (!TextUtils.isEmpty(contentType)) {
                        // E.g. "track" becomes "track.mp3"; the temp file keeps the plain name.
                        if (contentType.contains("audio/mpeg")
                                || contentType.contains("audio/mpeg3")
                                || contentType.contains("audio/mp3")
                                || contentType.contains("audio/x-mpeg-3")) {
                            if (!fileName.endsWith(".mp3")) {
                                newName = fileName + ".mp3";
                            }
                        }
                    }
                    result = moveToDoneDir(fileName, newName);
                } else {
                    result = false;
                }
            } catch (Exception e) {
                result = false;
            } catch (Throwable t) {
                // errors still count as a failed attempt before propagating
                retryCount++;
                if (retryCount == 3 && listener != null) {
                    listener.onFinish(false);
                }
                throw t;
            } finally {
                // The file, the stream and the connection are released after every attempt
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                }
            }
            if (result && running) {
                retryCount = 3;
            } else {
                // After destroy has set the counter to 3, this takes it to 4, so the check below
                // skips onFinish.
                retryCount++;
            }
            // Fires once, after success or the third failure, with the last attempt's result.
            if (retryCount == 3 && listener != null) {
                listener.onFinish(result);
            }
        }
    }

    /**
     * Replaces an existing finished file of the same name and creates the directory on demand;
     * false means the rename failed and the file was not moved.
     */
    public static boolean moveToDoneDir(String from, String to) {
        File toFile = new File(doneDir + File.separator + to);
        if (toFile.exists()) {
            toFile.delete();
        }
        File tempFile = new File(tempDir + File.separator + from);
        File doneDirFile = new File(doneDir);
        if (!doneDirFile.exists()) {
            doneDirFile.mkdirs();
        }
        return tempFile.renameTo(toFile);
    }

    /**
     * If the directory can't be made, opening the RandomAccessFile fails and the attempt counts as
     * failed.
     */
    private static boolean ensureTempDir() {
        try {
            File dir = new File(tempDir);
            if (dir.exists()) {
                return true;
            } else {
                if (dir.mkdirs()) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Both callbacks are called on the download thread.
     */
    public interface DownloadListener {
        public void onProgress(int progress);

        public void onFinish(boolean success);
    }
}
