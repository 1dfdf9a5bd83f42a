/*
 * Receives whether a cache clear succeeded, as one boolean.
 */
package com.netease.avg.sdk.callback;

public interface ClearCacheCallback {
    void onClearResult(boolean success);
}
