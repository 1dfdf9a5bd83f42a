package com.netease.avg.sdk.callback;

/**
 * Passed to NTAvg.playGame and cleared by unInit; the SDK never calls it.
 */
public interface OnPlayFinishListener {
}
