/*
 * Receives a type, a goods id and a count through method a.
 */
package com.netease.avg.sdk.callback;

public interface OnA13PayListener {
    void a(int type, String goodsId, int count);
}
