/*
 * Receives log messages as plain strings, one per call.
 */
package com.netease.avg.sdk.callback;

public interface OnLogListener {
    void onLog(String msg);
}
