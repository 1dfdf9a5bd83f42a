/*
 * Gets an id and a success flag; OnDataOperateListener.a takes one.
 */
package com.netease.avg.sdk.callback;

public interface ArchiveCallback {
    void onResult(String id, boolean result);
}
