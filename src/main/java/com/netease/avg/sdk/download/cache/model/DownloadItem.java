package com.netease.avg.sdk.download.cache.model;

/**
 * One file to download. id is numeric (DownloadTask posts it as a long), fileName is the temp
 * file's name, filePath the target path (with a "/").
 */
public class DownloadItem {
    private String id;
    private String url;
    private String fileName;
    private String filePath;
    private long fileSize;
    private long downloadedSize;

    public DownloadItem(String id, String url, String fileName, String filePath) {
        this.id = id;
        this.url = url;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }
}
