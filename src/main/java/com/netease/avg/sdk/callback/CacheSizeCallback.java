/*
 * Receives one cache size as a long, in the caller's units.
 */
package com.netease.avg.sdk.callback;

public interface CacheSizeCallback {
    void onCacheSize(long size);
}
